/*
 * A mutable holder with package-level fields; each empty() call gives a fresh record with status
 * NONE, an empty path and progress 0, so changing one record never touches another.
 */
package com.velneto.chebbilal;

/**
 * The cache record of one track: whether its file is downloaded, the status shown for it, the
 * path of its file and the playback position (progress, in milliseconds) kept for it.
 */
class CacheItem {
	enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	boolean downloaded;
	CacheStatus status = CacheStatus.NONE;
	String filePath = "";
	int progress;

	/**
	 * A record of a track the cache knows nothing about.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
