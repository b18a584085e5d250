/*
 * Reads the stream mode setting from the default SharedPreferences and turns the stored name back
 * into a StreamMode, falling back to STREAM.
 */
package com.velneto.chebbilal;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored playback settings for remote tracks.
 */
final class PodcastPreferences {

	static final String KEY_STREAM_MODE = "stream_mode";

	private PodcastPreferences() {
	}

	/**
	 * The stored stream mode, STREAM when none is stored or the stored name is unknown.
	 */
	static StreamMode getStreamMode(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_STREAM_MODE, StreamMode.STREAM.name());
		// The name is matched by hand rather than through valueOf, because valueOf throws on a
		// name that no constant has.
		for (StreamMode mode : StreamMode.values()) {
			if (mode.name().equals(name)) {
				return mode;
			}
		}
		return StreamMode.STREAM;
	}
}
