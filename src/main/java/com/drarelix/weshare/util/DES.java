/*
 * Encrypts UTF-8 text with single DES in ECB mode with PKCS5 padding. The key is the first eight
 * bytes of the key string's UTF-8 encoding, and the result is unwrapped Base64.
 */
package com.drarelix.weshare.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {
	private final String key;

	public DES(String key) {
		this.key = key;
	}

	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
