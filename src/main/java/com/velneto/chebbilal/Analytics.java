/*
 * Keeps one process-wide switch, enabled, that gates every logging call, and ties it to the
 * analytics_enabled preference. At startup, init stores the application, and then either
 * applyDefaults (first run) or applySettings (later runs) sets the switch. update is for after the
 * stored setting has changed. Until one of these runs, the switch is false and nothing is logged.
 */
package com.velneto.chebbilal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Usage events. No analytics server can be had, so events go to the log, and only while the
 * user's setting allows it.
 */
final class Analytics {

	static final String KEY_ENABLED = "analytics_enabled";
	private static final String TAG = "Analytics";
	private static Application application;
	/**
	 * Volatile so that a change made on one thread is seen by logging calls on any other.
	 */
	private static volatile boolean enabled;

	private Analytics() {
	}

	static void init(Application app) {
		application = app;
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * First run: analytics is on until the user turns it off.
	 */
	static void applyDefaults(Context context) {
		prefs(context).edit().putBoolean(KEY_ENABLED, true).apply();
		enabled = true;
	}

	/**
	 * Later runs: the stored setting.
	 */
	static void applySettings(Context context) {
		// Silent, unlike update, which logs a change.
		enabled = isEnabled(context);
	}

	/**
	 * Brings the running state in line with the stored setting.
	 */
	static void update(Context context) {
		boolean now = isEnabled(context);
		// Logs only on a real change, so repeated calls with the same setting stay quiet. For
		// example, enabled true and stored false gives one "analytics off" line.
		if (now != enabled) {
			enabled = now;
			Log.i(TAG, now ? "analytics on" : "analytics off");
		}
	}

	static boolean isEnabled(Context context) {
		// A missing key reads as true, matching applyDefaults, so a user who never touched the
		// setting counts as opted in.
		return prefs(context).getBoolean(KEY_ENABLED, true);
	}

	static void logEvent(String category, String action, String label) {
		if (enabled) {
			Log.i(TAG, "event " + category + " / " + action + " / " + label);
		}
	}

	static void logDetail(String category, String action, String detail) {
		if (enabled) {
			Log.d(TAG, "detail " + category + " / " + action + " / " + detail);
		}
	}

	static void onActivityStart(Activity activity, String name) {
		if (enabled) {
			Log.i(TAG, "screen start " + name);
		}
	}

	static void onActivityStop(Activity activity) {
		if (enabled) {
			Log.i(TAG, "screen stop " + activity.getClass().getSimpleName());
		}
	}
}
