/*
 * Base for the track info lookups: subclasses do the lookup in doInBackground, this class delivers
 * the result, and releaseQuietly frees a MediaMetadataRetriever without letting its IOException
 * escape.
 */
package com.velneto.chebbilal;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's info for the track info dialog. The result goes to the
 * listener on the main thread; a lookup that was cancelled reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioSource> {

	/**
	 * Receives the looked-up info: stream figures, AudioSource.empty() when there are none, or
	 * null when the lookup failed.
	 */
	interface Listener {
		void onTrackInfoLoaded(AudioSource info);
	}

	/**
	 * Called on the main thread from onPostExecute with whatever doInBackground returned, null
	 * included.
	 */
	final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	/**
	 * AsyncTask calls this only for a task that was not cancelled.
	 */
	@Override
	protected void onPostExecute(AudioSource result) {
		listener.onTrackInfoLoaded(result);
	}

	/**
	 * Frees a retriever the file tasks are done with.
	 */
	static void releaseQuietly(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}
}
