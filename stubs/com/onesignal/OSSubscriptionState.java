// Stand-in for the OneSignal SDK's subscription state (see OneSignal.java): the user's switch.
package com.onesignal;

public final class OSSubscriptionState {

	boolean userSubscriptionSetting = true;

	public boolean getUserSubscriptionSetting() {
		return userSubscriptionSetting;
	}
}
