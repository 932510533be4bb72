/*
 * Starts Heis either in-process through TestOrtami.heis or as a separate JVM through heisSureci,
 * then talks to it over WebSocket. It checks falling back to the next port when the first is
 * taken, the readiness reply, rejection of a second user, that the token from the first block is
 * repeated in every reply, and that operation 11 makes the process exit.
 */
package heis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

class HeisTest {

	@Test
	void ilkBosPortAcilirHicbiriBosDegilseMesajVerilir() throws Exception {
		// Holding port 6201 forces the launched process onto the next port it is given.
		try (ServerSocket dolu = new ServerSocket(6201)) {
			Process heis = TestOrtami.heisSureci("6201", "6202");
			try {
				assertEquals("Ba\u015far\u0131l\u0131", new TestOrtami.Istemci(6202, "a").gonder("1", "", "").getString("data"));
			} finally {
				// destroyForcibly in finally keeps a stray process from holding the port for later
				// steps.
				heis.destroyForcibly();
			}
			// With its only port taken, the process must exit by itself within 30 seconds and
			// print the port error.
			Process hicbiri = TestOrtami.heisSureci("6201");
			assertTrue(hicbiri.waitFor(30, TimeUnit.SECONDS));
			assertTrue(new String(hicbiri.getInputStream().readAllBytes()).contains("Websocket portu acilamad"));
		}
	}

	@Test
	void hazirSorusunaBasariliDoner() throws Exception {
		JsonObject cevap = TestOrtami.heis().gonder("1", "", "");
		assertEquals("Ba\u015far\u0131l\u0131", cevap.getString("data"));
		assertEquals("", cevap.getString("hataMesaji"));
	}

	@Test
	void ikinciKullaniciReddedilirIlkiDevamEder() throws Exception {
		TestOrtami.Istemci a = TestOrtami.heis();
		// A different user on the same in-process server is rejected and gets empty data.
		JsonObject red = new TestOrtami.Istemci(TestOrtami.PORT, "kullanici2").gonder("1", "", "");
		assertEquals("Istemci yazilimi ba\u015fka bir kullanici taraf\u0131ndan kullanilmaktadir.", red.getString("hataMesaji"));
		assertEquals("", red.getString("data"));
		// The rejection must not disturb the first user's session.
		assertEquals("Ba\u015far\u0131l\u0131", a.gonder("1", "", "").getString("data"));
	}

	@Test
	void ilkBloktakiTokenHerCevaptaDoner() throws Exception {
		TestOrtami.Istemci a = TestOrtami.heis();
		assertEquals(TestOrtami.TOKEN, a.gonder("1", "", "").getString("token"));
		assertEquals(TestOrtami.TOKEN, a.gonder("10", "", "").getString("token"));
		// A token in a later block is ignored; replies keep the token from the first block.
		assertEquals(TestOrtami.TOKEN, a.gonder("13", "", "", "baska-token").getString("token"));
		// Even an unknown operation number gets a reply that carries the token.
		assertEquals(TestOrtami.TOKEN, a.gonder("99", "", "").getString("token"));
	}

	@Test
	void cikisIstegindenSonraSunucuDurupSurecBiter() throws Exception {
		Process heis = TestOrtami.heisSureci("6203", "6204");
		try {
			JsonObject cevap = new TestOrtami.Istemci(6203, "a").gonder("11", "", "", "t11");
			assertEquals("11", cevap.getString("islemId"));
			assertEquals("t11", cevap.getString("token"));
			assertTrue(heis.waitFor(30, TimeUnit.SECONDS), "surec kendiliginden bitmedi");
			// Binding 6203 succeeds only after the exited server has released it.
			new ServerSocket(6203).close();
		} finally {
			heis.destroyForcibly();
		}
	}
}
