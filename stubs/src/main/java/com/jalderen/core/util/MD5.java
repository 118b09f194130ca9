// Stand-in for the maker's framework (com.jalderen): lower-case hex MD5 of a UTF-8 string.
package com.jalderen.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5 {
	private static final MD5 instance = new MD5();

	public static MD5 getInstance() {
		return instance;
	}

	public String getHash(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
