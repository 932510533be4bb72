/*
 * Stand-in: ureticinin e-imza kutuphanesindeki sertifika sinifinin yerine gecer (gercegi burada
 * edinilemez). Yalnizca cagrilan uyeler vardir; isi BouncyCastle yapar.
 */
package com.pelnovia.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;

public class Certificate {

	private X509CertificateHolder sertifika;

	public Certificate() {
	}

	public Certificate(String ad) {
	}

	public void decode(byte[] der) throws IOException {
		sertifika = new X509CertificateHolder(der);
	}

	/** Sertifika detay ekraninin (CV) okudugu alanlar icin. */
	public X509CertificateHolder getHolder() {
		return sertifika;
	}

	public TBSCertificate gettbsCertificate() {
		return new TBSCertificate();
	}

	public class TBSCertificate {
		public Extensions getextensions() {
			return new Extensions();
		}
	}

	public class Extensions {
		/** Sertifikada o OID'li uzanti yoksa null. */
		public Extension getExtensionByOID(String oid) {
			return sertifika.getExtension(new ASN1ObjectIdentifier(oid)) == null ? null : new Extension();
		}
	}
}
