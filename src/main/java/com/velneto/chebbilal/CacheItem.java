package com.velneto.chebbilal;

// SKELETON: the cache helper replaces this.
class CacheItem {
	enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	boolean downloaded;
	CacheStatus status = CacheStatus.NONE;
	String filePath = "";

	static CacheItem empty() {
		return new CacheItem();
	}
}
