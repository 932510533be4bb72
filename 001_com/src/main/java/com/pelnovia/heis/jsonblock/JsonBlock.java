/*
 * Holds one message passed through the WebSocket endpoint: a payload, the user and operation
 * identifiers that route it, an optional token, error text, a certificate identifier and a card
 * name. JsonBlockDecoder fills it from incoming JSON, ServerEndpoint builds its replies in it, and
 * JsonBlockEncoder turns it back into text. It is a mutable bean with no checks, so any field may
 * be null.
 */
package com.pelnovia.heis.jsonblock;

import java.util.Date;

public class JsonBlock {
	
	/**
	 * The operation payload in both directions: on the way in it carries a PIN, DLL name, index,
	 * directory or data to sign, and on the way out it carries result text, which the server sets
	 * to empty when it reports an error.
	 */
	private String data;
	private String kullaniciId;
	private Date received;
	private String islemId;
	private String token;
	private String hataMesaji;
	private String sertifikaId;
	private String akilliKartIsim;
	private boolean veriyiSonucaEkle;
	
	public String getData() {
		return data;
	}
	public void setData(String aData) {
		this.data = aData;
	}
	public String getKullaniciId() {
		return kullaniciId;
	}
	public void setKullaniciId(String aKullaniciId) {
		this.kullaniciId = aKullaniciId;
	}
	public Date getReceived() {
		return received;
	}
	public void setReceived(Date aReceived) {
		this.received = aReceived;
	}
	public String getIslemId() {
		return islemId;
	}
	public void setIslemId(String aIslemId) {
		this.islemId = aIslemId;
	}
	public String getHataMesaji() {
		return hataMesaji;
	}
	public void setHataMesaji(String aHataMesaji) {
		this.hataMesaji = aHataMesaji;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String aToken) {
		this.token = aToken;
	}
	public String getSertifikaId() {
		return sertifikaId;
	}
	public void setSertifikaId(String aSertifikaId) {
		this.sertifikaId = aSertifikaId;
	}
	public String getAkilliKartIsim() {
		return akilliKartIsim;
	}
	public void setAkilliKartIsim(String aAkillikartIsim) {
		this.akilliKartIsim = aAkillikartIsim;
	}
	public boolean isVeriyiSonucaEkle() {
		return veriyiSonucaEkle;
	}
	public void setVeriyiSonucaEkle(boolean aVeriyiSonucaEkle) {
		this.veriyiSonucaEkle = aVeriyiSonucaEkle;
	}
}
