/*
 * Verifies signed files and posts the signer details of each one that passes to a remote SOAP
 * endpoint. getVerifySign walks the list, takes a user name and a davali value out of each file
 * name, and calls setVerifySign. setVerifySign checks the signature, then OCSP, then CRL, and
 * stores "OK" or an error text in the result's sonuc. Only results holding "OK" go to
 * sendSAPContent. The static certs array is filled once when the class loads and is shared by
 * every verification.
 */
package com.torritro.imza.dogrula;

import com.torritro.imza.bean.ImzaListe;
import com.torritro.imza.bean.ImzaciBilgileri;
import com.torritro.imza.bean.StaticsData;
import com.pelnovia.api.DogrulamaLog;
import com.pelnovia.api.SertifikaIcerikKontrolleri;
import com.pelnovia.api.cades.ImzaIslemNesnesi;
import com.pelnovia.smyy.utils.Base64;
import com.pelnovia.smyy.utils.OCSPFabrikasi;
import com.pelnovia.x509.Certificate;
import com.pelnovia.x509.Extension;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

/*
 * Reads signed files, checks the signature and its certificate, and sends the results
 * to a remote SOAP service.
 */
public class VerifySign {
	
	// Guvenilir sertifika makami sertifikalari (base64), StaticsData.SHS_SERTIFIKALARI dosyasindan okunur
	static String[] certs = sertifikalariOku();

	/**
	 * Each non-blank line of the file is one base64 certificate. On IOException an empty array is
	 * returned, so the class still loads and verification then runs with no trusted certificates
	 * loaded.
	 */
	private static String[] sertifikalariOku() {
		try {
			return Files.readAllLines(Paths.get(StaticsData.SHS_SERTIFIKALARI)).stream()
					.filter(satir -> !satir.trim().isEmpty()).toArray(String[]::new);
		} catch (IOException e) {
			System.out.println("Guvenilir sertifikalar okunamadi : " + e);
			return new String[0];
		}
	}
	
