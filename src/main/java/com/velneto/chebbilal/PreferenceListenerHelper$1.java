package com.velneto.chebbilal;

import android.content.SharedPreferences;

/**
 * Applies a changed setting: the notification switch to the push client, the analytics switch to
 * Analytics.
 */
final class PreferenceListenerHelper$1 implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (NotificationPrefs.KEY_NOTIFICATIONS.equals(key)) {
			com.onesignal.OneSignal.setSubscription(prefs.getBoolean(key, true));
		} else if (Analytics.KEY_ENABLED.equals(key)) {
			Analytics.update(AndromoApplication.getAppContext());
		}
	}
}
