package com.velneto.chebbilal;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the cache helper replaces this.
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
