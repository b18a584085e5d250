package com.velneto.chebbilal;

// SKELETON: the track info helper replaces this.
class AudioSource {
	private static final AudioSource EMPTY = new AudioSource();
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	static AudioSource empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
