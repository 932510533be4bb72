/*
 * Runs the WebSocket server through which a client drives smart-card signing: each decoded
 * JsonBlock's islemId picks one operation, and a JsonBlock reply goes back on the same session.
 * Set-up messages store the PIN, DLL name, card index and output directory in static fields, and
 * the signing requests read those fields later, so the set-up messages must arrive before signing.
 * The first user id seen is locked in, and messages from any other id are refused. All of this
 * state is static, so every session and endpoint instance shares it.
 */
package com.pelnovia.heis.server;

import com.pelnovia.heis.imzalamaislemleri.ImzalamaIslemleri;
import com.pelnovia.heis.jsonblock.JsonBlock;
import com.pelnovia.heis.jsonblock.JsonBlockDecoder;
import com.pelnovia.heis.jsonblock.JsonBlockEncoder;
import com.pelnovia.heis.utils.HeisConstants;

import heis.Heis;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.websocket.CloseReason;
import javax.websocket.EncodeException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

@javax.websocket.server.ServerEndpoint(value = "/", encoders = { JsonBlockEncoder.class }, decoders = {
		JsonBlockDecoder.class }, configurator = ServerConfigurator.class)
public class ServerEndpoint {

	// Open sessions, added in onOpen and removed in onClose. The set is wrapped as synchronized
	// because handlers for different sessions may run on different threads.
	static Set<Session> oturumlar = Collections.synchronizedSet(new HashSet<Session>());

	// onMessage adds an id only while the set is empty, so it holds at most one id from that path.
	// Nothing in this class removes it, so the first user stays locked in.
	public static Set<String> kullaniciKimlikNumaralari = Collections.synchronizedSet(new HashSet<String>());

	// Taken from the first accepted message and echoed in later replies, whatever token those
	// later messages carry.
	private static String token;

	// A change of name re-runs akilliKartIslemleriCades; sending the same name again does not.
	private static String dllName;

	// Card index passed to pinKontrolu and imzala. The index message sets it only from a non-blank
	// value.
	private static String indeks;

	// Stored before pinKontrolu runs and cleared only when that call throws. The PIN-based signing
	// branch refuses to sign while it is null or blank.
	private static String pin;

	// Directory passed to imzalaUI. The directory message stores its value even when blank, so a
	// blank request clears it.
	private static String imzaninKaydedilecegiDizin;

	@OnOpen
	public void onOpen(Session aOturum) {
		System.out.println(String.format("Session id : %s sunucuya basariyla baglandi.", aOturum.getId()));
		ServerEndpoint.oturumlar.add(aOturum);
		System.out.println("oturumlar size : " + ServerEndpoint.oturumlar.size());
	}

