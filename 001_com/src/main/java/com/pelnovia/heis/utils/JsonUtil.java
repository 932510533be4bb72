/*
 * Builds the single JSON reply string from a payload and its identifiers, and turns a missing
 * optional field into an empty string.
 */
package com.pelnovia.heis.utils;

import javax.json.Json;

public class JsonUtil {

	
	public static String formatData(String data, String kullaniciId,String islemId,String hataMesaji,String token, String sertifikaId, String akilliKartIsim) {

			// Only these four fields get defaults. The javax.json builder rejects a null value, so
			// data, kullaniciId and islemId must be non-null.
			if (hataMesaji==null) {
				hataMesaji="";
			}
			
			if (token==null) {
				token="";
			}
			
			if (sertifikaId==null) {
				sertifikaId="";				
			}
			
			if (akilliKartIsim==null) {
				akilliKartIsim = "";
			}
			return Json.createObjectBuilder().add("data", data).add("kullaniciId", kullaniciId).add("islemId", islemId).add("hataMesaji",hataMesaji)
					.add("token", token).add("sertifikaId",sertifikaId).add("akilliKartIsim", akilliKartIsim).build().toString();
			
	}

}
