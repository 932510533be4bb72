/*
 * Runs the card steps behind numbered requests: loading a PKCS#11 module, choosing a slot,
 * checking a PIN, listing signing certificates and producing CAdES-BES signatures, either directly
 * from request fields or through modal Swing dialogs. Card access goes through saglayici, which
 * keeps one SunPKCS11 provider in static state and rebuilds it only when the module path or
 * trimmed slot index changes. It also goes through anahtarDeposu, which logs out and logs in again
 * with the given PIN before each key store load. Internally, certificates are addressed by key
 * store alias, and towards callers by hex serial number. imzala and imzalaUI catch every Exception
 * and report it in hataMesaji, while the other public methods throw.
 */
package com.pelnovia.heis.imzalamaislemleri;

import com.pelnovia.heis.dialogs.CertificateElement;
import com.pelnovia.heis.dialogs.CertificateSelector;
import com.pelnovia.heis.dialogs.TTKeyPad;
import com.pelnovia.heis.dialogs.TTPreview;
import com.pelnovia.heis.dialogs.WaitDialog;
import com.pelnovia.heis.jsonblock.JsonBlock;
import com.pelnovia.heis.server.ServerEndpoint;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.security.auth.x500.X500Principal;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Akilli kart islemleri. Kartin PKCS#11 modulune JDK'nin SunPKCS11 saglayicisi ile ulasilir; dllName modulun
 * yolu, indeks slot listesindeki sirasidir. Imzalar BouncyCastle CMS ile CAdES-BES olarak atilir.
 */
public class ImzalamaIslemleri {

	/**
	 * Shared by every request and guarded by the synchronized saglayici; it stays null until the
	 * first successful configure.
	 */
	private static Provider saglayici;
	/**
	 * Holds the module path and trimmed index joined by a newline, and is set only after configure
	 * succeeds, so a failed attempt leaves the earlier provider in place.
	 */
	private static String saglayiciAnahtari;

	/** islemId 9: ServerEndpoint.getDllName() modulunu yukler; yuklenemeyen modul hata firlatir. */
	public static void akilliKartIslemleriCades() throws Exception {
		// The returned instance is discarded; the call only checks that the module loads.
		modul();
	}

	/** islemId 10: slotu secer; slotta kullanilabilir bir kart yoksa hata firlatir. */
	public static void indeksSec(String indeks) throws Exception {
		// Building the provider is the slot check itself, since configure fails when the slot
		// index has no usable token.
		saglayici(ServerEndpoint.getDllName(), indeks);
	}

	/** islemId 7: karta PIN ile giris yapar; PIN yanlissa hata firlatir. */
	public static JsonBlock pinKontrolu(String pin, String indeks) throws Exception {
		// Only the side effect matters here: a wrong PIN makes the key store load throw, so the
		// success block below is reached only after a real card login.
		anahtarDeposu(saglayici(ServerEndpoint.getDllName(), indeks), pin);
		JsonBlock sonuc = new JsonBlock();
		sonuc.setData("Pin Dogrulama Basarili");
		sonuc.setHataMesaji("");
		return sonuc;
	}

	/** islemId 8: karttaki imza sertifikalari (JSON dizisi) ve kartin etiketi. */
	public static JsonBlock akilliKartSertifikaAl() throws Exception {
		// Uses the module, index and PIN already stored in ServerEndpoint, so earlier requests
		// must have set all three or this call throws.
		KeyStore depo = anahtarDeposu(saglayici(ServerEndpoint.getDllName(), ServerEndpoint.getIndeks()),
				ServerEndpoint.getPin());
		JsonArrayBuilder dizi = Json.createArrayBuilder();
		for (X509Certificate s : sertifikalar(depo).values()) {
			// The hex serial sent as sertifikaId is what imzala later matches, case-insensitively,
			// to find the signing key.
			dizi.add(Json.createObjectBuilder().add("sertifikaId", s.getSerialNumber().toString(16))
					.add("subjectCN", cn(s.getSubjectX500Principal())).add("issuerCN", cn(s.getIssuerX500Principal()))
					.add("gecerlilikBitis", tarih(s.getNotAfter())));
		}
		PKCS11 modul = modul();
		// A non-numeric index throws NumberFormatException, and an index beyond the slot list
		// throws ArrayIndexOutOfBoundsException; both reach the caller because this method does
		// not catch.
		long slot = modul.C_GetSlotList(false)[Integer.parseInt(ServerEndpoint.getIndeks().trim())];
		JsonBlock sonuc = new JsonBlock();
		sonuc.setData(dizi.build().toString());
		// The token label is a fixed-width field padded with blanks, so trim removes the padding.
		sonuc.setAkilliKartIsim(new String(modul.C_GetTokenInfo(slot).label).trim());
		sonuc.setHataMesaji("");
		return sonuc;
	}

