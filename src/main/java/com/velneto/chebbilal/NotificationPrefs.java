/*
 * Reads the push client's own subscription setting each time the settings screen binds, so the
 * switch starts from the client's state rather than from the stored preference value.
 */
package com.velneto.chebbilal;

import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;

/**
 * Ties the settings screen's notification switch to the push client.
 */
final class NotificationPrefs {

	static final String KEY_NOTIFICATIONS = "onesignal_notifications_enabled";

	private NotificationPrefs() {
	}

	/**
	 * Shows the client's subscription on the switch. The switch's change is stored, and the
	 * stored change reaches the client through PreferenceListenerHelper's listener.
	 */
	static void bind(AndromoPreferencesFragment fragment) {
		Preference preference = fragment.findPreference(KEY_NOTIFICATIONS);
		// Nothing happens when the key is absent from the screen or names a preference without a
		// checked state.
		if (preference instanceof TwoStatePreference) {
			((TwoStatePreference) preference).setChecked(com.onesignal.OneSignal.getPermissionSubscriptionState()
					.getSubscriptionStatus().getUserSubscriptionSetting());
		}
	}
}
