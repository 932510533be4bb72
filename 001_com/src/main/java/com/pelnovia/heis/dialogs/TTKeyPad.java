/*
 * Collects a PIN in a dialog that has an on-screen digit pad and a password field, then hands it
 * back through getSifre and getChoice once the dialog is disposed. Digit buttons append to the
 * sifre string and rewrite the field from it. Tamam or Enter reads the field back, trims it into
 * sifre, sets secim to 1 and disposes. A repeating 15 s Swing timer empties both sifre and the
 * field whenever it fires, and every button press or key press restarts that countdown. getChoice
 * tells how the dialog closed, while sifre keeps its last value on every path, including Vazgeç
 * and the window close.
 */
package com.pelnovia.heis.dialogs;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * PIN giriş dialog'u.
 */
public class TTKeyPad extends JDialog {
	/**
	 * Holds the digits entered so far through the buttons; after Tamam or Enter it holds the
	 * trimmed field text instead. The clearing timer, Sil and resetSifreEkrani set it back to the
	 * empty string.
	 */
	private String sifre = "";
	/**
	 * Stays -1 unless the user confirms with Tamam or Enter, which set it to 1. Vazgeç and
	 * resetSifreEkrani set -1, and closing the window leaves the current value.
	 */
	int secim = -1;
    /** 15 saniye işlem yapılmazsa girilen PIN'i temizler. */
    private Timer clearingTimer = null;
    
    /**
     * jButton1 to jButton9 enter the digit matching their number, jButton10 enters 0, jButton11 is
     * Sil, jButton12 is Tamam and jButton13 is Vazgeç, as set up in initComponents.
     */
    private JButton jButton1;
    private JButton jButton10;
    private JButton jButton11;
    private JButton jButton12;
    private JButton jButton13;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButton8;
    private JButton jButton9;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPasswordField jPasswordField1;