	/** islemId 2: sertifikaId seri numarali sertifikanin anahtariyla CAdES-BES imza; hata firlatmaz. */
	public static JsonBlock imzala(String pin, String data, String sertifikaId, String dllName, String indeks) {
		JsonBlock sonuc = new JsonBlock();
		// Starts empty so that any failure below returns empty data with only hataMesaji filled.
		sonuc.setData("");
		try {
			KeyStore depo = anahtarDeposu(saglayici(dllName, indeks), pin);
			String takmaAd = null;
			// The loop does not stop at the first match, so if two entries had the same serial the
			// last alias in key store order would be used.
			for (Map.Entry<String, X509Certificate> e : sertifikalar(depo).entrySet()) {
				if (e.getValue().getSerialNumber().toString(16).equalsIgnoreCase(sertifikaId)) {
					takmaAd = e.getKey();
				}
			}
			if (takmaAd == null) {
				throw new Exception("Kartta bu sertifika bulunamadi: " + sertifikaId);
			}
			sonuc.setData(Base64.getEncoder().encodeToString(cadesImzala(depo, takmaAd, data)));
			sonuc.setHataMesaji("");
		} catch (Exception e) {
			sonuc.setHataMesaji(mesaj(e));
		}
		return sonuc;
	}

	/**
	 * islemId 12: PIN, sertifika secimi ve onizleme diyaloglariyla imzalar, imzayi dizin'e kaydeder; hata
	 * firlatmaz.
	 */
	public static JsonBlock imzalaUI(String data, String dizin) {
		JsonBlock sonuc = new JsonBlock();
		sonuc.setData("");
		try {
			// Without a display the modal dialogs cannot be shown, so the request fails before
			// touching the card.
			if (GraphicsEnvironment.isHeadless()) {
				throw new Exception("Imzalama ekranlari acilamadi: ekran bulunamadi");
			}
			// The directory is checked before any dialog opens, so a bad request never prompts for
			// a PIN.
			if (dizin == null || dizin.trim().equals("")) {
				throw new Exception("Lutfen imzanin kaydedilecegi dizini giriniz.");
			}
			Provider kart = saglayici(ServerEndpoint.getDllName(), ServerEndpoint.getIndeks());
			TTKeyPad pinEkrani = new TTKeyPad(null, true);
			pinEkrani.setVisible(true);
			// A choice of 1 means the user confirmed; any other value, for example from closing
			// the window, is treated as cancel.
			if (pinEkrani.getChoice() != 1) {
				throw new Exception("PIN girisi iptal edildi");
			}
			KeyStore depo = bekleyerekOku(kart, pinEkrani.getSifre());

			Vector<CertificateElement> elemanlar = new Vector<>();
			Vector<Certificate> yayincilar = new Vector<>();
			Map<String, X509Certificate> kartSertifikalari = sertifikalar(depo);
			for (Map.Entry<String, X509Certificate> e : kartSertifikalari.entrySet()) {
				X509Certificate s = e.getValue();
				CertificateElement eleman = new CertificateElement();
				eleman.setSubjectCN(cn(s.getSubjectX500Principal()));
				eleman.setIssuerCN(cn(s.getIssuerX500Principal()));
				eleman.setGecerlilikBitis(tarih(s.getNotAfter()));
				eleman.setSertifika(s.getEncoded());
				// The alias travels through the selector as UTF-8 bytes and is decoded back with
				// the same charset after selection, giving the exact key store alias.
				eleman.setIdBytes(e.getKey().getBytes(StandardCharsets.UTF_8));
				elemanlar.add(eleman);
				for (Certificate c : depo.getCertificateChain(e.getKey())) {
					// Issuer certificates from all chains are merged into one list, leaving out
					// each leaf and any certificate already added, which Certificate.equals
					// detects by encoded form.
					if (!c.equals(s) && !yayincilar.contains(c)) {
						yayincilar.add(c);
					}
				}
			}
			CertificateSelector secici = new CertificateSelector(null, true, elemanlar, yayincilar);
			secici.setVisible(true);
			if (secici.getChoice() != 1) {
				throw new Exception("Sertifika secimi iptal edildi");
			}
			String takmaAd = new String(secici.getIdBytes(), StandardCharsets.UTF_8);

			TTPreview onizleme = new TTPreview(null, true, data);
			// The alias returned by the selector is one of the keys of kartSertifikalari, so the
			// lookup finds the chosen certificate.
			onizleme.addCertificateCNToInfoLabel(cn(kartSertifikalari.get(takmaAd).getSubjectX500Principal()));
			onizleme.setVisible(true);
			if (onizleme.getChoice() != 1) {
				throw new Exception("Imzalama islemi iptal edildi");
			}
			byte[] imza = cadesImzala(depo, takmaAd, data);
			// The millisecond timestamp keeps each signing in its own file; Files.write creates
			// the file or truncates one with the same name, and a missing directory throws, which
			// ends up in hataMesaji.
			Files.write(Paths.get(dizin, "imzaliVeri_" + System.currentTimeMillis() + ".imz"), imza);
			sonuc.setData(Base64.getEncoder().encodeToString(imza));
			sonuc.setHataMesaji("");
		} catch (Exception e) {
			sonuc.setHataMesaji(mesaj(e));
		}
		return sonuc;
	}

