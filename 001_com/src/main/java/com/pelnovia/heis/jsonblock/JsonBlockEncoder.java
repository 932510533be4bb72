/*
 * Serializes an outgoing JsonBlock into a text frame by passing seven of its string fields, in a
 * fixed order, to JsonUtil.formatData. The received date and the veriyiSonucaEkle flag are not
 * passed.
 */
package com.pelnovia.heis.jsonblock;

import com.pelnovia.heis.utils.JsonUtil;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

public class JsonBlockEncoder implements Encoder.Text<JsonBlock> {

	@Override
	public void destroy() {
	}

	@Override
	public void init(EndpointConfig endpointConfig) {
	}

	@Override
	public String encode(JsonBlock aJsonBlok) throws EncodeException {
		return JsonUtil.formatData(aJsonBlok.getData(), aJsonBlok.getKullaniciId(), aJsonBlok.getIslemId(), aJsonBlok.getHataMesaji(), 
				aJsonBlok.getToken(), aJsonBlok.getSertifikaId(), aJsonBlok.getAkilliKartIsim());		
	}
}
