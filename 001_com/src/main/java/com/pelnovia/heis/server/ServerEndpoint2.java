/*
 * A WebSocket endpoint at "/" receives JsonBlock messages and drives smart card work through
 * ImzalamaIslemleri, answering each request with a JsonBlock that echoes the request's user id and
 * operation id. onMessage first decides which single user owns the shared state, then picks a
 * branch by islemId. The branches store a PIN, card library name or index in hmap under the user
 * id plus "_pin", "_dllName" or "_indeks", list certificates, answer a readiness check, or sign.
 * Every field is static, so all sessions and all endpoint instances share one owner, one token and
 * the same maps. A CAdES signing request only proceeds once a non-blank PIN has been stored for
 * that user; otherwise it is answered with an error.
 */
package com.pelnovia.heis.server;

import com.pelnovia.heis.imzalamaislemleri.ImzalamaIslemleri;
import com.pelnovia.heis.jsonblock.JsonBlock;
import com.pelnovia.heis.jsonblock.JsonBlockDecoder;
import com.pelnovia.heis.jsonblock.JsonBlockEncoder;
import com.pelnovia.heis.utils.HeisConstants;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.websocket.CloseReason;
import javax.websocket.EncodeException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * Endpoint tiplerinden birinin gereksinim duydugu sinif seklin de konfigrasyon parametre ve gereksinimlerini tasiyan sinif tanimlanir
 * 
 */
@ServerEndpoint(value="/",
encoders = {JsonBlockEncoder.class},
decoders = {JsonBlockDecoder.class},
configurator = ServerConfigurator.class

)
public class ServerEndpoint2 {
	
	static Set<Session> oturumlar = Collections.synchronizedSet(new HashSet<Session>());
	
	// Holds the id of the user currently served, read with iterator().next(); onMessage keeps at
	// most one entry, removing the old id before adding a new one. synchronizedSet synchronizes
	// each single call, not the multi-step checks in onMessage.
	public static Set<String> kullaniciKimlikNumaralari = Collections.synchronizedSet(new HashSet<String>()); 

	// Set only when a user becomes owner, not on every message: if owner A sends token t1 and
	// later t2, replies still carry t1.
	private static String token;

	// Not synchronized; besides the suffixed keys, it maps each owner id to itself.
	private static HashMap<String, String> hmap = new HashMap<String, String>();
	
	// Keeps the first JsonBlock received from each owner, keyed by user id, and drops it when
	// ownership moves to another user.
	private static HashMap<String,JsonBlock> hmapForjson = new HashMap<String,JsonBlock>();
	
