/*
 * Stand-in: SAP web servisinin (ZFIORI_WS001, ZFIORI_FG001_002) yerine gecer; 127.0.0.1 uzerinde kucuk bir
 * HTTP sunucusu. Gelen SOAP zarfinin alanlarini okur, her kaydi tutar ve yazdirir, aldiklarindan bir SOAP
 * cevabi kurar. Oturum acma (Authorization) kontrol edilmez.
 * Kullanim: java -cp "target/classes:target/lib/*" stubs.SapSunucusu [port] [yol]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SapSunucusu {

	public static final String YOL = "/sap/bc/srt/rfc/sap/zfiori_ws001/001/zfiori_ws001/zfiori_ws001";

	static final String[] ALANLAR = { "ADSOY", "CARID", "CONTENT", "DAVALI", "DOCID", "IMZA_TARIH", "TCNO", "UNAME" };

	/** Alinan kayitlar, gelis sirasiyla. */
	public static final List<Map<String, String>> KAYITLAR = Collections.synchronizedList(new ArrayList<>());

	public static HttpServer baslat(int port, String yol) throws Exception {
		HttpServer sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		sunucu.createContext(yol, istek -> SertifikaMakamiSunucusu.cevapla(istek, "text/xml;charset=UTF-8", () -> {
			Document zarf = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(istek.getRequestBody().readAllBytes()));
			Map<String, String> kayit = new LinkedHashMap<>();
			StringBuilder cevap = new StringBuilder();
			for (String alan : ALANLAR) {
				Node dugum = zarf.getElementsByTagName(alan).item(0);
				kayit.put(alan, dugum == null ? null : dugum.getTextContent());
				if (!"CONTENT".equals(alan)) {
					cevap.append(alan).append('=').append(kayit.get(alan)).append(' ');
				}
			}
			KAYITLAR.add(kayit);
			System.out.println("SAP stand-in'i kayit aldi: " + cevap);
			String metin = cevap.toString().trim().replace("&", "&amp;").replace("<", "&lt;");
			return ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
					+ "xmlns:urn=\"urn:sap-com:document:sap:rfc:functions\"><soapenv:Header/><soapenv:Body>"
					+ "<urn:ZFIORI_FG001_002Response><RETURN>Kayit alindi: " + metin + "</RETURN>"
					+ "</urn:ZFIORI_FG001_002Response></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		}));
		sunucu.start();
		System.out.println("SAP stand-in'i: http://127.0.0.1:" + port + yol);
		return sunucu;
	}

	public static void main(String[] args) throws Exception {
		baslat(args.length > 0 ? Integer.parseInt(args[0]) : 18090, args.length > 1 ? args[1] : YOL);
	}
}
