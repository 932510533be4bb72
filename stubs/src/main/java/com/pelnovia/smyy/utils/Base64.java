/*
 * Stand-in: ureticinin e-imza kutuphanesindeki Base64 yardimcisinin yerine gecer; isi JDK yapar.
 */
package com.pelnovia.smyy.utils;

public class Base64 {

	public byte[] decode(String veri) {
		return java.util.Base64.getMimeDecoder().decode(veri);
	}
}
