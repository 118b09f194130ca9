// Stand-in for the maker's framework (com.jalderen): string helpers.
package com.jalderen.core.util;

import java.nio.charset.StandardCharsets;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static byte[] getBytes(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static String getString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
