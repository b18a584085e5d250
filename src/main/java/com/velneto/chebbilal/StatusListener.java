/*
 * Callback through which an AudioCacheMap reports each record whose status was set, by key.
 */
package com.velneto.chebbilal;

/**
 * Told by an AudioCacheMap whenever the status of one of its records is set.
 */
interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
