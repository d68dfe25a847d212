/*
 * Exposes AES, BASE64, MD5 and byte/string conversion to callers of the UserApi interface. The
 * operation is chosen by its method name string, and arguments are read from params by position.
 * Casts are unchecked, so wrong argument types throw ClassCastException, and an unrecognised name
 * returns null.
 */
package com.qualatec.j2me.crypto;

import unnamed.UserApi;

public class CryptoApi implements UserApi {

	public final Object callUserApi(String methodId, Object[] params) {
		if ("AESEncrypt".equals(methodId)) {
			byte[] value = (byte[]) params[0];
			String key = (String) params[1];
			return AesCipher.encrypt(value, key);
		}

		else if ("AESDecrypt".equals(methodId)) {
			byte[] value = (byte[])params[0];
			String key = (String) params[1];
			return AesCipher.decrypt(value, key);
		}

		else if ("encodeBase64".equals(methodId)) {
			byte[] value = (byte[])params[0];
			return Base64Codec.encode(value);
		}

		else if ("decodeBase64".equals(methodId)) {
			byte[] value = (byte[])params[0];
			return Base64Codec.decode(value);
		}

		else if("getMD5Digest".equals(methodId)){
			byte[] value = (byte[])params[0];
			return MD5.md5Hex(value);
		}
		else if("bytes2String".equals(methodId)){
			byte[] value = (byte[])params[0];
			// Uses the platform default character encoding, as does getBytes below.
			return new String(value);
		}
		else if("string2Bytes".equals(methodId)){
			String value = (String)params[0];
			return value.getBytes();
		}

		return null;
	}
}
