/*
 * Stand-in: ureticinin e-imza kutuphanesindeki OCSPFabrikasi'nin yerine gecer; son OCSP kontrolunun
 * sonucunu tutar.
 */
package com.pelnovia.smyy.utils;

public class OCSPFabrikasi {

	private static volatile ZincirKontrolSonucu sonSonuc = new ZincirKontrolSonucu("OCSP kontrolu yapilmadi");

	public static ZincirKontrolSonucu sonZincirKontrolSonucuAl() {
		return sonSonuc;
	}

	public static void sonucKaydet(String sonuc) {
		sonSonuc = new ZincirKontrolSonucu(sonuc);
	}

	public static class ZincirKontrolSonucu {
		private final String sonuc;

		ZincirKontrolSonucu(String sonuc) {
			this.sonuc = sonuc;
		}

		public String dogrulamaSonucuAl() {
			return sonuc;
		}
	}
}
