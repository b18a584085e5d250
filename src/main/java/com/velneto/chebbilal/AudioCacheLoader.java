/*
 * Handles one load request at a time on the IntentService worker thread, so a slow read never
 * blocks the caller. The caller learns the outcome only through the local broadcast.
 */
package com.velneto.chebbilal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the app-private cache file named by EXTRA_FILENAME, registers the map under that name
 * (AudioCacheService.registerMap) and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Each broadcast echoes EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "FILE_NOT_FOUND";
		// A null or empty name counts the same as an absent file and gives FILE_NOT_FOUND.
		if (filename != null && filename.length() > 0 && getFileStreamPath(filename).exists()) {
			try {
				AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
				result = "LOADED";
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		// The action is this class's prefix plus the result, such as ...broadcast.LOADED. Because
		// the default category is added, a receiver's filter must list CATEGORY_DEFAULT to match.
		Intent done = new Intent("com.velneto.chebbilal.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		done.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