	/*
	 * Bir istemci basariyla sistemle iletisime basladiginda bu metodla karsilanir.
	 * 
	 * @param oturum tarayicidan baglanan istemcinin oturum bilgilerini icerir.
	 * */
	@OnOpen
	public void onOpen(Session oturum) {
		
		// Only logs; the session is not put into oturumlar here.
		System.out.println(String.format("Session id : %s sunucuya basariyla baglandi.", oturum.getId()) );
		System.out.println("oturumlar size : " + oturumlar.size());
		
	}
	
	
	/*
	 * Bir istemci sunucuya mesaj yolladiginda bu metodla karsilanir.
	 * 
	 * @param jsonBlock istemcinin gonderdigi mesaji icerir.
	 * 
	 * @param oturum mesaji yollayan istemcinin oturum bilgilerini icerir.
	 * 
	 * */
	@OnMessage
	public void onMessage(JsonBlock jsonBlock, Session oturum) throws IOException, EncodeException {
		
		
		// Reply packet; the signing, PIN check and certificate branches replace it with the object
		// returned by ImzalamaIslemleri.
		JsonBlock gonderilecekVeriPaketi = new JsonBlock();
		
		
		if(!kullaniciKimlikNumaralari.isEmpty()){
			System.out.println("kulladi : " + kullaniciKimlikNumaralari.iterator().next());
			System.out.println("jsonkulladi : " + jsonBlock.getKullaniciId());
		}
		
		
		// An empty set means no owner yet, so the sender becomes owner and its token and first
		// block are kept.
		if(kullaniciKimlikNumaralari.isEmpty()){
			System.out.println(String.format("%s kullanicisi ile mesajlasma baslatildi.", jsonBlock.getKullaniciId()));
			kullaniciKimlikNumaralari.add(jsonBlock.getKullaniciId());
			
			token = jsonBlock.getToken();
			
			hmap.put(jsonBlock.getKullaniciId(), jsonBlock.getKullaniciId());
			
			hmapForjson.put(jsonBlock.getKullaniciId(), jsonBlock);
			
		}else{
			// A different user id, case ignored, arrives. Example: owner A with no "A_pin" and B
			// sends; A's library name, index and stored block are removed and B becomes owner. If
			// "A_pin" exists, B is rejected and nothing else runs. A stored PIN thus locks the
			// endpoint to its user until the PIN is removed, which here happens only when PIN
			// checking throws.
			if(!kullaniciKimlikNumaralari.iterator().next().equalsIgnoreCase(jsonBlock.getKullaniciId())){
				
				System.out.println("else if icinde :  ");
				
				String pin =  hmap.get(kullaniciKimlikNumaralari.iterator().next() + "_pin");
				System.out.println("hmap pin alindi : " + (pin != null));
				// Onceki kullanicinin girilmis bir pini varsa yeni kullanici kabul edilmez
				if(pin != null){
					System.out.println(String.format("Istemci yazilimi baska bir kullanici tarafindan kullanildiğindan dolayi %s kullanicisi sisteme kabul edilmemektedir..", jsonBlock.getKullaniciId()));
					
					gonderilecekVeriPaketi.setData("");
					gonderilecekVeriPaketi.setHataMesaji("Istemci yazilimi başka bir kullanici tarafından kullanilmaktadir.");
					gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
					
					
					// This rejection reply carries no token.
					oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					
					return;
					
				}else{

						System.out.println("(kullaniciKimlikNumaralari.iterator().next()) : "+kullaniciKimlikNumaralari.iterator().next());
						System.out.println(hmap.get(kullaniciKimlikNumaralari.iterator().next() + "_pin") != null);
					
					
					
						// "_pin" is not removed here because this branch runs only when it is
						// absent.
						if(hmap.get(kullaniciKimlikNumaralari.iterator().next() + "_dllName") != null){
							
							hmap.remove(kullaniciKimlikNumaralari.iterator().next() + "_dllName");
						}
						
						if(hmap.get(kullaniciKimlikNumaralari.iterator().next() + "_indeks") != null){
							
							hmap.remove(kullaniciKimlikNumaralari.iterator().next() + "_indeks");
						}
						
					
						if(hmapForjson.get(kullaniciKimlikNumaralari.iterator().next()) != null){
							
							hmapForjson.remove(kullaniciKimlikNumaralari.iterator().next());
						}
						
					
					System.out.println("removelar tamam");
					
					// Removal comes before add so the set again holds only the new id for later
					// iterator().next() reads.
					kullaniciKimlikNumaralari.remove(kullaniciKimlikNumaralari.iterator().next());
					System.out.println("iterator remove tamam");
					kullaniciKimlikNumaralari.add(jsonBlock.getKullaniciId());
					token = jsonBlock.getToken();
					hmap.put(jsonBlock.getKullaniciId(), jsonBlock.getKullaniciId());
					

					hmapForjson.put(jsonBlock.getKullaniciId(), jsonBlock);
					
				}	
			}
		}

		// islemId is compared ignoring case, and each matching branch sends its reply and returns;
		// a null islemId matches no branch.
		if(HeisConstants.ISLEM_TIPI_CADES_IMZALA.equalsIgnoreCase(jsonBlock.getIslemId())){
			System.out.println("111111");
			
			// These values come from earlier PIN, library name and index requests; dllName and
			// indeks are passed on as null if those steps were skipped.
			String pin =  hmap.get(jsonBlock.getKullaniciId() + "_pin");
			System.out.println("pin : " + (pin != null));
			
			String dllName = hmap.get(jsonBlock.getKullaniciId() + "_dllName");
			String indeks = hmap.get(jsonBlock.getKullaniciId() + "_indeks");
			
			// A missing or blank PIN gets a reply asking for the card password, and no signing is
			// attempted.
			if(pin == null || pin.trim().equalsIgnoreCase("")){
				gonderilecekVeriPaketi.setData("");
				gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				gonderilecekVeriPaketi.setHataMesaji("Lütfen akıllı kartınızın şifresini giriniz");
				oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
			}
			
			System.out.println("cades icinde ...");
			// Unlike the other card branches there is no try block here, so anything imzala throws
			// leaves onMessage without a reply.
			gonderilecekVeriPaketi = ImzalamaIslemleri.imzala(pin, jsonBlock.getData(), jsonBlock.getSertifikaId(), dllName, indeks );
			
	    	gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
	    	gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
	    	gonderilecekVeriPaketi.setToken(token);
			
	    	
	    	
	    	oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
			
	    	return;
		}else if(HeisConstants.ISLEM_TIPI_PIN_AL.equalsIgnoreCase(jsonBlock.getIslemId())){
			
			// The PIN arrives in the data field.
			String pin = jsonBlock.getData();
			
			// Only a non-blank PIN is stored, so a blank one keeps any earlier PIN: with "1234"
			// stored, a blank request gets an error reply and "1234" stays.
			if(pin != null && !(pin.trim().equalsIgnoreCase(""))){
				hmap.put(jsonBlock.getKullaniciId() + "_pin", pin);
			}
			
			
			try{
				
				if(pin == null || pin.trim().equalsIgnoreCase("")){
					gonderilecekVeriPaketi.setData("");
					gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					gonderilecekVeriPaketi.setHataMesaji("Lutfen pin degeri giriniz");
					
					
					oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					
					return;
				}
				
				// Reads back the PIN just stored and the stored index, which may be null.
				gonderilecekVeriPaketi = ImzalamaIslemleri.pinKontrolu(hmap.get(jsonBlock.getKullaniciId() + "_pin"), hmap.get(jsonBlock.getKullaniciId() + "_indeks"));
				
				gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
		    	gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
		    	gonderilecekVeriPaketi.setToken(token);
				
				oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
			}catch(Exception ex){
				// A failed check drops the stored PIN, so signing asks for it again and another
				// user may take ownership.
				hmap.remove(jsonBlock.getKullaniciId() + "_pin");
				gonderilecekVeriPaketi.setData("");
		    	gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
		    	gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
				gonderilecekVeriPaketi.setToken(token);

				
				gonderilecekVeriPaketi.setHataMesaji(ex.getMessage());
		    	
				oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
			}
			
			
		}else if(HeisConstants.ISLEM_TIPI_SERTIFIKA_LISTELE.equalsIgnoreCase(jsonBlock.getIslemId())){
			
			try{
				System.out.println("Sertifika listele icinde ...");
				// The reply packet is replaced by the certificate list read from the card.
				gonderilecekVeriPaketi = ImzalamaIslemleri.akilliKartSertifikaAl();
				

		    	gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
		    	gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				
				
				oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
				
			}catch(Exception ex){

				gonderilecekVeriPaketi.setData("");
				gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				gonderilecekVeriPaketi.setHataMesaji(ex.getMessage());
		    	
				oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;

			}
		
		}else if(HeisConstants.ISLEM_TIPI_UYGULAMA_HAZIR.equalsIgnoreCase(jsonBlock.getIslemId())){
			
			// Readiness check answers success without touching the card.
			gonderilecekVeriPaketi.setData("Başarılı");
			gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
			gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
			gonderilecekVeriPaketi.setToken(token);
			gonderilecekVeriPaketi.setHataMesaji("");
			
			
			oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
			return;
			
		}else if(HeisConstants.ISLEM_TIPI_DLL_ISIM_AL.equalsIgnoreCase(jsonBlock.getIslemId())){

			try{
			
				// The first library name for a user triggers akilliKartIslemleriCades; later
				// requests restart only when the name differs ignoring case, so stored "x" and a
				// new "X" give no restart but still a success reply. The name is stored before the
				// call, so if the call throws, a retry with the same name skips it.
				if(hmap.get(jsonBlock.getKullaniciId() + "_dllName") == null){
					hmap.put(jsonBlock.getKullaniciId() + "_dllName", jsonBlock.getData());
					ImzalamaIslemleri.akilliKartIslemleriCades();
					
					gonderilecekVeriPaketi.setData("Kart Tipi Secimi Basarili");
					gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					gonderilecekVeriPaketi.setHataMesaji("");
					
					
					oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					return;
					
				}else{
					// Kart tipi degistiyse yeni tip kaydedilip kart islemleri yeniden baslatilir
					if(!(hmap.get(jsonBlock.getKullaniciId() + "_dllName").equalsIgnoreCase(jsonBlock.getData()))){
						hmap.put(jsonBlock.getKullaniciId() + "_dllName", jsonBlock.getData());
						ImzalamaIslemleri.akilliKartIslemleriCades();
					}
					
					gonderilecekVeriPaketi.setData("Kart Tipi Secimi Basarili");
					gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					gonderilecekVeriPaketi.setHataMesaji("");
					
					
					oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					return;
				}
				
			}catch(Exception ex){
				
				gonderilecekVeriPaketi.setData("");
				gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
				gonderilecekVeriPaketi.setToken(token);

				
				gonderilecekVeriPaketi.setHataMesaji(ex.getMessage());
				oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
				
			}
		
		}else if(HeisConstants.ISLEM_TIPI_INDEKS_BELIRLE.equalsIgnoreCase(jsonBlock.getIslemId())){
			
			try{
				// A missing or blank index is rejected before anything is stored.
				if(jsonBlock.getData() == null || jsonBlock.getData().trim().equalsIgnoreCase("")){
					
					gonderilecekVeriPaketi.setData("");
					gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
					gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
					gonderilecekVeriPaketi.setToken(token);
					gonderilecekVeriPaketi.setHataMesaji("indeks bos olamaz..");
					
					
					oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
					
					return;
					
				}
				
				// The index is stored before indeksSec runs and stays stored even if indeksSec
				// throws.
				hmap.put(jsonBlock.getKullaniciId() + "_indeks", jsonBlock.getData());
				
				 String indeks = jsonBlock.getData();
				 System.out.println("indeks : " + indeks);
				ImzalamaIslemleri.indeksSec(indeks);

				gonderilecekVeriPaketi.setData("Indeks Secimi Basarili");
				gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
				gonderilecekVeriPaketi.setToken(token);
				gonderilecekVeriPaketi.setHataMesaji("");
				
				
				oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;

				
			}catch(Exception ex){
				

				gonderilecekVeriPaketi.setData("");
				gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
				gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
				gonderilecekVeriPaketi.setToken(token);

				gonderilecekVeriPaketi.setHataMesaji(ex.getMessage());
				
				oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
				return;
			
			}

		}
		
		// Reached only when islemId matches no branch; the reply then has empty data, echoed ids
		// and no token.
		if(gonderilecekVeriPaketi.getData() == null){
			gonderilecekVeriPaketi.setData("");
		}
		
		gonderilecekVeriPaketi.setKullaniciId(jsonBlock.getKullaniciId());
    	gonderilecekVeriPaketi.setIslemId(jsonBlock.getIslemId());
    	
    	oturum.getBasicRemote().sendObject(gonderilecekVeriPaketi);
	}
	
	
	// Returns the live static map, so callers' changes are seen by onMessage for every session.
	public static HashMap<String, String> getHmap() {
		return hmap;
	}


