/*
 * Stand-in: test sertifika makaminin OCSP ve CRL sunucularinin yerine gecer; 127.0.0.1 uzerinde kucuk bir
 * HTTP sunucusu. Cevaplar makamin anahtari ve iptal listesinden (her satirda bir seri numarasi, hex) hesaplanir.
 * Kullanim: java -cp "target/classes:target/lib/*" stubs.SertifikaMakamiSunucusu <kart klasoru> [port] [iptal dosyasi]
 * (kart klasoru: stubs/kart-hazirla.sh'in hazirladigi; shs.pem ve shs.key oradan okunur)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class SertifikaMakamiSunucusu {

	public static HttpServer baslat(Path kartKlasoru, int port, Path iptalDosyasi) throws Exception {
		X509CertificateHolder shs = (X509CertificateHolder) pem(kartKlasoru.resolve("shs.pem"));
		PrivateKey anahtar = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) pem(kartKlasoru.resolve("shs.key")));
		HttpServer sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		sunucu.createContext("/ocsp", istek -> cevapla(istek, "application/ocsp-response", () -> {
			OCSPReq sorgu = new OCSPReq(istek.getRequestBody().readAllBytes());
			Set<BigInteger> iptaller = iptaller(iptalDosyasi);
			BasicOCSPRespBuilder cevap = new BasicOCSPRespBuilder(new RespID(shs.getSubject()));
			for (Req r : sorgu.getRequestList()) {
				// In this stub the revocation time is the moment of each request, unlike a real
				// CA's OCSP answer, which gives the fixed time the certificate was revoked.
				CertificateStatus durum = !r.getCertID().matchesIssuer(shs, new JcaDigestCalculatorProviderBuilder().build())
						? new UnknownStatus()
						: iptaller.contains(r.getCertID().getSerialNumber()) ? new RevokedStatus(new Date(), CRLReason.keyCompromise)
						: CertificateStatus.GOOD;
				cevap.addResponse(r.getCertID(), durum);
			}
			return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
					cevap.build(imzalayici(anahtar), new X509CertificateHolder[] { shs }, new Date())).getEncoded();
		}));
		sunucu.createContext("/crl", istek -> cevapla(istek, "application/pkix-crl", () -> {
			Date simdi = new Date();
			X509v2CRLBuilder crl = new X509v2CRLBuilder(shs.getSubject(), simdi);
			crl.setNextUpdate(new Date(simdi.getTime() + 3600_000L));
			for (BigInteger seriNo : iptaller(iptalDosyasi)) {
				// Each entry is dated at the time the CRL is built, whereas a real CA's CRL keeps
				// each serial's own revocation date.
				crl.addCRLEntry(seriNo, simdi, CRLReason.keyCompromise);
			}
			return crl.build(imzalayici(anahtar)).getEncoded();
		}));
		sunucu.start();
		System.out.println("OCSP/CRL stand-in'i: http://127.0.0.1:" + port + "/ocsp ve /crl, iptal listesi " + iptalDosyasi);
		return sunucu;
	}

	interface Uretici {
		byte[] uret() throws Exception;
	}

	static void cevapla(HttpExchange istek, String tur, Uretici uretici) throws IOException {
		try {
			byte[] govde = uretici.uret();
			istek.getResponseHeaders().set("Content-Type", tur);
			istek.sendResponseHeaders(200, govde.length);
			istek.getResponseBody().write(govde);
		} catch (Exception e) {
			e.printStackTrace();
			istek.sendResponseHeaders(500, -1);
		}
		istek.close();
	}

	private static Object pem(Path dosya) throws IOException {
		try (PEMParser okuyucu = new PEMParser(new FileReader(dosya.toFile()))) {
			return okuyucu.readObject();
		}
	}

	private static ContentSigner imzalayici(PrivateKey anahtar) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(anahtar);
	}

	private static Set<BigInteger> iptaller(Path dosya) throws IOException {
		Set<BigInteger> seriNolar = new HashSet<>();
		if (Files.exists(dosya)) {
			for (String satir : Files.readAllLines(dosya)) {
				if (!satir.trim().isEmpty()) {
					seriNolar.add(new BigInteger(satir.trim(), 16));
				}
			}
		}
		return seriNolar;
	}

	public static void main(String[] args) throws Exception {
		Path klasor = Paths.get(args[0]);
		baslat(klasor, args.length > 1 ? Integer.parseInt(args[1]) : 18089,
				args.length > 2 ? Paths.get(args[2]) : klasor.resolve("iptal.txt"));
	}
}
