package com.velneto.chebbilal;

interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
