/*
 * Shows one certificate's subject, issuer, hex serial number and validity dates as read-only rows
 * in a fixed-size dialog, with a close button that disposes it. All layout happens in the
 * constructor, so a caller only builds the dialog and calls setVisible. With modal set to true,
 * that call blocks until the dialog is closed.
 */
package com.pelnovia.heis.dialogs;

import com.pelnovia.x509.Certificate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * <p>Sertifika detay dialog'u: sahibi, yayıncısı, seri numarası ve geçerlilik tarihleri </p>
 */
public class CV extends JDialog {

    public CV(JFrame parent, boolean modal, Certificate cert, Vector issuerCerts) {
        setModal(modal);
        setTitle("Sertifika Detay");
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // With no layout manager nothing is placed automatically, so every component added below
        // needs explicit setBounds or it stays at zero size.
        getContentPane().setLayout(null);

        X509CertificateHolder sertifika = cert.getHolder();
        SimpleDateFormat tarih = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String[][] satirlar = {
            { "Sertifika Sahibi:", sertifika.getSubject().toString() },
            { "Yayıncı:", sertifika.getIssuer().toString() },
            { "Seri Numarası:", sertifika.getSerialNumber().toString(16) },
            { "Geçerlilik Başlangıç:", tarih.format(sertifika.getNotBefore()) },
            { "Geçerlilik Bitiş:", tarih.format(sertifika.getNotAfter()) } };
        for (int i = 0; i < satirlar.length; i++) {
            JLabel baslik = new JLabel(satirlar[i][0]);
            getContentPane().add(baslik);
            // Rows are 28 pixels apart from y 15, so the fifth row (i = 4) sits at y 127 and ends
            // at 149, above the close button at y 160.
            baslik.setBounds(15, 15 + i * 28, 155, 22);
            JTextField deger = new JTextField(satirlar[i][1]);
            // Read-only text fields, unlike labels, let long distinguished names be scrolled and
            // selected but not edited.
            deger.setEditable(false);
            getContentPane().add(deger);
            deger.setBounds(170, 15 + i * 28, 410, 22);
        }

        JButton jbtnKapat = new JButton("Kapat");
        jbtnKapat.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        getContentPane().add(jbtnKapat);
        jbtnKapat.setBounds(490, 160, 90, 25);

        setSize(605, 230);
        setLocationRelativeTo(parent);
    }
}
