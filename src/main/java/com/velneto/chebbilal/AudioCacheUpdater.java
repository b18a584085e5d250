package com.velneto.chebbilal;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the cache helper replaces this.
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
