/*
 * Null-tolerant string checks: " " is not empty but is blank, and null counts as both.
 */
package com.ai.aif.msgframe.common.util;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}
}
