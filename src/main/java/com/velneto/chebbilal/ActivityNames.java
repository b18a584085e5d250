/*
 * Turns an index into the activity_000_classes string array into a screen title. It resolves the
 * named class as an activity of this package and loads that activity's label from the package
 * manager, and any failure ends in the app name.
 */
package com.velneto.chebbilal;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in activity_000_classes.
 */
final class ActivityNames {

	private ActivityNames() {
	}

	/**
	 * The label of the activity at index of activity_000_classes. An index outside the array, or
	 * an activity without a label of its own, gives the app's name.
	 */
	static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			try {
				PackageManager pm = context.getPackageManager();
				// Entries are class names relative to the package, so "Foo" becomes
				// "<package>.Foo". getActivityInfo throws NameNotFoundException when no such
				// activity is declared.
				ComponentName name = new ComponentName(context.getPackageName(),
						context.getPackageName() + "." + classes[index]);
				return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's name
			}
		}
		return context.getString(R.string.app_name);
	}
}