	/**
	 * Returns "OK" only when every item verified and its post returned an empty string. Otherwise
	 * it returns the message of the last failing item, because each failure overwrites sonuc. An
	 * empty list returns "Dosya bulunamadi !" without any verification.
	 */
	public static String getVerifySign(List<ImzaListe> imzaliste) {
		String sonuc = "";
		if (imzaliste.size() < 1)
			return "Dosya bulunamadi !";
		for(int i=0;i<imzaliste.size();i++)
		{
			ImzaListe item = imzaliste.get(i);
		System.out.println("Step "+ i +"-1: CarID: " +item.getCarid());
		System.out.println("Docid : " +item.getDocid());
		System.out.println("Content : " +item.getContent());
		
		String path= item.getPath();
		String davali = "";
		// Dosya adinda '!' isaretleri arasindaki kisim kullanici adi, '-' sonrasindaki kisim davali bilgisidir
		
		String[] ul = path.split("!");
		// Both splits act on the original name, since path is reassigned only afterwards. Example:
		// "a!USER!b-c" gives uname "USER" and davali "c". A "--" yields an empty token, so "x--y"
		// gives davali "".
		String[] da = path.split("-");
		if( ul.length > 1)
			path = ul[1];
		if( da.length > 1)
			davali = da[1];
		// Verification uses the untrimmed file name from the item, not the user name taken from
		// it.
		ImzaciBilgileri imzaBilgi = setVerifySign(item.getPath());
		imzaBilgi.setCarid(item.getCarid());
		imzaBilgi.setDocid(item.getDocid());
		imzaBilgi.setDavali(davali);
		imzaBilgi.setUname(path);
		// Dogrulanamayan dosya gonderilmez; hatasi (ya da gonderim hatasi) OK yerine doner
		if (!"OK".equals(imzaBilgi.getSonuc())) {
			sonuc = imzaBilgi.getSonuc();
			continue;
		}
		System.out.println("Step "+ i +"-1: sendSAPContent");
		System.out.println("Step "+ i+"-setUname: "+path);
		String gonderim = sendSAPContent(imzaBilgi);
		// An empty string from sendSAPContent means the response was read, so sonuc keeps any
		// earlier message.
		if (!gonderim.isEmpty())
			sonuc = gonderim;
		}
		return sonuc.isEmpty() ? "OK" : sonuc;
	}
	
	
/**
 * Only an IOException while reading the response gives a non-empty result. Exceptions in the
 * earlier steps are only printed.
 */
public static String sendSAPContent(ImzaciBilgileri imzaBilgi) {
	String sonuc = "";
	String url = StaticsData.APRON_LINK;
	URL obj = null;
	try {
		obj = new URL(url);
	} catch (MalformedURLException e) {
		e.printStackTrace();
	}
	HttpURLConnection con = null;
	try {
		con = (HttpURLConnection) obj.openConnection();
	} catch (IOException e1) {
		e1.printStackTrace();
	}


	try {
		
		// The SOAPAction header names the remote function. The Authorization value is sent exactly
		// as stored in StaticsData.
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
		con.setRequestProperty("Authorization", StaticsData.ODATA_AUTH);
		con.setRequestProperty("SOAPAction", "urn:sap-com:document:sap:rfc:functions:ZFIORI_WS001:ZFIORI_FG001_002Request");
		con.setRequestProperty("charset", "UTF-8");
		con.setDoOutput(true);
		con.setDoInput(true);

	} catch (ProtocolException e) {
		e.printStackTrace();
	}
	char davali = ' ';
	if(imzaBilgi.getDavali()!= "")
		davali = 'X';
	// Every value passes through xmlKacis, so a null field is sent as the text "null".
	String postParameters =
		"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:rfc:functions\">\r\n"+
	"   <soapenv:Header/>\r\n" + 
	"   <soapenv:Body>\r\n" + 
	"      <urn:ZFIORI_FG001_002>\r\n" + 
	"         <ADSOY>"+xmlKacis(imzaBilgi.getSertifikaSahibi())+"</ADSOY>\r\n" + 
	"         <CARID>"+xmlKacis(imzaBilgi.getCarid())+"</CARID>\r\n" + 
	"         <CONTENT>"+xmlKacis(imzaBilgi.getContent())+"</CONTENT>\r\n" + 
	"         <DAVALI>"+xmlKacis(imzaBilgi.getDavali())+"</DAVALI>\r\n" + 
	"         <DOCID>"+xmlKacis(imzaBilgi.getDocid())+"</DOCID>\r\n" + 
	"         <IMZA_TARIH>"+xmlKacis(imzaBilgi.getOlusturmaZamani())+"</IMZA_TARIH>\r\n" + 
	"         <TCNO>"+xmlKacis(imzaBilgi.getTckn())+"</TCNO>\r\n" + 
	"         <UNAME>"+xmlKacis(imzaBilgi.getUname())+"</UNAME>\r\n" + 
	"      </urn:ZFIORI_FG001_002>\r\n" + 
	"   </soapenv:Body>\r\n" + 
	"</soapenv:Envelope>";
		
	try {
		// The body is written as UTF-8 bytes to match the charset in the Content-Type header.
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.write(postParameters.getBytes("UTF-8"));
		wr.flush();
		wr.close();
	} catch (IOException e) {
		System.out.println("Step 0 : IOException post request"+e.getMessage());
		e.printStackTrace();
	}
		
	StringBuffer response = null;
	try {
		// getResponseCode completes the request. getInputStream throws IOException for error
		// status codes, which lands in the catch below.
		int responseCode = con.getResponseCode();
		System.out.println("Response Code : " + responseCode);
		  
		BufferedReader in = new BufferedReader(
		        new InputStreamReader(con.getInputStream()));
		String inputLine;
		response = new StringBuffer();

		// Lines are joined without separators, since readLine drops the line ends.
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();
		
	} catch (IOException e) {
		System.out.println("Step 0 : IOException response"+e.getMessage());
		e.printStackTrace();
		sonuc = "SAP kaydi gonderilemedi ! \n" + e.toString();
	}
	
	
		// response stays null when reading failed, and println then prints "null".
		System.out.println(response);
		return sonuc;
	}

	// SOAP govdesine eklenen degerlerdeki XML ozel karakterleri kacirilir
	private static String xmlKacis(Object deger) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again. Example: "A&B<C>" becomes "A&amp;B&lt;C&gt;".
		return String.valueOf(deger).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}




