/*
 * Stand-in: ureticinin e-imza kutuphanesindeki CAdES imza islem nesnesinin yerine gecer (gercegi burada
 * edinilemez). Yalnizca cagrilan uyeler vardir; imza, OCSP ve CRL kontrollerini BouncyCastle yapar.
 */
package com.pelnovia.api.cades;

import com.pelnovia.api.DogrulamaLog;
import com.pelnovia.smyy.utils.OCSPFabrikasi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class ImzaIslemNesnesi {

	private final List<X509CertificateHolder> shsSertifikalari = new ArrayList<>();

	public ImzaIslemNesnesi() {
		DogrulamaLog.temizle();
	}

	/** Guvenilir bir sertifika makami (SHS) sertifikasi ekler. */
	public void shsSertifikasiYukle(byte[] sertifika) throws Exception {
		shsSertifikalari.add(new X509CertificateHolder(sertifika));
	}

	/** 20: imza dogru ve sertifikayi yuklu bir SHS vermis; 21: imza bozuk ya da okunamadi; 22: SHS bilinmiyor. */
	public int imzaDogrula(byte[] imza) {
		try {
			CMSSignedData cms = new CMSSignedData(imza);
			X509CertificateHolder sertifika = sertifika(cms);
			if (!imzaci(cms).verify(new JcaSimpleSignerInfoVerifierBuilder().build(sertifika))) {
				DogrulamaLog.logla("Imza degeri dogrulanamadi");
				return 21;
			}
			if (yayinci(sertifika) == null) {
				DogrulamaLog.logla("Sertifikayi veren SHS guvenilir listede yok: " + sertifika.getIssuer());
				return 22;
			}
			DogrulamaLog.logla("Imza dogrulandi: " + sertifika.getSubject());
			return 20;
		} catch (Exception e) {
			DogrulamaLog.logla("Imza dogrulanamadi: " + e);
			return 21;
		}
	}

	public String imzadanSertifikaSahibiIsimAl(byte[] imza) throws Exception {
		return alan(imza, BCStyle.CN);
	}

	public String imzadanSertifikaSahibiTanimlayiciNoAl(byte[] imza) throws Exception {
		return alan(imza, BCStyle.SERIALNUMBER);
	}

	public String imzadanSertifikaSahibiKurumAl(byte[] imza) throws Exception {
		return alan(imza, BCStyle.O);
	}

	public String imzadanSertifikaSahibiSehirAl(byte[] imza) throws Exception {
		return alan(imza, BCStyle.L);
	}

	public String imzadanSertifikaSahibiUlkeKoduAl(byte[] imza) throws Exception {
		return alan(imza, BCStyle.C);
	}

	/** Imzalanmis signingTime niteligi; yoksa null. */
	public String imzadanOlusturmaZamaniniAl(byte[] imza) throws Exception {
		Attribute zaman = imzaci(new CMSSignedData(imza)).getSignedAttributes().get(CMSAttributes.signingTime);
		return zaman == null ? null
				: new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Time.getInstance(zaman.getAttrValues().getObjectAt(0)).getDate());
	}

	public byte[] imzadanSertifikaAl(byte[] imza) throws Exception {
		return sertifika(new CMSSignedData(imza)).getEncoded();
	}

	/** 560: gecerli (good); 561: iptal edilmis; 562: bilinmiyor; 563: sorgu yapilamadi; 564: cevabin imzasi gecersiz. */
	public int imzadanSertifikaOCSPSorgusuYap(byte[] imza) {
		int kod;
		String aciklama;
		try {
			X509CertificateHolder sertifika = sertifika(new CMSSignedData(imza));
			X509CertificateHolder shs = yayinci(sertifika);
			CertificateID kimlik = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					shs, sertifika.getSerialNumber());
			byte[] istek = new OCSPReqBuilder().addRequest(kimlik).build().getEncoded();
			String adres = adres(sertifika, Extension.authorityInfoAccess);
			BasicOCSPResp cevap = (BasicOCSPResp) new OCSPResp(http(adres, istek, "application/ocsp-request")).getResponseObject();
			if (!cevap.isSignatureValid(new JcaContentVerifierProviderBuilder().build(shs))) {
				kod = 564;
				aciklama = "OCSP cevabinin imzasi gecersiz";
			} else {
				SingleResp durum = null;
				for (SingleResp r : cevap.getResponses()) {
					if (r.getCertID().equals(kimlik)) {
						durum = r;
					}
				}
				if (durum != null && durum.getCertStatus() == CertificateStatus.GOOD) {
					kod = 560;
					aciklama = "Sertifika gecerli";
				} else if (durum != null && durum.getCertStatus() instanceof RevokedStatus) {
					kod = 561;
					aciklama = "Sertifika iptal edilmis: " + ((RevokedStatus) durum.getCertStatus()).getRevocationTime();
				} else {
					kod = 562;
					aciklama = "Sertifikanin durumu bilinmiyor";
				}
			}
		} catch (Exception e) {
			kod = 563;
			aciklama = "OCSP sorgusu yapilamadi: " + e;
		}
		DogrulamaLog.logla("OCSP: " + aciklama);
		OCSPFabrikasi.sonucKaydet(aciklama);
		return kod;
	}

	/** 266: SHS'nin imzaladigi CRL sertifikayi listelemiyor; 267: listeliyor; 268: CRL alinamadi ya da imzasi gecersiz. */
	public int imzadanSertifikaCRLKontroluYap(byte[] imza) {
		try {
			X509CertificateHolder sertifika = sertifika(new CMSSignedData(imza));
			X509CRLHolder crl = new X509CRLHolder(http(adres(sertifika, Extension.cRLDistributionPoints), null, null));
			if (!crl.isSignatureValid(new JcaContentVerifierProviderBuilder().build(yayinci(sertifika)))) {
				DogrulamaLog.logla("CRL imzasi gecersiz");
				return 268;
			}
			boolean listede = crl.getRevokedCertificate(sertifika.getSerialNumber()) != null;
			DogrulamaLog.logla(listede ? "CRL: sertifika iptal edilmis" : "CRL: sertifika listede yok");
			return listede ? 267 : 266;
		} catch (Exception e) {
			DogrulamaLog.logla("CRL kontrolu yapilamadi: " + e);
			return 268;
		}
	}

	private static SignerInformation imzaci(CMSSignedData cms) {
		return cms.getSignerInfos().getSigners().iterator().next();
	}

	@SuppressWarnings("unchecked")
	private static X509CertificateHolder sertifika(CMSSignedData cms) {
		return (X509CertificateHolder) cms.getCertificates().getMatches(imzaci(cms).getSID()).iterator().next();
	}

	private static String alan(byte[] imza, ASN1ObjectIdentifier tur) throws Exception {
		RDN[] degerler = sertifika(new CMSSignedData(imza)).getSubject().getRDNs(tur);
		return degerler.length == 0 ? null : IETFUtils.valueToString(degerler[0].getFirst().getValue());
	}

	/** Sertifikayi veren ve imzasi tutan yuklu SHS sertifikasi; yoksa null. */
	private X509CertificateHolder yayinci(X509CertificateHolder sertifika) throws Exception {
		for (X509CertificateHolder shs : shsSertifikalari) {
			if (shs.getSubject().equals(sertifika.getIssuer())
					&& sertifika.isSignatureValid(new JcaContentVerifierProviderBuilder().build(shs))) {
				return shs;
			}
		}
		return null;
	}

	/** Sertifikanin AIA uzantisindaki OCSP adresi ya da CRL dagitim noktasi. */
	private static String adres(X509CertificateHolder sertifika, ASN1ObjectIdentifier uzanti) {
		List<GeneralName> adlar = new ArrayList<>();
		if (uzanti.equals(Extension.authorityInfoAccess)) {
			for (AccessDescription d : AuthorityInformationAccess.fromExtensions(sertifika.getExtensions()).getAccessDescriptions()) {
				if (d.getAccessMethod().equals(AccessDescription.id_ad_ocsp)) {
					adlar.add(d.getAccessLocation());
				}
			}
		} else {
			for (DistributionPoint n : CRLDistPoint.fromExtensions(sertifika.getExtensions()).getDistributionPoints()) {
				adlar.addAll(java.util.Arrays.asList(GeneralNames.getInstance(n.getDistributionPoint().getName()).getNames()));
			}
		}
		for (GeneralName ad : adlar) {
			if (ad.getTagNo() == GeneralName.uniformResourceIdentifier) {
				return ad.getName().toString();
			}
		}
		throw new IllegalArgumentException("Sertifikada adres yok: " + uzanti);
	}

	/** govde verilirse POST, verilmezse GET. */
	private static byte[] http(String adres, byte[] govde, String tur) throws Exception {
		HttpURLConnection baglanti = (HttpURLConnection) new URL(adres).openConnection();
		baglanti.setConnectTimeout(5000);
		baglanti.setReadTimeout(10000);
		if (govde != null) {
			baglanti.setDoOutput(true);
			baglanti.setRequestProperty("Content-Type", tur);
			try (OutputStream cikis = baglanti.getOutputStream()) {
				cikis.write(govde);
			}
		}
		try (InputStream giris = baglanti.getInputStream()) {
			return giris.readAllBytes();
		}
	}
}
