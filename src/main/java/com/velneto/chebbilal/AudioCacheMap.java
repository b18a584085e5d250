package com.velneto.chebbilal;

// SKELETON: the cache helper replaces this.
class AudioCacheMap {
	interface FileDeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	StatusListener statusListener;
	FileDeleteListener deleteListener;

	AudioCacheMap(FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	boolean hasItem(String key) { return false; }
	CacheItem getItem(String key) { return CacheItem.empty(); }
	boolean isCached(String key) { return false; }
	String getPath(String key) { return ""; }
	void setPath(String key, String path) { }
	String getUniquePath(String key) { return ""; }
	String getDirectory() { return ""; }
	CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.NONE; }
	void setStatus(String key, CacheItem.CacheStatus status) { }
	void setDownloaded(String key, boolean downloaded) { }
	void setProgress(String key, int progress) { }
	void merge(AudioCacheMap other) { }
}
