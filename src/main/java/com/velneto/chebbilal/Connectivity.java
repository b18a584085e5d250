/*
 * Asks the system ConnectivityManager through the application context, so callers need no context
 * of their own; a missing manager and no active network both count as offline.
 */
package com.velneto.chebbilal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, as the cache service and the activity's cache task ask it.
 */
final class Connectivity {

	private Connectivity() {
	}

	/**
	 * True while the device has a connected network.
	 */
	static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) AndromoApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
