// Stand-in for the push-notification SDK's entry class, which the app calls under its shrunk
// name com.onesignal.ai. No push service is rebuilt: this keeps the settings the app gives it
// and the subscription switch, and sends nothing.
package com.onesignal;

import android.content.Context;

public final class ai {

	/**
	 * Display options for a notification that arrives while the app is open.
	 */
	public static final class k {
		public static final int c = 2;

		private k() {
		}
	}

	/**
	 * The start-up settings: i is the in-app display option, f is set when the app's own
	 * settings decide the subscription.
	 */
	public static final class a {
		public final Context context;
		public int i;
		public boolean f;

		a(Context context) {
			this.context = context;
		}
	}

	/**
	 * Process-wide options; h is set while location may be shared.
	 */
	public static final class Options {
		public boolean h = true;
	}

	private static final Options options = new Options();
	private static a started;
	private static boolean subscribed = true;

	private ai() {
	}

	public static a b(Context context) {
		return new a(context);
	}

	public static Options c() {
		return options;
	}

	/**
	 * Starts the client with the given settings.
	 */
	public static void a(a settings) {
		started = settings;
	}

	public static a getStartSettings() {
		return started;
	}

	public static void setSubscription(boolean enable) {
		subscribed = enable;
	}

	public static boolean isSubscribed() {
		return subscribed;
	}
}