	/** ServerEndpoint.getDllName() modulu; yuklenemezse hata firlatir. */
	private static PKCS11 modul() throws Exception {
		// The module path comes from ServerEndpoint, not from a parameter, so it follows whatever
		// the last module selection stored.
		return PKCS11.getInstance(ServerEndpoint.getDllName(), "C_GetFunctionList", null, false);
	}

	/** Ayni modul ve slot icin ayni SunPKCS11 saglayicisi kullanilir. */
	private static synchronized Provider saglayici(String dllName, String indeks) throws Exception {
		if (dllName == null || indeks == null) {
			throw new Exception("Lutfen once kart tipini ve indeksi seciniz");
		}
		// Example: module lib.so with index " 0" or "0" both give the key "lib.so\n0", so
		// surrounding blanks do not force a new provider.
		String anahtar = dllName + "\n" + indeks.trim();
		if (!anahtar.equals(saglayiciAnahtari)) {
			try {
				// A configuration argument that starts with "--" is read by SunPKCS11 as inline
				// text rather than a file name, so the newlines here separate the config lines.
				saglayici = Security.getProvider("SunPKCS11")
						.configure("--name=HeisKart\nlibrary=" + dllName + "\nslotListIndex=" + indeks.trim());
			} catch (RuntimeException e) {
				throw new Exception("Secilen indekste kullanilabilir akilli kart yok: " + mesaj(e), e);
			}
			saglayiciAnahtari = anahtar;
		}
		return saglayici;
	}

	/**
	 * Karta pin ile giris yapip anahtar deposunu okur. SunPKCS11 onceki girisi hatirladigi icin once cikis
	 * yapilir; yoksa dogru PIN'den sonra yanlis PIN de gecerdi.
	 */
	private static KeyStore anahtarDeposu(Provider kart, String pin) throws Exception {
		// Checked before logout so a blank PIN leaves the current card session untouched. Loading
		// uses the untrimmed PIN.
		if (pin == null || pin.trim().equals("")) {
			throw new Exception("L\u00fctfen ak\u0131ll\u0131 kart\u0131n\u0131z\u0131n \u015fifresini giriniz");
		}
		((AuthProvider) kart).logout();
		KeyStore depo = KeyStore.getInstance("PKCS11", kart);
		try {
			depo.load(null, pin.toCharArray());
		} catch (IOException e) {
			// The original exception is kept as the cause, so mesaj appends its text to this
			// message.
			throw new Exception("PIN hatali ya da kart okunamadi", e);
		}
		return depo;
	}

