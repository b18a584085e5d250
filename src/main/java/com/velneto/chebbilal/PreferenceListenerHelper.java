/*
 * Keeps the push client's subscription and the analytics state in step with the stored settings.
 * init applies the notification switch once, and SettingsChangeListener applies later changes of
 * either switch.
 */
package com.velneto.chebbilal;

import android.content.SharedPreferences;

/**
 * Holds the settings listener; SharedPreferences keeps listeners only weakly.
 */
final class PreferenceListenerHelper {

	/**
	 * Being static, this reference keeps whatever listener is stored here reachable for the life
	 * of the process.
	 */
	static SharedPreferences.OnSharedPreferenceChangeListener listener;

	private PreferenceListenerHelper() {
	}

	/**
	 * Brings the push client in line with the stored notification setting.
	 */
	static void init(SharedPreferences prefs) {
		// A missing notification setting counts as on, the same default the change listener uses.
		com.onesignal.OneSignal.setSubscription(prefs.getBoolean(NotificationPrefs.KEY_NOTIFICATIONS, true));
	}

	/**
	 * Applies a changed setting: the notification switch to the push client, the analytics switch
	 * to Analytics.
	 */
	static final class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (NotificationPrefs.KEY_NOTIFICATIONS.equals(key)) {
				com.onesignal.OneSignal.setSubscription(prefs.getBoolean(key, true));
			} else if (Analytics.KEY_ENABLED.equals(key)) {
				// Analytics reads its own setting through the application context, so the prefs
				// passed in are not used on this branch.
				Analytics.update(AndromoApplication.getAppContext());
			}
		}
	}
}
