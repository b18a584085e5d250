/*
 * Preference screen that inflates the OneSignal preference XML and then hands itself to
 * NotificationPrefs.bind, after the preferences exist.
 */
package com.velneto.chebbilal;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preferences fragment that loads the OneSignal settings
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.one_signal_preferences);
		NotificationPrefs.bind(this);
	}
}
