package com.velneto.chebbilal;

import android.content.SharedPreferences;

/**
 * Holds the settings listener; SharedPreferences keeps listeners only weakly.
 */
final class PreferenceListenerHelper {

	static SharedPreferences.OnSharedPreferenceChangeListener listener;

	private PreferenceListenerHelper() {
	}

	/**
	 * Brings the push client in line with the stored notification setting.
	 */
	static void init(SharedPreferences prefs) {
		com.onesignal.OneSignal.setSubscription(prefs.getBoolean(NotificationPrefs.KEY_NOTIFICATIONS, true));
	}
}