	// Replaces the map shared by all sessions; any stored PIN, library name or index in the old
	// map is no longer seen.
	public static void setHmap(HashMap<String, String> hmap) {
		ServerEndpoint2.hmap = hmap;
	}


	// Returns the live static map of stored first blocks.
	public static HashMap<String, JsonBlock> getHmapForjson() {
		return hmapForjson;
	}


	// Replaces the shared map of stored blocks for all sessions.
	public static void setHmapForjson(HashMap<String, JsonBlock> hmapForjson) {
		ServerEndpoint2.hmapForjson = hmapForjson;
	}


	/*
	 * Bir istemci sistemle baglantisini kestiginde bu metodla karsilanir
	 * */
	@OnClose
	public void onClose(Session oturum, CloseReason closeReason) throws IOException, EncodeException {
		// Only logs; ownership, token and stored values outlive the connection, so a reconnecting
		// client with the same user id keeps its stored PIN.
		System.out.println(String.format("Session %s close because of %s", oturum.getId(), closeReason));
		System.out.println(String.format("%s sunucudan ayrildi.", oturum.getId()));

	}
	
	/*
	 * Bir istemcinin beklenmeyen bir yesilik yaptiginda ya da baglantisinda bir hata oldugunda bu metodla karsilanir.
	 * */
	@OnError
	public void onError(Throwable reason) {
		
		// Only the message is logged; nothing is sent to the client and no shared state changes.
		System.out.println("error : "+reason.getMessage());
		
	}

}
