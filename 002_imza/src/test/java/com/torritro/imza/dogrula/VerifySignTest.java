/*
 * Runs VerifySign against real signatures. Before all tests, the TestOrtami card signs one text
 * with each of its certificates and the results are saved as .imz files. StaticsData is then
 * pointed at those files and at a local SAP stub, and the OCSP/CRL and SAP stubs are started. This
 * state is shared between tests, so any test that changes the CA server, the revocation file,
 * VerifySign.certs or StaticsData.APRON_LINK restores it in a finally block.
 */
package com.torritro.imza.dogrula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torritro.imza.bean.ImzaListe;
import com.torritro.imza.bean.ImzaciBilgileri;
import com.torritro.imza.bean.StaticsData;

import heis.TestOrtami;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.SapSunucusu;
import stubs.SertifikaMakamiSunucusu;

/** Heis'in imzaladigi dosyalar, OCSP/CRL ve SAP stand-in'lerine karsi, bir cagiran gibi dogrulanir. */
class VerifySignTest {

	/**
	 * IPTAL is the revocation list that the CA stub rereads on each request, with one hex serial
	 * per line; it exists only while a test needs a revoked certificate.
	 */
	static final Path DIZIN = Paths.get("target/imzalar"), IPTAL = TestOrtami.KART.resolve("iptal.txt");
	/**
	 * For this file the last test expects UNAME USER1 and an empty DAVALI; for AYSE it expects
	 * USER2 and DAVALI2, as the names spell out.
	 */
	static final String AHMET = "imzaliVeri_FN0001!USER1!AB_1700000000001.imz";
	static final String AYSE = "imzaliVeri_FN0002-DAVALI2-X!USER2!CD_1700000000002.imz";
	static String ayseSeriNo;
	static HttpServer makam;

	@BeforeAll
	static void hazirla() throws Exception {
		TestOrtami.Istemci i = TestOrtami.kartiAc();
		Files.createDirectories(DIZIN);
		// A file left by an interrupted run would revoke Ayse's certificate and break the list
		// test.
		Files.deleteIfExists(IPTAL);
		for (JsonValue s : Json.createReader(new StringReader(i.gonder("8", "", "").getString("data"))).readArray()) {
			JsonObject sertifika = s.asJsonObject();
			boolean ahmet = sertifika.getString("subjectCN").startsWith("Ahmet");
			String imza = i.gonder("2", "dava belgesi", sertifika.getString("sertifikaId")).getString("data");
			// Every certificate whose CN does not start with Ahmet is saved as AYSE, so if there
			// are several such certificates the last one wins.
			Files.write(DIZIN.resolve(ahmet ? AHMET : AYSE), Base64.getDecoder().decode(imza));
			if (!ahmet) {
				// The revocation test writes this id into IPTAL, so it must be the certificate
				// serial in hex.
				ayseSeriNo = sertifika.getString("sertifikaId");
			}
		}
		// Tests pass VerifySign bare file names and expect content read from DIZIN, hence the
		// absolute path with a trailing slash.
		StaticsData.TEMP_FILE = DIZIN.toAbsolutePath() + "/";
		StaticsData.SHS_SERTIFIKALARI = TestOrtami.KART.resolve("certs.txt").toString();
		StaticsData.APRON_LINK = "http://127.0.0.1:18090" + SapSunucusu.YOL;
		makam = SertifikaMakamiSunucusu.baslat(TestOrtami.KART, 18089, IPTAL);
		SapSunucusu.baslat(18090, SapSunucusu.YOL);
	}

