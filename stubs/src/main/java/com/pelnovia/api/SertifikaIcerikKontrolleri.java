/*
 * Stand-in: ureticinin e-imza kutuphanesindeki sertifika icerik kontrollerinin yerine gecer; isi
 * BouncyCastle yapar.
 */
package com.pelnovia.api;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;

public class SertifikaIcerikKontrolleri {

	/** 300: nitelikli (QcCompliance beyani var); 301: nitelikli degil; 302: sertifika okunamadi. */
	public int niteliklilikKontroluYap(byte[] sertifika) {
		try {
			Extension beyanlar = new X509CertificateHolder(sertifika).getExtension(Extension.qCStatements);
			if (beyanlar != null) {
				for (Object beyan : ASN1Sequence.getInstance(beyanlar.getParsedValue())) {
					if (QCStatement.getInstance(beyan).getStatementId().equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)) {
						DogrulamaLog.logla("Nitelikli sertifika beyani bulundu");
						return 300;
					}
				}
			}
			DogrulamaLog.logla("Nitelikli sertifika beyani yok");
			return 301;
		} catch (Exception e) {
			DogrulamaLog.logla("Sertifika okunamadi: " + e);
			return 302;
		}
	}
}
