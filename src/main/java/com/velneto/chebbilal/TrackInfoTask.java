package com.velneto.chebbilal;

import android.os.AsyncTask;

// SKELETON: the track info helper replaces this.
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioSource> {

	interface Listener {
		void onTrackInfoLoaded(AudioSource info);
	}

	final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(AudioSource result) {
		listener.onTrackInfoLoaded(result);
	}
}
