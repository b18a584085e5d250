// Stand-in for the OneSignal push-notification SDK's entry class, with the members the app calls
// under their real names. The SDK itself can't be had whole (its Firebase and Play services
// dependencies aren't served) and no push service is rebuilt: this keeps the settings the app
// starts it with and the subscription switch, and sends nothing.
package com.onesignal;

import android.content.Context;

public final class OneSignal {

	/**
	 * How a notification that arrives while the app is open is shown.
	 */
	public enum OSInFocusDisplayOption {
		None, InAppAlert, Notification
	}

	/**
	 * The start-up settings, handed to the client by init().
	 */
	public static final class Builder {
		public final Context context;
		public OSInFocusDisplayOption displayOption;
		public boolean unsubscribeWhenNotificationsAreDisabled;

		Builder(Context context) {
			this.context = context;
		}

		public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
			displayOption = option;
			return this;
		}

		public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
			unsubscribeWhenNotificationsAreDisabled = set;
			return this;
		}

		public void init() {
			// Only records these settings for getStartSettings(); unlike the OneSignal SDK, init()
			// here registers no device and sets up no push.
			started = this;
		}
	}

	private static Builder started;
	private static final OSPermissionSubscriptionState state = new OSPermissionSubscriptionState();

	private OneSignal() {
	}

	public static Builder startInit(Context context) {
		return new Builder(context);
	}

	/**
	 * The settings of the last init(), or null before it.
	 */
	public static Builder getStartSettings() {
		return started;
	}

	public static void setSubscription(boolean enable) {
		// Only flips the local flag; the OneSignal SDK would also report the change to its
		// servers.
		state.getSubscriptionStatus().userSubscriptionSetting = enable;
	}

	public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
		return state;
	}
}
