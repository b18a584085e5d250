package com.velneto.chebbilal;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the cache helper replaces this.
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
