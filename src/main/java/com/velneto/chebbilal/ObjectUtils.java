/*
 * Only a is checked for null; b's equals is never called.
 */
package com.velneto.chebbilal;

/**
 * Null-safe comparison of two objects.
 */
final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * True when both are null or a.equals(b).
	 */
	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
