/*
 * Names the operation-type codes the application uses. Each code is a distinct decimal string from
 * "1" to "13", so a code must be compared as whole text.
 */
package com.pelnovia.heis.utils;

public class HeisConstants {

	public static final String ISLEM_TIPI_UYGULAMA_HAZIR = "1";
	public static final String ISLEM_TIPI_CADES_IMZALA = "2";
	public static final String ISLEM_TIPI_CADES_DOGRULA = "3";
	public static final String ISLEM_TIPI_PADES_IMZALA = "4";
	public static final String ISLEM_TIPI_PADES_DOGRULA = "5";
	public static final String ISLEM_TIPI_CIHAZ_LISTELE = "6";
	public static final String ISLEM_TIPI_PIN_AL = "7";
	public static final String ISLEM_TIPI_SERTIFIKA_LISTELE = "8";
	public static final String ISLEM_TIPI_DLL_ISIM_AL = "9";
	/**
	 * From here the codes have two digits, so a prefix or single-character check would confuse "1"
	 * with "10" through "13".
	 */
	public static final String ISLEM_TIPI_INDEKS_BELIRLE = "10";
	public static final String ISLEM_TIPI_UYGULAMA_CIKIS = "11";
	public static final String ISLEM_TIPI_CADES_IMZALA_UI = "12";
	public static final String ISLEM_TIPI_IMZA_KAYDEDILECEK_DIZIN = "13";

}
