/*
 * Shows a dialog that lists certificate elements in a single-selection table and reports which one
 * the user confirmed. The constructor builds the widgets, hides two model columns, wires a
 * selection listener, then fills the table from the given Vector, which is also kept in glVec.
 * Each row's hidden column 3 holds that row's position in the Vector as a string, and both the
 * detail button and getIdBytes parse it back to find the element. Devam sets the choice to 1 and
 * Vazgeç sets it to -1 before disposing, so a caller reads getChoice, and getIdBytes when it is 1,
 * after the dialog closes.
 */
package com.pelnovia.heis.dialogs;

import com.pelnovia.x509.Certificate;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class CertificateSelector extends javax.swing.JDialog {
    
	/**
	 * Backing list for the rows: it is replaced by the constructor's Vector when that is non-null,
	 * and otherwise stays empty.
	 */
	Vector glVec=new Vector();
	private byte[] idBytesGlb=null;
	/**
	 * Stays -1 unless Devam is pressed; Vazgeç sets it back to -1, and a title-bar close leaves it
	 * unchanged because closeDialog does nothing.
	 */
	private int secim=-1;
	/**
	 * Only passed on to the CV dialog opened from the detail button.
	 */
	private Vector issuerCerts;

	JFrame parent;
	
    public CertificateSelector(JFrame parent,boolean modal, Vector csVec, Vector issuerCertsVec) throws Exception{
    	// Must run first, because the table and buttons used below are created here.
    	initComponents();
        setModal(modal);
		issuerCerts=issuerCertsVec;
		this.parent=parent;
		
		// hide the "ID" and "idBytes" columns; their values stay in the model
		myPanelTable.getColumnModel().removeColumn(myPanelTable.getColumnModel().getColumn(3));
		// Same index twice: once the ID column at view index 3 is removed, idBytes shifts into
		// index 3.
		myPanelTable.getColumnModel().removeColumn(myPanelTable.getColumnModel().getColumn(3));
		
	      ListSelectionModel lsm_my = myPanelTable.getSelectionModel();
	      lsm_my.addListSelectionListener(new ListSelectionListener() {
	         public void valueChanged(ListSelectionEvent e) {
	            // Ignores the intermediate events fired while a drag is still changing the
	            // selection, so only the final state toggles the button.
	            if (e.getValueIsAdjusting()) return;
	            ListSelectionModel lsm = (ListSelectionModel)e.getSource();
	            // Clearing the selection disables Devam again, so it never ends the dialog with no row.
	            if (lsm.isSelectionEmpty()) {
	            	myButtonDevam.setEnabled(false);
	            } else {
					enableButtons();
	            }
	         }
	      });
	      
		// With single selection, getSelectedRow names the only chosen row.
		myPanelTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);


		loadAndView(csVec);
		// This fixed size is set after pack, so it overrides the packed size; the dialog cannot be
		// resized.
		setSize(585,300);
		setLocationRelativeTo(parent);
    }
   
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        mainTabbedPane = new javax.swing.JTabbedPane();
        myPanel = new javax.swing.JPanel();
        myPanelScrollPane = new javax.swing.JScrollPane();
        myPanelTable = new javax.swing.JTable();
        jLabel1 = new javax.swing.JLabel();
        myButtonVazgec = new javax.swing.JButton();
        myButtonDevam = new javax.swing.JButton();
        jbtnSertifikaDetay = new javax.swing.JButton();

        setTitle("Sertifika Se\u00e7imi");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel1.setLayout(null);

        mainTabbedPane.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        mainTabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                mainTabbedPaneStateChanged(evt);
            }
        });

        myPanel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
        myPanel.setLayout(null);

        myPanelScrollPane.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));

        myPanelTable.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        myPanelTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Sertifika Sahibi", "\u0130mzalayan", "Ge\u00e7erlilik Biti\u015f Tarihi", "ID", "idBytes"
            }
        ) {
            // Every column is read-only, so double clicks never start cell editing.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        myPanelTable.setShowHorizontalLines(false);
        myPanelScrollPane.setViewportView(myPanelTable);

        myPanel.add(myPanelScrollPane);
        myPanelScrollPane.setBounds(15, 55, 520, 132);

        jLabel1.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        jLabel1.setText("L\u00fctfen sertifikay\u0131 se\u00e7erek \"Devam\" butonuna bas\u0131n\u0131z.");
        myPanel.add(jLabel1);
        jLabel1.setBounds(15, 20, 640, 15);

        myButtonVazgec.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/pelnovia/castan/images/m_cancel.png")));
        myButtonVazgec.setText("Vazge\u00e7");
        myButtonVazgec.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                myButtonVazgecActionPerformed(evt);
            }
        });

        myPanel.add(myButtonVazgec);
        myButtonVazgec.setBounds(355, 200, 90, 25);

        myButtonDevam.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/pelnovia/castan/images/m_next.png")));
        myButtonDevam.setText("Devam");
        // Starts disabled so Devam cannot be pressed before a row is selected.
        myButtonDevam.setEnabled(false);
        myButtonDevam.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        myButtonDevam.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                myButtonDevamActionPerformed(evt);
            }
        });

        myPanel.add(myButtonDevam);
        myButtonDevam.setBounds(450, 200, 85, 25);

        jbtnSertifikaDetay.setText("Sertifika Detay");
        jbtnSertifikaDetay.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbtnSertifikaDetayActionPerformed(evt);
            }
        });

        myPanel.add(jbtnSertifikaDetay);
        jbtnSertifikaDetay.setBounds(20, 200, 110, 23);

        mainTabbedPane.addTab("Sertifikalar", myPanel);

        jPanel1.add(mainTabbedPane);
        mainTabbedPane.setBounds(10, 5, 555, 260);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }

    private void myButtonDevamActionPerformed(java.awt.event.ActionEvent evt) {
		secim=1;
		// Disposing ends a modal setVisible call and returns control to the caller, which then
		// reads getChoice.
		dispose();
    }

    private void myButtonVazgecActionPerformed(java.awt.event.ActionEvent evt) {
		secim=-1;
		dispose();
		
    }

    private void mainTabbedPaneStateChanged(javax.swing.event.ChangeEvent evt) {
		
    }

	private void enableButtons(){
		myButtonDevam.setEnabled(true);
        myButtonVazgec.setEnabled(true);
	}
    
    
    
    private void closeDialog(java.awt.event.WindowEvent evt) {
    }

    private javax.swing.JButton jbtnSertifikaDetay;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JTabbedPane mainTabbedPane;
    private javax.swing.JScrollPane myPanelScrollPane;
    private javax.swing.JTable myPanelTable;
    private javax.swing.JButton myButtonVazgec;
    private javax.swing.JButton myButtonDevam;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel myPanel;
    
    
    	private void jbtnSertifikaDetayActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			// Reads hidden column 3 of the selected row, for example "2" for the third element,
			// and parses it to index glVec. With no row selected the row index is -1, the lookup
			// throws, and the catch only prints the trace, so nothing opens.
			CertificateElement ce = (CertificateElement) glVec.get(Integer.parseInt((String) myPanelTable.getModel().getValueAt(myPanelTable.getSelectedRow(), 3)));
			Certificate selectedCert=new Certificate("selectedCert");
			System.out.println("Index = " + myPanelTable.getSelectedRow() + ", Subject = " + ce.getSubjectCN());
			// The element's stored raw bytes are decoded into the Certificate object that is
			// handed to CV along with the issuer list.
			selectedCert.decode(ce.getSertifika());
			CV certViewer=new CV(parent,true,selectedCert,issuerCerts);
			certViewer.setVisible(true);
		} catch (Exception exc) { exc.printStackTrace();}
	}
	
	public int getChoice(){
		return secim;
	}
	
	public byte[] getIdBytes(){
		// Precondition: a row must be selected. This holds after Devam, the only path that sets
		// the choice to 1; otherwise the -1 row index makes this lookup throw to the caller.
		CertificateElement ce = (CertificateElement) glVec.get(Integer.parseInt((String) myPanelTable.getModel().getValueAt(myPanelTable.getSelectedRow(), 3)));
		return ce.getIdBytes();
	}

	       
	/**
	 * Rebuilds the table by first clearing all rows, so a reload never appends to old ones, then
	 * adding one row per element in Vector order.
	 */
	private void loadAndView(Vector csVec) throws Exception {

		((DefaultTableModel) myPanelTable.getModel()).setRowCount(0);
		// A null Vector leaves the table empty and glVec unchanged.
		if(csVec!=null){
			glVec=csVec;
			// Index i is stored as the hidden ID string so each row maps back to its Vector slot;
			// the fifth value is the element's idBytes, kept in the hidden column but never read
			// back from the table.
			for(int i=0;i<csVec.size();i++){
				CertificateElement ce=(CertificateElement)csVec.get(i);			
				((DefaultTableModel) myPanelTable.getModel()).addRow(new Object[]{ce.getSubjectCN(),ce.getIssuerCN(),ce.getGecerlilikBitis(),Integer.toString(i),ce.getIdBytes()});
			}
		}
		       
	}
}
