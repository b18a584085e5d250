/*
 * Turns a millisecond count into a clock-style string with Locale.US formatting, so digits are
 * always ASCII.
 */
package com.velneto.chebbilal;

/**
 * Formats a playback time for the player's labels.
 */
final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * Minutes and seconds, with the hours in front when there are any: 0 gives "0:00", 65000
	 * gives "1:05", 3725000 gives "1:02:05". A negative time counts as 0.
	 */
	static String format(int millis) {
		// Integer division drops the remainder, so 1999 ms shows as "0:01".
		int totalSeconds = Math.max(0, millis) / 1000;
		int hours = totalSeconds / 3600;
		// Minutes are taken modulo 60 because whole hours are shown in their own field; 3725 s
		// gives 62 minutes, shown as 2.
		int minutes = totalSeconds / 60 % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
	}
}
