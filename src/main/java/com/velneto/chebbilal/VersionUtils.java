/*
 * Reads the versionName of the running package through the PackageManager, for display.
 */
package com.velneto.chebbilal;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the manifest gives it.
 */
final class VersionUtils {

	private VersionUtils() {
	}

	/**
	 * The version name from the manifest, or "" when the package cannot be read.
	 */
	static String getAppVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A manifest without versionName gives null here, which is returned as "" like a
			// failed lookup.
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
