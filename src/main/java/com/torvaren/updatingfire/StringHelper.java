package com.torvaren.updatingfire;

/**
 * Helper methods for strings.
 */
public class StringHelper {

	public static boolean isNotEmpty(final String string) {
		return string != null && string.length() > 0;
	}
}
