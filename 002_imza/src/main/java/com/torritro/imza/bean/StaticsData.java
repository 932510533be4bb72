package com.torritro.imza.bean;

/**
 * Fields are static but not final, so reassignment affects every user.
 */
public class StaticsData {
	
	public static String TEMP_FILE = "C:\\IGAEIMZA\\TEMP\\";
    public static String APRON_LINK = "http://sap-host.example:8000/sap/bc/srt/rfc/sap/zfiori_ws001/001/zfiori_ws001/zfiori_ws001";
    public static String CSRF_TOKEN = "";
    public static String ODATA_AUTH = "Basic YOUR_BASE64_CREDENTIALS";
}
