package com.torritro.imza.bean;

/**
 * Fields are static but not final, so reassignment affects every user.
 */
public class StaticsData {
	
	// -Dimza.tempFile, -Dimza.apronLink ve -Dimza.shsSertifikalari verilirse varsayilanlarin yerine gecer
	public static String TEMP_FILE = System.getProperty("imza.tempFile", "C:\\IGAEIMZA\\TEMP\\");
    public static String APRON_LINK = System.getProperty("imza.apronLink", "http://sap-host.example:8000/sap/bc/srt/rfc/sap/zfiori_ws001/001/zfiori_ws001/zfiori_ws001");
    // Guvenilir sertifika makami sertifikalari: base64, her satirda bir tane
    public static String SHS_SERTIFIKALARI = System.getProperty("imza.shsSertifikalari", "C:\\IGAEIMZA\\certs.txt");
    public static String CSRF_TOKEN = "";
    public static String ODATA_AUTH = "Basic YOUR_BASE64_CREDENTIALS";
}
