/*
 * Shows the data to be signed in a read-only text area and asks the user to continue or cancel,
 * reporting the answer through getChoice. Devam sets secim to 1 and Vazgeç sets it to -1, and each
 * then disposes the dialog. Closing the window also disposes it and leaves secim as it was, which
 * is -1 on a first showing. When data is null, the text area stays empty and Devam is disabled, so
 * -1 is the only possible result. The two public label methods rewrite the signature-properties
 * line.
 */
package com.pelnovia.heis.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * <p>Description: Önizleme dialog'u </p>	 */
public class TTPreview extends JDialog {
	/**
	 * The constructor sets this as the title after initComponents, replacing the same text set
	 * there.
	 */
	private String viewerTitle = "Önizleme";
	private int secim = -1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JTextArea jTextArea1;
    private JLabel jlbImzaOzellikleri;
    private JButton myButtonDevam;
    private JButton myButtonVazgec;
    private JScrollPane pdfScrollPane;

    /**
     * setSize runs after the pack in initComponents, so the dialog is fixed at 610x500.
     */
    public TTPreview(JFrame parent, boolean modal, String data){
    	setModal(modal);
        initComponents();
        setSize(610, 500);
        setTitle(viewerTitle);
        jTextArea1.setEditable(false);
		jTextArea1.setBounds(2,120,600,300);
		setResizable(false);
		setLocationRelativeTo(parent);
		// With null data, Devam is disabled, so only Vazgeç or the window close can end the dialog
		// and getChoice stays -1.
		if (data == null)
			myButtonDevam.setEnabled(false);
		else
			jTextArea1.setText(data);
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jLabel2 = new JLabel();
        jlbImzaOzellikleri = new JLabel();
        pdfScrollPane = new JScrollPane();
        jTextArea1 = new JTextArea();
        myButtonVazgec = new JButton();
        myButtonDevam = new JButton();
        jLabel1 = new JLabel();
        jLabel3 = new JLabel();

        // A window close disposes the dialog without touching secim.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Önizleme");
        setResizable(false);
        getContentPane().setLayout(null);

        jPanel1.setLayout(null);

        jLabel2.setText("Güvenli Elektronik İmza oluşturuyorsunuz.");
        jPanel1.add(jLabel2);
        jLabel2.setBounds(10, 15, 530, 14);

        jlbImzaOzellikleri.setText("İmza özellikleri: İçerik Tipi - Veri, Veri Özeti, İmza Zamanı, İmza Sahibi Sertifika - ");
        jPanel1.add(jlbImzaOzellikleri);
        jlbImzaOzellikleri.setBounds(10, 30, 530, 14);

        getContentPane().add(jPanel1);
        jPanel1.setBounds(0, 0, 600, 50);

        // The text area sits inside the scroll pane, which sets its size and position, so long
        // data scrolls within the 600x350 area.
        pdfScrollPane.setViewportView(jTextArea1);

        getContentPane().add(pdfScrollPane);
        pdfScrollPane.setBounds(2, 120, 600, 350);

        myButtonVazgec.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/m_cancel.png")));
        myButtonVazgec.setText("Vazgeç");
        myButtonVazgec.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                myButtonVazgecActionPerformed(evt);
            }
        });

        getContentPane().add(myButtonVazgec);
        myButtonVazgec.setBounds(410, 90, 90, 25);

        myButtonDevam.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/m_next.png")));
        myButtonDevam.setText("Devam");
        myButtonDevam.setHorizontalTextPosition(SwingConstants.RIGHT);
        myButtonDevam.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                myButtonDevamActionPerformed(evt);
            }
        });

        getContentPane().add(myButtonDevam);
        myButtonDevam.setBounds(510, 90, 85, 25);

        jLabel1.setText("Kontrol ediniz, imzalama işlemine devam etmek için lütfen \"Devam\" butonuna basınız. ");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(10, 65, 570, 20);

        jLabel3.setText("İmzalanacak orijinal veri bilgisi aşağıdadır.");
        getContentPane().add(jLabel3);
        jLabel3.setBounds(10, 50, 570, 20);

        pack();
    }

    private void myButtonDevamActionPerformed(ActionEvent evt) {
		secim = 1;
		dispose();
    }

    private void myButtonVazgecActionPerformed(ActionEvent evt) {
		secim = -1;
		dispose();
    }
    
    public int getChoice() {
    	return secim;
    }

    /** Verinin altına yazılan imza özellikleri bilgisine, sertifikadan çekilen değeri de ekliyor... */
	public void addCertificateCNToInfoLabel(String cnStr) {
       	// Appends after a space each time it runs, so two calls add two values. Calling
       	// changeInfoLabelModeToMobileSignature afterwards replaces the whole text and drops what
       	// was appended.
       	jlbImzaOzellikleri.setText(jlbImzaOzellikleri.getText() + " " + cnStr);
	}
	
	/** İmza özellikleri açıklamasını mobil imza için değiştiriyor */
	public void changeInfoLabelModeToMobileSignature() {
       	// The new text ends without the trailing " - " of the initial text, so a later
       	// addCertificateCNToInfoLabel call places the value right after "Sertifika" and a space.
       	jlbImzaOzellikleri.setText("İmza özellikleri: İçerik Tipi - Veri, Veri Özeti, İmza Sahibi Sertifika");
	}
}
