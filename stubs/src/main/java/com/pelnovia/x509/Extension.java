/*
 * Stand-in: ureticinin e-imza kutuphanesindeki sertifika uzantisi sinifinin yerine gecer; BouncyCastle
 * uzantisini tasir.
 */
package com.pelnovia.x509;

public class Extension {

	private final org.bouncycastle.asn1.x509.Extension uzanti;

	public Extension(org.bouncycastle.asn1.x509.Extension uzanti) {
		this.uzanti = uzanti;
	}
}
