/*
 * Runs on the task's background thread. Only whether the retriever accepts the asset's byte range
 * decides the result.
 */
package com.velneto.chebbilal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Looks up a bundled track through its asset file descriptor, which it closes when done. A file
 * that MediaMetadataRetriever can read gives AudioSource.empty() (a file has no stream figures);
 * one it cannot read gives null.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected AudioSource doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset can sit inside the APK, so the retriever needs the offset and length within
			// the descriptor's file, not the descriptor alone.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return AudioSource.empty();
		} catch (RuntimeException e) {
			return null;
		} finally {
			releaseQuietly(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// The descriptor is of no further use either way.
			}
		}
	}
}
