/*
 * Stand-in: ureticinin e-imza kutuphanesindeki dogrulama logunun yerine gecer; aktif iken
 * kontrollerin yazdiklarini biriktirir.
 */
package com.pelnovia.api;

public class DogrulamaLog {

	public static boolean aktif;

	private static final StringBuffer log = new StringBuffer();

	public static void logla(String satir) {
		if (aktif) {
			log.append(satir).append('\n');
		}
	}

	/** Yeni bir dogrulamanin logu bos baslar. */
	public static void temizle() {
		log.setLength(0);
	}

	/** Henuz bir sey loglanmadiysa null. */
	public static String loguStringOlarakAl() {
		return log.length() == 0 ? null : log.toString();
	}
}
