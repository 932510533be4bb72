/*
 * Holds one certificate's fields as plain mutable properties, each with a getter and a setter. The
 * selector dialog reads the subject, issuer and validity end strings for its table rows, the raw
 * bytes for its detail view, and the id bytes as the result of a confirmed choice. Implementing
 * Serializable lets instances be written with Java serialization.
 */
package com.pelnovia.heis.dialogs;

import java.io.Serializable;
import java.text.ParseException;

public class CertificateElement implements Serializable{
	
	private int storeId;
	private String sertifikaSeriNo;
	private String subjectCN;
	private String issuerCN;
	private int sertifikaYeri;
	/**
	 * This array and idBytes are stored and returned by reference, so a caller that later changes
	 * an array it passed in or received also changes this element.
	 */
	private byte[] sertifika;
	private String  gecerlilikBaslangic;
	private String  gecerlilikBitis;
	private String sertifikaDurumuStr;
	private int sertifikaTipi;
	private String fingerprint;
	
	/**
	 * Returned by the selector's getIdBytes for the row the user picked, and placed in the hidden
	 * fifth table column.
	 */
	private byte[] idBytes;

	public int getStoreId() {
		return storeId;
	}
	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}
	public String getSertifikaSeriNo() {
		return sertifikaSeriNo;
	}
	public void setSertifikaSeriNo(String sertifikaSeriNo) {
		this.sertifikaSeriNo = sertifikaSeriNo;
	}
	public String getSubjectCN() {
		return subjectCN;
	}
	public void setSubjectCN(String subjectCN) {
		this.subjectCN = subjectCN;
	}
	public String getIssuerCN() {
		return issuerCN;
	}
	public void setIssuerCN(String issuerCN) {
		this.issuerCN = issuerCN;
	}
	/**
	 * Both date getters declare ParseException but only return the stored string, so every caller
	 * must still catch or declare it; the selector's loadAndView declares Exception for this
	 * reason.
	 */
	public String getGecerlilikBaslangic() throws ParseException {
		return  gecerlilikBaslangic;
		}
	public void setGecerlilikBaslangic(String gecerlilikBaslangic) {
		this.gecerlilikBaslangic = gecerlilikBaslangic;
	}
	public String getGecerlilikBitis() throws ParseException {
		return gecerlilikBitis ;
	}
	public void setGecerlilikBitis(String gecerlilikBitis) {
		this.gecerlilikBitis = gecerlilikBitis;
	}
	public String getSertifikaDurumuStr() {
		return sertifikaDurumuStr;
	}
	public void setSertifikaDurumuStr(String sertifikaDurumuStr) {
		this.sertifikaDurumuStr = sertifikaDurumuStr;
	}
	public byte[] getSertifika() {
		return sertifika;
	}
	public void setSertifika(byte[] sertifika) {
		this.sertifika = sertifika;
	}
	public int getSertifikaTipi() {
		return sertifikaTipi;
	}
	public void setSertifikaTipi(int sertifikaTipi) {
		this.sertifikaTipi = sertifikaTipi;
	}
	public int getSertifikaYeri() {
		return sertifikaYeri;
	}
	public void setSertifikaYeri(int sertifikaYeri) {
		this.sertifikaYeri = sertifikaYeri;
	}

	public String getFingerprint() {
		return fingerprint;
	}
	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}
	public byte[] getIdBytes() {
		return idBytes;
	}
	public void setIdBytes(byte[] idBytes) {
		this.idBytes = idBytes;
	}

	
}
