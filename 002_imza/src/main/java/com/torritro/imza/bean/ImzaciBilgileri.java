/*
 * Mutable holder of string values about a signature, its signer and related identifiers. Each
 * field has a plain getter and setter with no checks, so every value starts as null and any value,
 * including null or empty, is stored exactly as given.
 */
package com.torritro.imza.bean;

public class ImzaciBilgileri {
	
	private String sertifikaSahibi;
	private String tckn;
	private String kurum;
	private String sehir;
	private String ulke;
	/**
	 * Kept as text and never parsed here, so its format is whatever the caller sets.
	 */
	private String olusturmaZamani;
	/**
	 * A free-form string rather than a boolean, so callers must agree on its values.
	 */
	private String sonuc;
	private String path;

	private String content;
	private String uname;
	private String davali;
	public String getDavali() {
		return davali;
	}

	public void setDavali(String davali) {
		this.davali = davali;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getCarid() {
		return Carid;
	}

	public void setCarid(String carid) {
		// No this prefix is needed because Java is case-sensitive, so the field Carid and the
		// parameter carid are different names.
		Carid = carid;
	}

	public String getDocid() {
		return Docid;
	}

	public void setDocid(String docid) {
		Docid = docid;
	}

	/**
	 * Declared after the accessors that use them, which Java allows for fields.
	 */
	private String Carid;
	private String Docid;
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getOlusturmaZamani() {
		return olusturmaZamani;
	}

	public void setOlusturmaZamani(String olusturmaZamani) {
		this.olusturmaZamani = olusturmaZamani;
	}

	public String getSonuc() {
		return sonuc;
	}

	public void setSonuc(String sonuc) {
		this.sonuc = sonuc;
	}

	public String getSertifikaSahibi() {
		return sertifikaSahibi;
	}

	public void setSertifikaSahibi(String sertifikaSahibi) {
		this.sertifikaSahibi = sertifikaSahibi;
	}

	public String getTckn() {
		return tckn;
	}

	public void setTckn(String tckn) {
		this.tckn = tckn;
	}

	public String getKurum() {
		return kurum;
	}

	public void setKurum(String kurum) {
		this.kurum = kurum;
	}

	public String getSehir() {
		return sehir;
	}

	public void setSehir(String sehir) {
		this.sehir = sehir;
	}

	public String getUlke() {
		return ulke;
	}

	public void setUlke(String ulke) {
		this.ulke = ulke;
	}
}
