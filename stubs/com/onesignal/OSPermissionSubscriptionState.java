// Stand-in for the OneSignal SDK's state holder (see OneSignal.java): only the subscription part.
package com.onesignal;

public final class OSPermissionSubscriptionState {

	private final OSSubscriptionState subscriptionStatus = new OSSubscriptionState();

	public OSSubscriptionState getSubscriptionStatus() {
		return subscriptionStatus;
	}
}
