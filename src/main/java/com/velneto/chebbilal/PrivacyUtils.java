package com.velneto.chebbilal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Whether the About screen must show the data notice even with analytics off.
 */
final class PrivacyUtils {

	static final String KEY_NOTICE_REQUIRED = "privacy_notice_required";
	private static volatile boolean noticeRequired;

	private PrivacyUtils() {
	}

	/**
	 * First run: no notice is owed until a setting asks for one.
	 */
	static void applyDefaults() {
		noticeRequired = false;
	}

	static void applySettings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		noticeRequired = prefs.getBoolean(KEY_NOTICE_REQUIRED, false);
	}

	static boolean isNoticeRequired() {
		return noticeRequired;
	}
}