/**
 * DogrulamaLog.aktif turns on the library log that the finally block prints. Checks run in this
 * order: signature, OCSP, CRL. The first failure returns at once with only sonuc set.
 */
public static ImzaciBilgileri setVerifySign(String path) {
	DogrulamaLog.aktif = true;

	ImzaciBilgileri bilgiler = new ImzaciBilgileri();
	String sonuc = "";
	try
	{
		ImzaIslemNesnesi in = new ImzaIslemNesnesi();
		// The prefix is joined by plain concatenation, so TEMP_FILE must end with its own
		// separator.
		path = StaticsData.TEMP_FILE+path;
	   FileInputStream fis = new FileInputStream(path);
	   // The whole file goes into imzaBytes, which every later library call takes.
	   byte[] imzaBytes = new byte[fis.available()];
	   fis.read(imzaBytes);
	   fis.close();
	   
	   FileInputStream fis2 = new FileInputStream(path);
	   byte[] buffer = new byte[10];
	   StringBuilder  sb= new StringBuilder();
	   while (fis2.read(buffer) != -1) {
	       sb.append(new String(buffer));
	       buffer = new byte[10];
	   }
	   fis2.close();
	
	   // All trusted certificates must be loaded into the same ImzaIslemNesnesi before imzaDogrula
	   // runs.
	   for(int i = 0; i<certs.length;i++)
	   in.shsSertifikasiYukle(new Base64().decode(certs[i]));
	   
	 	   
	   int dsonuc = in.imzaDogrula(imzaBytes);
	   // Any result other than 20 stops here, and the code is put into the message.
	   if (dsonuc != 20)
	   {
		   System.out.println("Imza dogrulanamad\u0131. Hata kodu = " + dsonuc);
			sonuc = "Imza dogrulanamad\u0131. Hata kodu = " + dsonuc;
			bilgiler.setSonuc(sonuc);
			return  bilgiler;
	 
	   }
	   else
	   {
		   System.out.println("Imza dogrulandi.Detaylar ;");
		   bilgiler.setSertifikaSahibi(in.imzadanSertifikaSahibiIsimAl(imzaBytes));
		   bilgiler.setTckn(in.imzadanSertifikaSahibiTanimlayiciNoAl(imzaBytes));
		   bilgiler.setKurum(in.imzadanSertifikaSahibiKurumAl(imzaBytes));
		   bilgiler.setOlusturmaZamani(in.imzadanOlusturmaZamaniniAl(imzaBytes));
		   bilgiler.setPath(path);
			// CONTENT carries the whole signed file as base64, not only the extracted details.
			String encoded = DatatypeConverter.printBase64Binary(imzaBytes);
			System.out.println(encoded);
			bilgiler.setContent(encoded);
		   System.out.println("Sertifika sahibi : " + in.imzadanSertifikaSahibiIsimAl(imzaBytes));
		   System.out.println("Sertifika sahibi TCKN : " + in.imzadanSertifikaSahibiTanimlayiciNoAl(imzaBytes));
		   System.out.println("Sertifika sahibi kurum : " + in.imzadanSertifikaSahibiKurumAl(imzaBytes));
		   System.out.println("Sertifika sahibi sehir : " + in.imzadanSertifikaSahibiSehirAl(imzaBytes));
		   System.out.println("Sertifika sahibi ulke : " + in.imzadanSertifikaSahibiUlkeKoduAl(imzaBytes));
		   System.out.println();
		   System.out.println("Olusturma zamani : " + in.imzadanOlusturmaZamaniniAl(imzaBytes));
		   
		   byte[] certBytes = in.imzadanSertifikaAl(imzaBytes);
		   // Imzadan alinan sertifika byte dizisi Certificate nesnesine cevrilir
		   Certificate cert = new Certificate();
		   cert.decode(certBytes);
			// The extension lookup only prints a line and does not change the outcome.
			Extension ocspNoCheckExtVal = cert.gettbsCertificate().getextensions().getExtensionByOID("1.3.6.1.5.5.7.48.1.5");
			if(ocspNoCheckExtVal!=null)
				System.out.println("ocspNoCheckExtVal not null");	
		   SertifikaIcerikKontrolleri sikont = new SertifikaIcerikKontrolleri();
		   int res = sikont.niteliklilikKontroluYap(certBytes);
		   // The qualification result is only printed. A value other than 300 does not stop the
		   // flow.
		   if(res!=300){
			   System.out.println("Nitelikli degil. Sonuc : " + res);
		   }
		   else{
			   System.out.println("Sertifika nitelikli. Sonuc : " + res);
		   }
		   
		   
		   dsonuc = in.imzadanSertifikaOCSPSorgusuYap(imzaBytes);
	   		   
		   // A result other than 560 fails, and the last chain check result from OCSPFabrikasi is
		   // printed for diagnosis.
		   if (dsonuc != 560)
		   {
			   	System.out.println("OCSP sonucu imza gecersiz, hata kodu = " + dsonuc);
				System.out.println(OCSPFabrikasi.sonZincirKontrolSonucuAl().dogrulamaSonucuAl());
				sonuc = "OCSP sonucu imza gecersiz, hata kodu = " + dsonuc;
				bilgiler.setSonuc(sonuc);
				return  bilgiler;
		   }
		   else
		   {
			   System.out.println("OCSP kontrolu basarili. Sonuc : " + dsonuc);
		   }
		   
		   dsonuc = in.imzadanSertifikaCRLKontroluYap(imzaBytes);
			   // The CRL check needs 266. It is reached only after the OCSP check has passed.
			   if (dsonuc != 266)
			   {
				   	System.out.println("CRL kontrol\u00fc sonucu imza gecersiz, hata kodu = " + dsonuc);
					sonuc = "CRL kontrol\u00fc sonucu imza gecersiz, hata kodu = " + dsonuc;
					bilgiler.setSonuc(sonuc);
					return  bilgiler;
			   }
			   else
			   {
				   System.out.println("CRL kontrolu basarili. Sonuc : " + dsonuc);
		   }
		   
	   }
	}
   catch(Exception e)
	{
		// Any exception thrown in the try block, including a missing file, becomes a "Genel hata
		// !" message.
		sonuc = "Genel hata ! \n" + e.toString();	
		bilgiler.setSonuc(sonuc);
		return  bilgiler;
	}
   finally
   {
	   // Kutuphanenin dogrulama sirasinda topladigi loglar yazdirilir
	   if(DogrulamaLog.loguStringOlarakAl()!= null )
	 System.out.println("\nDogrulama Loglari ;\n"+DogrulamaLog.loguStringOlarakAl());
	   
   }
	
	// Reached only when the signature, OCSP and CRL checks have all passed.
	bilgiler.setSonuc("OK");
   return bilgiler;
	
}

