package com.velneto.chebbilal;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the cache helper replaces this.
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
