package com.velneto.chebbilal;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the ringtone helper replaces this.
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
