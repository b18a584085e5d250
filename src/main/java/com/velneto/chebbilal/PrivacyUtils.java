/*
 * Decides from the device's region whether the data notice is needed, by looking the two-letter
 * country code up in a fixed set. The result is kept in a static flag that one of the apply
 * methods must set before isNoticeRequired is read; until then it is false.
 */
package com.velneto.chebbilal;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Whether the About screen must show the data notice even with analytics off: privacy rules ask
 * for it in the European Economic Area and the United Kingdom.
 */
final class PrivacyUtils {

	private static final Set<String> NOTICE_COUNTRIES = new HashSet<String>(Arrays.asList(
			"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
			"LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));
	/**
	 * volatile makes a value set by either apply method visible to a later read on another thread.
	 */
	private static volatile boolean noticeRequired;

	private PrivacyUtils() {
	}

	/**
	 * First run: the region of the default locale decides.
	 */
	static void applyDefaults() {
		noticeRequired = NOTICE_COUNTRIES.contains(Locale.getDefault().getCountry());
	}

	/**
	 * Later runs: the region set on the device decides.
	 */
	static void applySettings(Context context) {
		// Only the first of the device's preferred locales is checked.
		noticeRequired = NOTICE_COUNTRIES.contains(context.getResources().getConfiguration().getLocales().get(0).getCountry());
	}

	static boolean isNoticeRequired() {
		return noticeRequired;
	}
}
