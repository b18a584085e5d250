/*
 * A plain holder whose package-level fields are written directly by whoever reads the stream's
 * report; getSongTitle returns the field as is, and a new instance starts with zero counts and an
 * empty title.
 */
package com.velneto.chebbilal;

/**
 * The figures a live stream's server reports about the stream, as shown in the track info
 * dialog. empty() is the one shared instance that stands for "no figures".
 */
class AudioSource {
	private static final AudioSource EMPTY = new AudioSource();

	/**
	 * 0 while the stream is offline, 1 while it is on the air.
	 */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/**
	 * In kbps.
	 */
	int bitrate;
	String songTitle = "";

	static AudioSource empty() {
		return EMPTY;
	}

	/**
	 * The title of the song on the air; "" when there is none.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
