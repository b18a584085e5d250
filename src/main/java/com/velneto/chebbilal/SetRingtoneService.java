/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track and sound type
 * from the intent extras, copies the audio bytes into the public folder for that type, replaces
 * any media store row for that path with a new one and sets the new row's URI as the default.
 * Every outcome ends in exactly one local broadcast, whose action is PREFIX plus RINGTONE_SET or
 * ERROR.
 */
package com.velneto.chebbilal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it to the
 * shared folder for that kind of sound, registers the copy with the media store and makes it the
 * system's default. Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.velneto.chebbilal.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// ERROR stays the result unless every step up to setting the default succeeds, so an
		// exception or a failed insert is reported the same way.
		String result = "ERROR";
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
			// Any type other than ringtone or notification, including the default 0 when the extra
			// is missing, goes to the alarms folder.
			String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_ALARMS;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// The copy takes the last path segment of the track's URI as its name, so setting the
			// same track again overwrites the earlier copy.
			File file = new File(dir, new File(item.uri).getName());
			// A bundled track is an asset under the playlist's folder; any other is a file.
			try (InputStream from = item.isAsset()
					? getAssets().open(item.assetPath(intent.getStringExtra(PREFIX + "AUDIO_FOLDER")))
					: new FileInputStream(Uri.parse(item.uri).getPath());
					OutputStream to = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = from.read(buffer)) != -1; ) {
					to.write(buffer, 0, n);
				}
			}
			String path = file.getAbsolutePath();
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.toString());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Exactly one of the three flags is true when type is one of the three RingtoneManager
			// constants; for any other value all three are false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// A copy set before is registered already: its old entry gives way to the new one.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri uri = getContentResolver().insert(table, values);
			// A null URI means the insert failed; the default is then left as it was and ERROR is
			// sent.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		} catch (Exception e) {
			Log.e("SetRingtoneService", "Unable to set the sound", e);
		}
		// Sent after the try so that success and failure both reach the listeners, with the
		// default category added so filters that ask for it match.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
