/*
 * Turns incoming WebSocket text frames into JsonBlock objects for ServerEndpoint. Under the
 * WebSocket API the container calls willDecode first and calls decode only when it returns true.
 * willDecode parses the text and probes the four required string members, and decode parses it
 * again and copies those members plus an optional token.
 */
package com.pelnovia.heis.jsonblock;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

public class JsonBlockDecoder implements Decoder.Text<JsonBlock> {

    @Override
    public void destroy() {
    }

    @Override
    public void init(EndpointConfig endpointConfig) {
    }

    @Override
	public JsonBlock decode(String aVeri) throws DecodeException {
		
    	JsonBlock jsonBlok = new JsonBlock();
        JsonObject jsonObject = Json.createReader(new StringReader(aVeri)).readObject();       
        jsonBlok.setData(jsonObject.getString("data"));
        jsonBlok.setKullaniciId(jsonObject.getString("kullaniciId"));
        jsonBlok.setIslemId(jsonObject.getString("islemId"));
        jsonBlok.setSertifikaId(jsonObject.getString("sertifikaId"));
        // The token is optional: getString with a default returns null when the member is absent,
        // whereas the four calls above throw when theirs is missing.
        jsonBlok.setToken(jsonObject.getString("token", null));
		return jsonBlok;
	}

	@Override
	public boolean willDecode(String aVeri) {
		// A parse failure, a missing member (NullPointerException) or a non-string member
		// (ClassCastException) each yield false, so the frame is not decoded, and the stack trace
		// is printed every time.
		try {
			JsonObject jsonObject = Json.createReader(new StringReader(aVeri)).readObject();
			jsonObject.getString("data");
			jsonObject.getString("kullaniciId");
			jsonObject.getString("islemId");
			jsonObject.getString("sertifikaId");
			return true;
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
		catch (ClassCastException e) {
			e.printStackTrace();
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}		
	}
}
