/*
 * Decides whether this is the first run from a flag in its own private preferences file, passes
 * the answer to AndromoApplication.configureServices, and sets the flag afterwards.
 */
package com.velneto.chebbilal;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * Tells the first run of the app from a later one and configures the services for it.
 */
final class AppInitializer {

	private static final String PREFS = "com.velneto.chebbilal.AppInitializer";
	private static final String KEY_INITIALIZED = "initialized";

	private AppInitializer() {
	}

	static void init(Application app) {
		SharedPreferences prefs = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
		boolean firstRun = !prefs.getBoolean(KEY_INITIALIZED, false);
		AndromoApplication.configureServices(app, firstRun);
		// The flag is written only after configureServices returns, so if that call throws, the
		// next start is again a first run.
		if (firstRun) {
			prefs.edit().putBoolean(KEY_INITIALIZED, true).apply();
		}
	}
}