	@Test
	void imzaliDosyaDogrulanirImzaciOkunur() throws Exception {
		ImzaciBilgileri b = VerifySign.setVerifySign(AHMET);
		assertEquals("OK", b.getSonuc());
		assertEquals("Ahmet Y\u0131lmaz", b.getSertifikaSahibi());
		assertEquals("12345678901", b.getTckn());
		assertEquals("Deneme Kurum A.\u015e.", b.getKurum());
		assertNotNull(b.getOlusturmaZamani());
		assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(DIZIN.resolve(AHMET))), b.getContent());
	}

	@Test
	void bozukImzaVeBilinmeyenMakamReddedilir() throws Exception {
		byte[] imza = Files.readAllBytes(DIZIN.resolve(AHMET));
		// Flips the lowest bit of one byte, e.g. index 1000 of a 3000-byte file.
		imza[imza.length / 3] ^= 1;
		Files.write(DIZIN.resolve("bozuk.imz"), imza);
		assertTrue(VerifySign.setVerifySign("bozuk.imz").getSonuc().startsWith("Imza dogrulanamad\u0131. Hata kodu = "));
		String[] guvenilenler = VerifySign.certs;
		// The signature is intact here, so the rejection can only come from the issuer not being
		// trusted.
		VerifySign.certs = new String[0];
		try {
			assertTrue(VerifySign.setVerifySign(AHMET).getSonuc().startsWith("Imza dogrulanamad\u0131"));
		} finally {
			VerifySign.certs = guvenilenler;
		}
	}

	@Test
	void iptalEdilenSertifikaOcspIleReddedilir() throws Exception {
		// Ahmet still passing shows that only the listed serial is revoked.
		Files.write(IPTAL, List.of(ayseSeriNo));
		try {
			assertTrue(VerifySign.setVerifySign(AYSE).getSonuc().startsWith("OCSP sonucu imza gecersiz"));
			assertEquals("OK", VerifySign.setVerifySign(AHMET).getSonuc());
		} finally {
			Files.delete(IPTAL);
		}
	}

	@Test
	void makamSunucusuYoksaKontrolBasarisizOlurProgramDegil() throws Exception {
		makam.stop(0);
		try {
			assertTrue(VerifySign.setVerifySign(AHMET).getSonuc().startsWith("OCSP sonucu imza gecersiz"));
		} finally {
			// Restarted on the same port so that later tests can reach OCSP and CRL again.
			makam = SertifikaMakamiSunucusu.baslat(TestOrtami.KART, 18089, IPTAL);
		}
	}

	@Test
	void mainBirKayitGonderir() throws Exception {
		// Cleared so that get(0) is the record main sends.
		SapSunucusu.KAYITLAR.clear();
		PrintStream onceki = System.out;
		ByteArrayOutputStream cikti = new ByteArrayOutputStream();
		System.setOut(new PrintStream(cikti, true, "UTF-8"));
		try {
			VerifySign.main(new String[0]);
		} finally {
			System.setOut(onceki);
		}
		assertTrue(cikti.toString("UTF-8").contains("Response Code : 200"));
		assertEquals("Deneme Kullan\u0131c\u0131", SapSunucusu.KAYITLAR.get(0).get("ADSOY"));
	}

	@Test
	void listeDogrulanirDogrulananHerDosyaIcinKayitGiderHatalarDoner() throws Exception {
		SapSunucusu.KAYITLAR.clear();
		List<ImzaListe> liste = new ArrayList<>();
		// The third file does not exist, so the list reports an error while the other two each
		// still send a record. The ids come from the list size before each add: CAR0/DOC0,
		// CAR1/DOC1, CAR2/DOC2.
		for (String dosya : new String[] { AHMET, AYSE, "yok!USER3!_1.imz" }) {
			ImzaListe oge = new ImzaListe();
			oge.setCarid("CAR" + liste.size());
			oge.setDocid("DOC" + liste.size());
			oge.setPath(dosya);
			liste.add(oge);
		}
		assertTrue(VerifySign.getVerifySign(liste).startsWith("Genel hata"));
		assertEquals(2, SapSunucusu.KAYITLAR.size());
		Map<String, String> ahmet = SapSunucusu.KAYITLAR.get(0), ayse = SapSunucusu.KAYITLAR.get(1);
		assertEquals("Ahmet Y\u0131lmaz", ahmet.get("ADSOY"));
		assertEquals("12345678901", ahmet.get("TCNO"));
		assertEquals("USER1", ahmet.get("UNAME"));
		assertEquals("", ahmet.get("DAVALI"));
		assertEquals("CAR0", ahmet.get("CARID"));
		assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(DIZIN.resolve(AHMET))), ahmet.get("CONTENT"));
		assertEquals("Ay\u015fe Demir", ayse.get("ADSOY"));
		assertEquals("10987654321", ayse.get("TCNO"));
		assertEquals("USER2", ayse.get("UNAME"));
		assertEquals("DAVALI2", ayse.get("DAVALI"));
		assertEquals("DOC1", ayse.get("DOCID"));
		assertNotNull(ayse.get("IMZA_TARIH"));
		assertEquals("OK", VerifySign.getVerifySign(liste.subList(0, 2)));
		String sap = StaticsData.APRON_LINK;
		// Nothing listens on 18091, so sending fails.
		StaticsData.APRON_LINK = "http://127.0.0.1:18091" + SapSunucusu.YOL;
		try {
			assertTrue(VerifySign.getVerifySign(liste.subList(0, 1)).startsWith("SAP kaydi gonderilemedi"));
		} finally {
			StaticsData.APRON_LINK = sap;
		}
	}
}