	// Handles one request in two steps: first the user lock check, then a chain on islemId
	// compared ignoring case. Most branches send their own reply and return. The exit request and
	// an islemId that no branch matches fall through to the common reply at the end.
	@OnMessage
	public void onMessage(JsonBlock aGelenVeriPaketi, Session aOturum) throws IOException, EncodeException {


		JsonBlock gonderilecekVeriPaketi = new JsonBlock();

		if (!ServerEndpoint.kullaniciKimlikNumaralari.isEmpty()) {
			System.out.println("kulladi : " + ServerEndpoint.kullaniciKimlikNumaralari.iterator().next());
			System.out.println("jsonkulladi : " + aGelenVeriPaketi.getKullaniciId());
		}
		// The first message fixes the accepted user, and its token becomes the token for later
		// replies. Example: user A comes first, so a later message from B gets the refusal below,
		// while one from "a" is accepted because the comparison ignores case.
		if (ServerEndpoint.kullaniciKimlikNumaralari.isEmpty()) {
			System.out.println(
					String.format("%s kullanicisi ile mesajlasma baslatildi.", aGelenVeriPaketi.getKullaniciId()));
			ServerEndpoint.kullaniciKimlikNumaralari.add(aGelenVeriPaketi.getKullaniciId());
			token = aGelenVeriPaketi.getToken();
		} else if (!ServerEndpoint.kullaniciKimlikNumaralari.iterator().next()
				.equalsIgnoreCase(aGelenVeriPaketi.getKullaniciId())) {
			// The refusal carries no token and returns before any islemId is handled.
			System.out.println(String.format(
					"Istemci yazilimi baska bir kullanici tarafindan kullanildi\u011findan dolayi %s kullanicisi sisteme kabul edilmemektedir..",
					aGelenVeriPaketi.getKullaniciId()));
			gonderilecekVeriPaketi.setData("");
			gonderilecekVeriPaketi.setHataMesaji("Istemci yazilimi ba\u015fka bir kullanici taraf\u0131ndan kullanilmaktadir.");
			gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
			gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
			aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
			return;
		}

		// PIN-based CAdES signing with the stored PIN, DLL name and index. The result data and
		// error text come from imzala, and only the routing fields are overwritten here. An
		// exception from imzala is not caught in this branch, so it leaves onMessage without a
		// reply.
		if (HeisConstants.ISLEM_TIPI_CADES_IMZALA.equalsIgnoreCase(aGelenVeriPaketi.getIslemId())) {
			System.out.println("111111");
			System.out.println("pin : " + (pin == null ? null : "******"));
			// With no stored PIN, the reply asks for it instead of signing, so the client must
			// send the PIN message first.
			if ((pin == null) || pin.trim().equalsIgnoreCase("")) {
				gonderilecekVeriPaketi.setData("");
				gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				gonderilecekVeriPaketi.setHataMesaji("L\u00fctfen ak\u0131ll\u0131 kart\u0131n\u0131z\u0131n \u015fifresini giriniz");
				aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
			} else {
				System.out.println("cades icinde ...");
				gonderilecekVeriPaketi = ImzalamaIslemleri.imzala(pin, aGelenVeriPaketi.getData(),
						aGelenVeriPaketi.getSertifikaId(), dllName, indeks);
				gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				System.out.println("pin imza sonrasi : " + (pin == null ? null : "******"));
			}
			return;
		} else if (HeisConstants.ISLEM_TIPI_PIN_AL.equalsIgnoreCase(aGelenVeriPaketi.getIslemId())) {
			try {
				pin = aGelenVeriPaketi.getData();
				if ((pin == null) || pin.trim().equalsIgnoreCase("")) {
					gonderilecekVeriPaketi.setData("");
					gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					gonderilecekVeriPaketi.setHataMesaji("Lutfen pin degeri giriniz");
					aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					return;
				} else {
					// pinKontrolu receives the index set earlier, and its returned block supplies
					// the data and error text of the reply.
					gonderilecekVeriPaketi = ImzalamaIslemleri.pinKontrolu(pin, indeks);
					gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					return;
				}
			} catch (Exception e) {
				// Dropping the PIN after a failed check makes later signing requests prompt for it
				// again.
				pin = null;
				gonderilecekVeriPaketi.setData("");
				gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				gonderilecekVeriPaketi.setHataMesaji(e.getMessage());
				aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
			}
		} else if (HeisConstants.ISLEM_TIPI_SERTIFIKA_LISTELE.equalsIgnoreCase(aGelenVeriPaketi.getIslemId())) {
			try {
				System.out.println("Sertifika listele icinde ...");
				gonderilecekVeriPaketi = ImzalamaIslemleri.akilliKartSertifikaAl();
				gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
			} catch (Exception e) {
				gonderilecekVeriPaketi.setData("");
				gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				gonderilecekVeriPaketi.setHataMesaji(e.getMessage());
				aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
			}
		}

		else if (HeisConstants.ISLEM_TIPI_UYGULAMA_HAZIR.equalsIgnoreCase(aGelenVeriPaketi.getIslemId())) {
			gonderilecekVeriPaketi.setData("Ba\u015far\u0131l\u0131");
			gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
			gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
			gonderilecekVeriPaketi.setToken(token);
			gonderilecekVeriPaketi.setHataMesaji("");
			aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
			return;
		} else if (HeisConstants.ISLEM_TIPI_DLL_ISIM_AL.equalsIgnoreCase(aGelenVeriPaketi.getIslemId())) {
			try {
				if ((dllName == null) || dllName.trim().equalsIgnoreCase("")) {
					dllName = aGelenVeriPaketi.getData();
					ImzalamaIslemleri.akilliKartIslemleriCades();
					gonderilecekVeriPaketi.setData("Kart Tipi Secimi Basarili");
					gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					gonderilecekVeriPaketi.setHataMesaji("");
					aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					return;
				} else {
					// dllName is non-blank here, so the receiver is never null, and a null
					// incoming name counts as a change.
					if (!dllName.equalsIgnoreCase(aGelenVeriPaketi.getData())) {
						dllName = aGelenVeriPaketi.getData();
						ImzalamaIslemleri.akilliKartIslemleriCades();
					}
					gonderilecekVeriPaketi.setData("Kart Tipi Secimi Basarili");
					gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					gonderilecekVeriPaketi.setHataMesaji("");
					aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					return;
				}
			} catch (Exception e) {
				gonderilecekVeriPaketi.setData("");
				gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				gonderilecekVeriPaketi.setHataMesaji(e.getMessage());
				aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
			}
		} else if (HeisConstants.ISLEM_TIPI_INDEKS_BELIRLE.equalsIgnoreCase(aGelenVeriPaketi.getIslemId())) {
			try {
				if ((aGelenVeriPaketi.getData() == null) || aGelenVeriPaketi.getData().trim().equalsIgnoreCase("")) {
					gonderilecekVeriPaketi.setData("");
					gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					gonderilecekVeriPaketi.setHataMesaji("indeks bos olamaz..");
					aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					return;
				} else {
					indeks = aGelenVeriPaketi.getData();
					System.out.println("indeks : " + indeks);
					ImzalamaIslemleri.indeksSec(indeks);
					gonderilecekVeriPaketi.setData("Indeks Secimi Basarili");
					gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					gonderilecekVeriPaketi.setHataMesaji("");
					aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					return;
				}
			} catch (Exception e) {
				gonderilecekVeriPaketi.setData("");
				gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				gonderilecekVeriPaketi.setHataMesaji(e.getMessage());
				aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
			}
		} else if (HeisConstants.ISLEM_TIPI_UYGULAMA_CIKIS.equalsIgnoreCase(aGelenVeriPaketi.getIslemId())) {
			// Heis is told to stop only after the reply below is sent.
		} else if (HeisConstants.ISLEM_TIPI_CADES_IMZALA_UI.equalsIgnoreCase(aGelenVeriPaketi.getIslemId())) {
			// Signing through imzalaUI uses the stored directory, which stays null if no directory
			// message has arrived. As in the PIN-based branch, exceptions are not caught here.
			System.out.println("cades_ui icinde ...");
			gonderilecekVeriPaketi = ImzalamaIslemleri.imzalaUI(aGelenVeriPaketi.getData(),
					imzaninKaydedilecegiDizin);
			gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
			gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
			gonderilecekVeriPaketi.setToken(token);
			aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
			return;
		} else if (HeisConstants.ISLEM_TIPI_IMZA_KAYDEDILECEK_DIZIN.equalsIgnoreCase(aGelenVeriPaketi.getIslemId())) {
			try {
				// The value is stored before it is checked, so a blank request clears the
				// directory and then gets the prompt.
				imzaninKaydedilecegiDizin = aGelenVeriPaketi.getData();
				if ((imzaninKaydedilecegiDizin == null) || imzaninKaydedilecegiDizin.trim().equalsIgnoreCase("")) {
					gonderilecekVeriPaketi.setData("");
					gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					gonderilecekVeriPaketi.setHataMesaji("Lutfen imzanin kaydedilecegi dizini giriniz.");
					aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					return;
				} else {
					// This success reply leaves hataMesaji null rather than empty.
					System.out.println("Dizin : " + imzaninKaydedilecegiDizin);
					gonderilecekVeriPaketi.setData("");
					gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					return;
				}
			} catch (Exception e) {
				gonderilecekVeriPaketi.setData("");
				gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				gonderilecekVeriPaketi.setHataMesaji(e.getMessage());
				aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
			}
		}

		// Common tail: data is forced to an empty string when null, and the reply echoes the
		// request's user id, islemId and the locked-in token.
		if (gonderilecekVeriPaketi.getData() == null) {
			gonderilecekVeriPaketi.setData("");
		}
		gonderilecekVeriPaketi.setKullaniciId(aGelenVeriPaketi.getKullaniciId());
		gonderilecekVeriPaketi.setIslemId(aGelenVeriPaketi.getIslemId());
		gonderilecekVeriPaketi.setToken(token);
		aOturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
		// The flag is cleared only after sendObject returns, so if sending throws, the flag keeps
		// its value.
		if (HeisConstants.ISLEM_TIPI_UYGULAMA_CIKIS.equalsIgnoreCase(aGelenVeriPaketi.getIslemId())) {
			Heis.setUygulamaDurumFlag(false);
		}
	}

