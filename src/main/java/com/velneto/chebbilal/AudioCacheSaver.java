/*
 * Runs each save request in turn on the IntentService worker thread. The map is looked up by name
 * when the request is handled, so the file gets the map's state at that time. The caller hears the
 * result only through the local broadcast.
 */
package com.velneto.chebbilal;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.registerMap) to the
 * app-private file of that name and broadcasts SAVED, or ERROR when no map is registered or the
 * write fails. The cache service starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a cache file being written, on the cache service's channel; the saver
	 * and the updater show it while they run.
	 */
	static Notification fileNotification(Context context) {
		// "audio_cache" is the channel id. From Android O on, a channel with that id must already
		// exist for the notification to show.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going foreground in onCreate keeps the service running while it writes. The saver and
		// the updater share one notification id, so they show a single notification.
		startForeground(R.id.audio_cache_file_notification, fileNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(filename);
		// Stays ERROR unless a registered map is written, so a missing map and a failed write give
		// the same broadcast.
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
			}
		}
		Intent done = new Intent("com.velneto.chebbilal.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