    /**
     * modal is applied after initComponents; when it is true, setVisible(true) blocks the caller
     * until one of the closing paths disposes the dialog, so getChoice and getSifre can be read
     * right after that call.
     */
    public TTKeyPad(JFrame parent, boolean modal) {
        initComponents();
        setModal(modal);
        jPasswordField1.requestFocus();
        // Runs after the pack call in initComponents, so the final dialog size is this 275x260
        // rather than the packed size.
        setSize(275, 260);
        setLocationRelativeTo(parent);
        setResizable(false);
        
        // A Swing Timer fires on the event dispatch thread, like the button and key handlers, so
        // this action and those handlers change sifre one at a time.
        Action clearAction = new AbstractAction() {
		    public void actionPerformed(java.awt.event.ActionEvent e) {
		    	sifre = "";
                jPasswordField1.setText(sifre);
		    }
	    };
        
        // A Swing Timer repeats by default, so with no input the PIN is cleared at 15 s, again at
        // 30 s, and so on. Each restart in a handler pushes the next firing a full 15000 ms away.
        clearingTimer = new Timer(15000, clearAction);
        clearingTimer.start();
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jPasswordField1 = new JPasswordField();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton4 = new JButton();
        jButton5 = new JButton();
        jButton3 = new JButton();
        jButton6 = new JButton();
        jButton9 = new JButton();
        jButton8 = new JButton();
        jButton7 = new JButton();
        jButton10 = new JButton();
        jButton11 = new JButton();
        jButton12 = new JButton();
        jButton13 = new JButton();
        jLabel2 = new JLabel();

        // With no layout manager, every component below is placed only by its setBounds call, so
        // moving or resizing one means editing those coordinates directly.
        getContentPane().setLayout(null);

        setTitle("PIN Giriş");
        // A title-bar close goes through exitForm to dispose and leaves secim as it is.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        jPanel1.setLayout(null);

        jLabel1.setFont(new Font("MS Reference Sans Serif", Font.PLAIN, 11));
        jLabel1.setText("Lütfen PIN'inizi giriniz:");
        jPanel1.add(jLabel1);
        jLabel1.setBounds(30, 50, 210, 15);

        jPasswordField1.setBackground(new Color(240, 240, 240));
        jPasswordField1.setFont(new Font("Dialog", Font.PLAIN, 14));
        jPasswordField1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jPasswordField1ActionPerformed(evt);
            }
        });
        // Listening for keyPressed, rather than for text changes, lets any key restart the
        // clearing timer, including keys that add no character.
        jPasswordField1.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jPasswordField1KeyPressed(evt);
            }
        });

        jPanel1.add(jPasswordField1);
        jPasswordField1.setBounds(150, 80, 90, 30);

        // The digit pad is a grid of 30x30 buttons, with columns at x 30, 70 and 110 and rows at y
        // 80 (1-3), 115 (4-6), 150 (7-9) and 185 (0). Each getResource path must exist on the
        // classpath, because getResource returns null for a missing image and the ImageIcon URL
        // constructor cannot take null.
        jButton1.setFont(new Font("Arial Narrow MT", Font.BOLD, 10));
        jButton1.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/1.gif")));
        jButton1.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton1);
        jButton1.setBounds(30, 80, 30, 30);

        jButton2.setFont(new Font("Arial Narrow MT", Font.BOLD, 10));
        jButton2.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/2.gif")));
        jButton2.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton2);
        jButton2.setBounds(70, 80, 30, 30);

        jButton4.setFont(new Font("Arial Narrow MT", Font.BOLD, 10));
        jButton4.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/4.gif")));
        jButton4.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton4);
        jButton4.setBounds(30, 115, 30, 30);

        jButton5.setFont(new Font("Arial Narrow MT", Font.BOLD, 10));
        jButton5.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/5.gif")));
        jButton5.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton5);
        jButton5.setBounds(70, 115, 30, 30);

        jButton3.setFont(new Font("Arial Narrow MT", Font.BOLD, 10));
        jButton3.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/3.gif")));
        jButton3.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton3);
        jButton3.setBounds(110, 80, 30, 30);

        jButton6.setFont(new Font("Arial Narrow MT", Font.BOLD, 10));
        jButton6.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/6.gif")));
        jButton6.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton6);
        jButton6.setBounds(110, 115, 30, 30);

        jButton9.setFont(new Font("Arial Narrow MT", Font.BOLD, 10));
        jButton9.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/9.gif")));
        jButton9.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton9.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton9ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton9);
        jButton9.setBounds(110, 150, 30, 30);

        jButton8.setFont(new Font("Arial Narrow MT", Font.BOLD, 10));
        jButton8.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/8.gif")));
        jButton8.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton8.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton8ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton8);
        jButton8.setBounds(70, 150, 30, 30);

        jButton7.setFont(new Font("Arial Narrow MT", Font.BOLD, 10));
        jButton7.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/7.gif")));
        jButton7.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton7);
        jButton7.setBounds(30, 150, 30, 30);

        jButton10.setFont(new Font("Arial Narrow MT", Font.BOLD, 10));
        jButton10.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/0.gif")));
        jButton10.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton10.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton10ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton10);
        jButton10.setBounds(30, 185, 30, 30);

        // Sil spans two digit cells (70 px wide) to the right of 0, and Vazgeç and Tamam fill the
        // column to the right of the pad.
        jButton11.setFont(new Font("MS Reference Sans Serif", Font.PLAIN, 11));
        jButton11.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/m_clear.png")));
        jButton11.setText("Sil");
        jButton11.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton11.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton11ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton11);
        jButton11.setBounds(70, 185, 70, 30);

        jButton12.setFont(new Font("MS Reference Sans Serif", Font.PLAIN, 11));
        jButton12.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/m_next.png")));
        jButton12.setText("Tamam");
        jButton12.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton12.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton12ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton12);
        jButton12.setBounds(150, 185, 90, 30);

        jButton13.setFont(new Font("MS Reference Sans Serif", Font.PLAIN, 11));
        jButton13.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/m_cancel.png")));
        jButton13.setText("Vazgeç");
        jButton13.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jButton13.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton13ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton13);
        jButton13.setBounds(150, 150, 90, 30);

        jLabel2.setFont(new Font("Dialog", Font.PLAIN, 12));
        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setIcon(new ImageIcon(getClass().getResource("/com/pelnovia/castan/images/k.gif")));
        jPanel1.add(jLabel2);
        jLabel2.setBounds(160, 0, 110, 80);

        getContentPane().add(jPanel1);
        jPanel1.setBounds(0, 0, 310, 265);

        pack();
    }

    /**
     * Any key restarts the clearing timer. Enter also takes the field text as the PIN, so digits
     * typed on the keyboard count here just like those from the buttons. For example, typing 4, 7
     * and then Enter gives sifre "47".
     */
    private void jPasswordField1KeyPressed(KeyEvent evt) {//GEN-FIRST:event_jPasswordField1KeyPressed
    	clearingTimer.restart();
    	
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			// Reads the field rather than sifre. trim drops leading and trailing whitespace, so "
			// 12 " becomes "12".
			sifre = new String(jPasswordField1.getPassword()).trim();
			secim = 1;
			// This dispose is the override below, which also stops the clearing timer, so sifre is
			// not emptied after confirmation.
			dispose();
		}
    }//GEN-LAST:event_jPasswordField1KeyPressed

    private void jButton13ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton13ActionPerformed
		// sifre is left as entered, so getSifre can still return digits after Vazgeç; the -1
		// returned by getChoice is what marks the cancel.
		secim = -1;
		dispose();
    }//GEN-LAST:event_jButton13ActionPerformed

    private void jButton11ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton11ActionPerformed
		sifre = "";
		jPasswordField1.setText(sifre);
		// Restarting here gives a full 15 s before the next automatic clear, even though the entry
		// is already empty.
		clearingTimer.restart();
    }//GEN-LAST:event_jButton11ActionPerformed

    private void jButton10ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton10ActionPerformed
		// setText rewrites the whole field from sifre. For example, pressing 1 and then 0 leaves
		// the field holding "10". Any characters typed straight into the field since the last
		// button press are replaced.
		sifre += "0";
		jPasswordField1.setText(sifre);
		clearingTimer.restart();
    }//GEN-LAST:event_jButton10ActionPerformed

    private void jButton9ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton9ActionPerformed
		sifre += "9";
		jPasswordField1.setText(sifre);
		clearingTimer.restart();
    }//GEN-LAST:event_jButton9ActionPerformed

    private void jButton8ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton8ActionPerformed
		sifre += "8";
		jPasswordField1.setText(sifre);
		clearingTimer.restart();
    }//GEN-LAST:event_jButton8ActionPerformed

    private void jButton7ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton7ActionPerformed
		sifre += "7";
		jPasswordField1.setText(sifre);
		clearingTimer.restart();
    }//GEN-LAST:event_jButton7ActionPerformed

    private void jButton6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
		sifre += "6";
		jPasswordField1.setText(sifre);
		clearingTimer.restart();
    }//GEN-LAST:event_jButton6ActionPerformed

    private void jButton5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
		sifre += "5";
		jPasswordField1.setText(sifre);
		clearingTimer.restart();
    }//GEN-LAST:event_jButton5ActionPerformed

    private void jButton4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
		sifre += "4";
		jPasswordField1.setText(sifre);
		clearingTimer.restart();
    }//GEN-LAST:event_jButton4ActionPerformed

    private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
		sifre += "3";
		jPasswordField1.setText(sifre);
		clearingTimer.restart();
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
		sifre += "2";
		jPasswordField1.setText(sifre);
		clearingTimer.restart();
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
		// Follows the same steps as every digit button: append the digit, show the whole sifre,
		// and restart the 15 s countdown.
		sifre += "1";
		jPasswordField1.setText(sifre);
		clearingTimer.restart();
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Nothing happens here; Enter is handled in jPasswordField1KeyPressed, which disposes the
     * dialog.
     */
    private void jPasswordField1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jPasswordField1ActionPerformed
    }//GEN-LAST:event_jPasswordField1ActionPerformed

    private void jButton12ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton12ActionPerformed
		// Gives the same outcome as Enter in the field: the trimmed field text, which after button
		// presses equals sifre, becomes the result.
		sifre = new String(jPasswordField1.getPassword()).trim();
		secim = 1;
		dispose();
    }//GEN-LAST:event_jButton12ActionPerformed
    
    /**
     * Returns "" if the timer or Sil cleared the entry before closing. An empty PIN can come back
     * together with getChoice() == 1 when Tamam is pressed on an empty field.
     */
    public String getSifre() {
		return sifre;
    }
    
    /**
     * Returns 1 only after Tamam or Enter. It returns -1 after Vazgeç or resetSifreEkrani, and the
     * previous value after a window close.
     */
    public int getChoice() {
    	return this.secim;
    }
    
    /**
     * Lets the same instance be shown again with an empty field, secim back at -1 and a fresh 15 s
     * window.
     */
    public void resetSifreEkrani() {
    	this.secim = -1;
    	this.sifre = "";
    	// The field and sifre are made equal again, so the first digit press after a reset shows
    	// exactly one digit.
    	jPasswordField1.setText(this.sifre);
    	clearingTimer.restart();
    }
    
    private void exitForm(WindowEvent evt) {
        // Reached only from the title-bar close, through the window listener.
        dispose();
    }

    /** Stops the clearing timer with the dialog; resetSifreEkrani starts it again. */
    public void dispose() {
    	// Stopping the timer here keeps it from clearing sifre after the dialog closes, while the
    	// caller may still be reading the PIN.
    	clearingTimer.stop();
    	super.dispose();
    }

}