	@OnClose
	public void onClose(Session aOturum, CloseReason closeReason) throws IOException, EncodeException {
		System.out.println(String.format("Session %s close because of %s", aOturum.getId(), closeReason));
		System.out.println(String.format("%s sunucudan ayrildi.", aOturum.getId()));
		// Removing the session leaves the user lock, token and card settings untouched, so they
		// carry over to the next connection.
		ServerEndpoint.oturumlar.remove(aOturum);
	}

	@OnError
	public void onError(Throwable aHata) {
		// Only logs the message: no reply is sent and no shared state is reset.
		System.out.println("error : " + aHata.getMessage());
	}

	// These static accessors read or preset the same shared values that onMessage uses. For
	// example, a PIN preset through setPin lets PIN-based signing run without a PIN message.
	public static String getDllName() {
		return dllName;
	}

	public static void setDllName(String aDllName) {
		dllName = aDllName;
	}

	public static String getIndeks() {
		return indeks;
	}

	public static void setIndeks(String aIndeks) {
		indeks = aIndeks;
	}

	public static String getPin() {
		return pin;
	}

	public static void setPin(String aPin) {
		pin = aPin;
	}

	public static String getImzaninKaydedilecegiDizin() {
		return imzaninKaydedilecegiDizin;
	}

	public static void setImzaninKaydedilecegiDizin(String aImzaninKaydedilecegiDizin) {
		imzaninKaydedilecegiDizin = aImzaninKaydedilecegiDizin;
	}
}