	/** Sertifika Okunuyor diyalogu acikken anahtar deposunu baska bir thread'de okur. */
	private static KeyStore bekleyerekOku(Provider kart, String pin) throws Exception {
		WaitDialog bekle = new WaitDialog(null, true);
		// Carries either the loaded KeyStore or the Throwable from the worker thread back to the
		// caller after the modal dialog returns.
		AtomicReference<Object> sonuc = new AtomicReference<>();
		// Okuma diyalog acildiktan sonra baslar; boylece kapatma hicbir zaman acilmadan once gelmez.
		bekle.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				new Thread(() -> {
					try {
						sonuc.set(anahtarDeposu(kart, pin));
					} catch (Throwable t) {
						sonuc.set(t);
					} finally {
						// Dispose is queued on the event thread in finally, so the dialog closes
						// on success and on failure alike, and setVisible below returns.
						SwingUtilities.invokeLater(bekle::dispose);
					}
				}).start();
			}
		});
		bekle.setVisible(true);
		if (sonuc.get() instanceof KeyStore) {
			return (KeyStore) sonuc.get();
		}
		// Exceptions are rethrown as they are, and other Throwables such as Errors are wrapped so
		// the method's throws clause holds.
		throw sonuc.get() instanceof Exception ? (Exception) sonuc.get() : new Exception((Throwable) sonuc.get());
	}

	/** Anahtari olan her sertifika, takma adiyla. */
	private static Map<String, X509Certificate> sertifikalar(KeyStore depo) throws Exception {
		// LinkedHashMap keeps the key store's alias order, which sets the order of the JSON list
		// and of the selector rows.
		Map<String, X509Certificate> sertifikalar = new LinkedHashMap<>();
		for (String takmaAd : Collections.list(depo.aliases())) {
			// Only entries that hold a private key are kept, so trust-only certificates never show
			// up as signing choices.
			if (depo.isKeyEntry(takmaAd)) {
				sertifikalar.put(takmaAd, (X509Certificate) depo.getCertificate(takmaAd));
			}
		}
		return sertifikalar;
	}

	/** CAdES-BES: SHA-256, imza zamani ve signing-certificate-v2 nitelikleri, veri imzanin icinde. */
	private static byte[] cadesImzala(KeyStore depo, String takmaAd, String data) throws Exception {
		X509Certificate sertifika = (X509Certificate) depo.getCertificate(takmaAd);
		ASN1EncodableVector nitelikler = new ASN1EncodableVector();
		// The signing time is the local clock at the moment of signing.
		nitelikler.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
		nitelikler.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(
				new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(sertifika.getEncoded()))))));
		CMSSignedDataGenerator uretici = new CMSSignedDataGenerator();
		// The default signed-attribute generator adds content type and message digest next to the
		// two attributes given here.
		uretici.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(nitelikler)))
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(depo.getProvider())
						.build((PrivateKey) depo.getKey(takmaAd, null)), sertifika));
		// The whole chain from the card is embedded so a verifier can find the signer certificate
		// in the CMS.
		uretici.addCertificates(new JcaCertStore(Arrays.asList(depo.getCertificateChain(takmaAd))));
		// Passing true encapsulates the UTF-8 bytes of data inside the signature rather than
		// producing a detached one.
		return uretici.generate(new CMSProcessableByteArray(data.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
	}

	/**
	 * Returns the first CN value, or the whole RFC 2253 name when there is none; for example
	 * "CN=Test,O=Org" gives "Test" and "O=Org" gives "O=Org".
	 */
	private static String cn(X500Principal ad) {
		RDN[] cn = X500Name.getInstance(ad.getEncoded()).getRDNs(BCStyle.CN);
		return cn.length == 0 ? ad.getName() : IETFUtils.valueToString(cn[0].getFirst().getValue());
	}

	/**
	 * A new SimpleDateFormat per call, since that class is not thread-safe and this code runs on
	 * request and worker threads; precision is minutes.
	 */
	private static String tarih(Date tarih) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(tarih);
	}

	/** Hata mesaji; mesaji olmayan hatalarda sinif adi, sarili hatalarda sebebi de eklenir. */
	private static String mesaj(Throwable e) {
		String mesaj = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
		// Causes are added recursively; for example an outer message "A" wrapping an IOException
		// with no message gives "A (IOException)". The self-cause check stops a one-step loop.
		return e.getCause() == null || e.getCause() == e ? mesaj : mesaj + " (" + mesaj(e.getCause()) + ")";
	}
}
