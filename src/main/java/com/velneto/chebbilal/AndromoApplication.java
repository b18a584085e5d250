/*
 * Sets up process-wide services for the app. MultiDex is installed when the base context attaches.
 * On creation, resources and the application context are cached in static fields. Analytics, the
 * app initializer and OneSignal push are then started, and a listener is registered on the default
 * shared preferences. configureServices applies default privacy and analytics settings on a first
 * run and saved ones on later runs.
 */
package com.velneto.chebbilal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication
{
	private static Resources resources;

	/**
	 * @return Application context
	 */
	public static Context getAppContext() {
		return appContext;
	}

	private static Context appContext;

	/**
	 * This reads the static appContext, so it must be called after onCreate has set it. The
	 * context argument is used only by Analytics.update on continuing runs.
	 */
	static void configureServices(Context context, boolean firstRun) {
		if (firstRun)
		{
			// First ever run
			PrivacyUtils.applyDefaults();
			Analytics.applyDefaults(appContext);
		}
		else
		{
			// Continuing run
			PrivacyUtils.applySettings(appContext);
			Analytics.applySettings(appContext);
			Analytics.update(context);
		}
	}
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Classes in secondary dex files cannot load until this runs, so it comes before onCreate.
		MultiDex.install(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		resources = this.getResources();
		// getAppContext returns null until this assignment runs.
		AndromoApplication.appContext = getApplicationContext();
		Analytics.init(this);
		AppInitializer.init(this);
		// OneSignal setup
		com.onesignal.OneSignal.startInit(this)
				.inFocusDisplaying(com.onesignal.OneSignal.OSInFocusDisplayOption.Notification)
				.unsubscribeWhenNotificationsAreDisabled(true)
				.init();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		PreferenceListenerHelper.init(pref);
		// The listener is kept in a static field because SharedPreferences holds registered
		// listeners weakly, and an unreferenced listener could be garbage-collected.
		PreferenceListenerHelper.listener = new PreferenceListenerHelper.SettingsChangeListener();
		pref.registerOnSharedPreferenceChangeListener(PreferenceListenerHelper.listener);

	}


}
