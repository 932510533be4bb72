/*
 * Tests the card operations 9, 10, 7, 8 and 2 over the WebSocket client against the shared
 * in-process server and prepared card. Each test first runs kartiAc to restore module, index and
 * PIN, because earlier tests change that shared server state. Signatures are checked by parsing
 * the returned CMS and verifying it with the embedded signer certificate.
 */
package com.pelnovia.heis.imzalamaislemleri;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.heis.server.ServerEndpoint;

import heis.TestOrtami;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

public class ImzalamaIslemleriTest {

	@Test
	void kartTipiModulYuklenirYuklenemeyeninHatasiDoner() throws Exception {
		TestOrtami.Istemci i = TestOrtami.heis();
		// A module path that does not exist fails, and the message must include that path.
		JsonObject hata = i.gonder("9", "/yok/libkart.so", "");
		assertEquals("", hata.getString("data"));
		assertTrue(hata.getString("hataMesaji").contains("/yok/libkart.so"), hata.getString("hataMesaji"));
		assertEquals("Kart Tipi Secimi Basarili", i.gonder("9", TestOrtami.MODUL, "").getString("data"));
	}

	@Test
	void indeksKartliSlotuSecerBosSlotVeBosIndeksHataVerir() throws Exception {
		TestOrtami.Istemci i = TestOrtami.kartiAc();
		// Slots 1 and 7 have no usable token in the test setup, so both must report an error.
		assertNotEquals("", i.gonder("10", "1", "").getString("hataMesaji"));
		assertNotEquals("", i.gonder("10", "7", "").getString("hataMesaji"));
		assertEquals("indeks bos olamaz..", i.gonder("10", "", "").getString("hataMesaji"));
		assertEquals("Indeks Secimi Basarili", i.gonder("10", "0", "").getString("data"));
	}

	@Test
	void pinKarttaDenetlenirDogrudanSonraYanlisDaReddedilir() throws Exception {
		TestOrtami.Istemci i = TestOrtami.kartiAc();
		// A wrong PIN right after a correct one must still be rejected, which relies on the logout
		// before each login.
		assertNotEquals("", i.gonder("7", TestOrtami.PIN, "").getString("data"));
		JsonObject yanlis = i.gonder("7", "000000", "");
		assertTrue(yanlis.getString("hataMesaji").contains("PIN"), yanlis.getString("hataMesaji"));
		assertEquals("", yanlis.getString("data"));
		// An empty PIN gets this message in the reply.
		assertEquals("Lutfen pin degeri giriniz", i.gonder("7", "", "").getString("hataMesaji"));
		// The correct PIN must work again after the failures.
		assertEquals("", i.gonder("7", TestOrtami.PIN, "").getString("hataMesaji"));
	}

	@Test
	void sertifikaListesiVeKartAdiDoner() throws Exception {
		JsonObject cevap = TestOrtami.kartiAc().gonder("8", "", "");
		// The token label comes back trimmed of its padding.
		assertEquals("HEIS TEST KARTI", cevap.getString("akilliKartIsim"));
		Set<String> sahipler = new HashSet<>();
		for (JsonValue s : sertifikalar(cevap)) {
			sahipler.add(s.asJsonObject().getString("subjectCN"));
			assertEquals("Deneme Test SHS", s.asJsonObject().getString("issuerCN"));
		}
		assertEquals(Set.of("Ahmet Y\u0131lmaz", "Ay\u015fe Demir"), sahipler);
	}

	@Test
	void herSertifikaylaCadesImzaAtilirPinsizReddedilir() throws Exception {
		TestOrtami.Istemci i = TestOrtami.kartiAc();
		// Signs once with each certificate listed by operation 8.
		for (JsonValue s : sertifikalar(i.gonder("8", "", ""))) {
			String id = s.asJsonObject().getString("sertifikaId");
			String veri = "imzalanacak veri \u015f\u0131\u011f " + id;
			JsonObject cevap = i.gonder("2", veri, id);
			assertEquals("", cevap.getString("hataMesaji"));
			CMSSignedData imza = new CMSSignedData(Base64.getDecoder().decode(cevap.getString("data")));
			SignerInformation imzaci = imza.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder sertifika = (X509CertificateHolder) imza.getCertificates().getMatches(imzaci.getSID()).iterator().next();
			// The embedded signer certificate must be the one whose hex serial was requested.
			assertEquals(id, sertifika.getSerialNumber().toString(16));
			assertTrue(imzaci.verify(new JcaSimpleSignerInfoVerifierBuilder().build(sertifika)));
			// The encapsulated content must equal the UTF-8 bytes of the sent text.
			assertArrayEquals(veri.getBytes(StandardCharsets.UTF_8), (byte[]) imza.getSignedContent().getContent());
		}
		// A serial that is not on the card gives empty data and an error.
		JsonObject bilinmeyen = i.gonder("2", "veri", "abcdef");
		assertEquals("", bilinmeyen.getString("data"));
		assertNotEquals("", bilinmeyen.getString("hataMesaji"));
		// With the stored PIN cleared, operation 2 must fail with the blank-PIN message.
		ServerEndpoint.setPin(null);
		assertEquals("L\u00fctfen ak\u0131ll\u0131 kart\u0131n\u0131z\u0131n \u015fifresini giriniz", i.gonder("2", "veri", "").getString("hataMesaji"));
	}

	/**
	 * The data field of operation 8 is itself a JSON array in string form.
	 */
	static JsonArray sertifikalar(JsonObject cevap) {
		return Json.createReader(new java.io.StringReader(cevap.getString("data"))).readArray();
	}
}
