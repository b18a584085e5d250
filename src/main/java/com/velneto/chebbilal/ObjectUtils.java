package com.velneto.chebbilal;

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
