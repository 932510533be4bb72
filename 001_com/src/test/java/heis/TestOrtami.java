/*
 * Shared test setup: one in-process Heis server on PORT, a prepared test card and a WebSocket
 * client that sends request blocks as JSON and waits for each reply. heis builds all of this once
 * per JVM and caches the client in static state, so every test in the run talks to the same server
 * session and user. kartiAc layers the module, index and PIN requests on top, and heisSureci
 * starts separate server processes for tests that need their own ports or process exit. Istemci
 * pairs requests and replies by order through a blocking queue, so each sent block expects exactly
 * one reply.
 */
package heis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/** Testlerin ortak ortami: SoftHSM2 karti, surec ici Heis ve bir sayfa gibi konusan WebSocket istemcisi. */
public class TestOrtami {

	public static final String MODUL = "/usr/lib/softhsm/libsofthsm2.so", PIN = "123456";
	public static final String KULLANICI = "kullanici1", TOKEN = "jeton-42";
	public static final Path KART = Paths.get("target/kart");
	public static final int PORT = 6101;
	/**
	 * Cached after the first call; synchronized heis keeps parallel callers from starting two
	 * servers.
	 */
	private static Istemci istemci;

	/** Karti hazirlar, Heis'i baslatir ve token'li ilk blogu gonderir; JVM basina bir kez. */
	public static synchronized Istemci heis() throws Exception {
		if (istemci == null) {
			// The preparation script gets the card directory and the PIN, writes its output to a
			// log file, and must exit with 0 or the setup fails.
			assertEquals(0, new ProcessBuilder("bash", "stubs/kart-hazirla.sh", KART.toString(), PIN).redirectErrorStream(true).redirectOutput(new java.io.File("target/kart-hazirla.log")).start().waitFor());
			// Runs on a daemon thread so the server does not keep the JVM alive after the tests
			// end.
			Thread sunucu = new Thread(() -> Heis.main(new String[] { "" + PORT }));
			sunucu.setDaemon(true);
			sunucu.start();
			// The constructor retries until the just-started server accepts connections.
			istemci = new Istemci(PORT, KULLANICI);
			// The first block carries TOKEN, which the server then repeats in every reply.
			istemci.gonder("1", "", "", TOKEN);
		}
		return istemci;
	}

	/** Kart tipi, indeks ve PIN: bir sayfanin imzadan once gonderdikleri. */
	public static Istemci kartiAc() throws Exception {
		Istemci i = heis();
		assertEquals("", i.gonder("9", MODUL, "").getString("hataMesaji"));
		assertEquals("", i.gonder("10", "0", "").getString("hataMesaji"));
		assertEquals("", i.gonder("7", PIN, "").getString("hataMesaji"));
		return i;
	}

	public static Process heisSureci(String... portlar) throws Exception {
		// The export flag opens the JDK's internal PKCS#11 wrapper package that the signing code
		// imports directly.
		List<String> komut = new ArrayList<>(List.of("java", "--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
				"-cp", "target/classes:target/lib/*", "heis.Heis"));
		komut.addAll(List.of(portlar));
		return new ProcessBuilder(komut).redirectErrorStream(true).start();
	}

	public static class Istemci implements WebSocket.Listener {
		/**
		 * Complete text messages, one per reply, taken by gonder in arrival order.
		 */
		private final BlockingQueue<String> gelenler = new LinkedBlockingQueue<>();
		/**
		 * Collects fragments of one message until its last part arrives.
		 */
		private final StringBuilder parca = new StringBuilder();
		private final String kullanici;
		private final WebSocket soket;

		/** Sunucu acilana kadar (en cok 30 sn) bekler. */
		public Istemci(int port, String kullanici) throws Exception {
			this.kullanici = kullanici;
			WebSocket baglanti = null;
			// Up to 61 attempts 500 ms apart, about 30 seconds; the connection failure from the
			// last attempt is rethrown.
			for (int i = 0; baglanti == null; i++) {
				try {
					baglanti = HttpClient.newHttpClient().newWebSocketBuilder()
							.buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws/"), this).join();
				} catch (RuntimeException e) {
					if (i == 60) {
						throw e;
					}
					Thread.sleep(500);
				}
			}
			soket = baglanti;
		}

		public JsonObject gonder(String islemId, String data, String sertifikaId) {
			return gonder(islemId, data, sertifikaId, null);
		}

		public JsonObject gonder(String islemId, String data, String sertifikaId, String token) {
			JsonObjectBuilder blok = Json.createObjectBuilder().add("data", data).add("kullaniciId", kullanici)
					.add("islemId", islemId).add("sertifikaId", sertifikaId);
			if (token != null) {
				blok.add("token", token);
			}
			// join waits until the frame is sent before waiting for the reply.
			soket.sendText(blok.build().toString(), true).join();
			try {
				// poll returns null after 120 seconds without a reply, and the assertion turns
				// that into a failure naming the operation.
				String cevap = gelenler.poll(120, TimeUnit.SECONDS);
				assertNotNull(cevap, "cevap gelmedi: islemId " + islemId);
				return Json.createReader(new StringReader(cevap)).readObject();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence veri, boolean son) {
			parca.append(veri);
			// Only the last fragment completes a message, and the buffer is cleared for the next
			// one.
			if (son) {
				gelenler.add(parca.toString());
				parca.setLength(0);
			}
			// Asks for the next message; without this request the client would receive nothing
			// after the first.
			ws.request(1);
			// Returning null lets the client reuse the text at once, which is fine because it has
			// already been copied into the buffer.
			return null;
		}
	}
}
