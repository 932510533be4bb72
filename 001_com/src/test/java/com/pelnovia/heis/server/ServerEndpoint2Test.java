/*
 * Runs ServerEndpoint2 on its own Tyrus server at port 6301 under /ws and checks over two clients
 * on that server that a wrong PIN reply is followed by a normal readiness answer, and that a
 * second user receives the token sent in its own first block. The card is prepared through kartiAc
 * first, and the server is stopped in finally so the port is freed even when an assertion fails.
 */
package com.pelnovia.heis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import heis.TestOrtami;

import javax.json.JsonObject;

import org.glassfish.tyrus.server.Server;
import org.junit.jupiter.api.Test;

/** Heis'in kaydetmedigi ikinci uc nokta, kendi Tyrus sunucusunda ve ayni kartla. */
class ServerEndpoint2Test {

	@Test
	void yanlisPinTutulmazTekCevapAlirYeniKullaniciKendiTokeniniAlir() throws Exception {
		TestOrtami.kartiAc();
		// Arguments are host, port, context path, properties and the endpoint class.
		Server sunucu = new Server("127.0.0.1", 6301, "/ws", null, ServerEndpoint2.class);
		sunucu.start();
		try {
			TestOrtami.Istemci a = new TestOrtami.Istemci(6301, "a");
			// The first block carries this client's token.
			a.gonder("1", "", "", "jeton-a");
			assertEquals("Indeks Secimi Basarili", a.gonder("10", "0", "").getString("data"));
			JsonObject yanlis = a.gonder("7", "000000", "");
			assertTrue(yanlis.getString("hataMesaji").contains("PIN"), yanlis.getString("hataMesaji"));
			// After a rejected PIN the same client still gets a normal readiness answer.
			assertEquals("Ba\u015far\u0131l\u0131", a.gonder("1", "", "").getString("data"));
			JsonObject b = new TestOrtami.Istemci(6301, "b").gonder("1", "", "", "jeton-b");
			assertEquals("Ba\u015far\u0131l\u0131", b.getString("data"));
			// The second client gets back its own token rather than the first client's.
			assertEquals("jeton-b", b.getString("token"));
		} finally {
			sunucu.stop();
		}
	}
}
