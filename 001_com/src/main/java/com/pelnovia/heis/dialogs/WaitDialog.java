/*
 * Shows a modal two-line waiting message that the user cannot close from the title bar, so the
 * code that shows it must also hide or dispose it. setMessage replaces the upper line.
 */
package com.pelnovia.heis.dialogs;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * <p>Sertifikalar okunurken gösterilen beklet diyalogu </p>
 */
public class WaitDialog extends JDialog {
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;

    /**
     * The dialog is always modal, whatever the modal argument, so setVisible(true) blocks its
     * caller until the dialog is hidden or disposed from elsewhere.
     */
    public WaitDialog(JFrame parent, boolean modal) {
        setModal(true);
        initComponents();
        // Runs after the pack in initComponents, so the final dialog size is 275x120.
        setSize(275, 120);
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setIconImage(null);
        setIconImages(null);
        setResizable(false);

        jPanel1.setLayout(null);

        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Sertifikalar okunuyor");
        jPanel1.add(jLabel1);
        jLabel1.setBounds(10, 30, 240, 14);

        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setText("Lütfen bekleyiniz...");
        jPanel1.add(jLabel2);
        jLabel2.setBounds(10, 50, 240, 14);

        getContentPane().add(jPanel1, BorderLayout.CENTER);

       	pack();
    }
    
    /** Üstteki label'in metnini değiştirmeye yarıyor. */
    public void setMessage(String message) {
    	jLabel1.setText(message);
    }
}
