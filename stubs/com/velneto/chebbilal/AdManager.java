// Stand-in for the ad network's AdManager, which is not served by any registry. Ads are not
// rebuilt: it shows no ad and leaves the ad container empty.
package com.velneto.chebbilal;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	public static void refresh() {
	}
}
