/*
 * Checks on a worker thread whether MediaMetadataRetriever can open the URI, and reports
 * AudioSource.empty() on success or null on failure.
 */
package com.velneto.chebbilal;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Looks up a track that is not bundled by its URL. A source that MediaMetadataRetriever can read
 * gives AudioSource.empty() (a file has no stream figures); one it cannot read gives null.
 */
class UrlTrackInfoTask extends TrackInfoTask<String> {

	UrlTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected AudioSource doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map makes the retriever use its URL form of setDataSource with no
			// extra request headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return AudioSource.empty();
		} catch (RuntimeException e) {
			return null;
		} finally {
			releaseQuietly(retriever);
		}
	}
}
