/*
 * Does its work on the IntentService worker thread. It applies setDownloaded, setPath and
 * setStatus in that order, then saves once.
 */
package com.velneto.chebbilal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download in a cache file that is not the cache service's current one
 * (EXTRA_AUDIO_CACHE_FILENAME): takes the map registered under that name, or else reads the
 * file (an empty map when there is none), marks EXTRA_KEY downloaded at extra.PATH, writes the
 * file and broadcasts SAVED, or ERROR when reading or writing fails. The broadcast carries the
 * request's extras. The cache service starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result = "SAVED";
		try {
			// A registered map is changed in place, so everyone holding it sees the download at
			// once.
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				// A map read here is not registered, so the update lives only in the file written
				// below.
				map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
			}
			map.setDownloaded(key, true);
			// setPath deletes the record's old file when it differs from the new path and still
			// exists.
			map.setPath(key, intent.getStringExtra("com.velneto.chebbilal.extra.PATH"));
			// setStatus tells the status listener, and a map that was just read or created has
			// none.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.save(this, filename);
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent done = new Intent("com.velneto.chebbilal.AudioCacheUpdater.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras come back, key and path included, so the receiver knows
		// which download was recorded.
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