/**
 * The item list is built but never passed to getVerifySign. Splitting the first name on "!" prints
 * "XMULK". Splitting the second name on "-" prints an empty line, because "--" makes an empty
 * token. The post sends bilgi with only its path and owner set.
 */
public static void main(String[] args) throws IOException {

	List<ImzaListe> imzaListe = new ArrayList<ImzaListe>();
	ImzaListe item = new ImzaListe();
	item.setCarid("1234");
	item.setDocid("4567");
	item.setPath("imzaliVeri_FN00000000000000000936SR0050568154761EE8AAD79A51DA78483E_1536737642317.imz");
	imzaListe.add(item);
	List<ImzaciBilgileri>  listImzaBilgi = new ArrayList<ImzaciBilgileri>();
	
	
	ImzaciBilgileri bilgi = new ImzaciBilgileri();
	bilgi.setPath("imzaliVeri_FN00000000000000000936SR0050568154761EE8AAD79A51DA78883E_1536737644400.imz");
	listImzaBilgi.add(bilgi);
	String path="imzaliVeri_FN00000000000000000917--SR!XMULK!0050568154761EE8AAD3DB4CFA1FC83E_1537887850902.imz";
	String[] ul = path.split("!");
	path = ul[1];
	System.out.println(path);
	path = "imzaliVeri_FN0000000917SR--!XIGA!0050568154761EE8B2A99BA4F9B50843_1538819343252.imz";
	String[] da = path.split("-");
	path = da[1];
	System.out.println(path);

	bilgi.setSertifikaSahibi("Deneme Kullan\u0131c\u0131");
	sendSAPContent(bilgi);

}

}
