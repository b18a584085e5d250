package com.velneto.chebbilal;

// SKELETON: the track info helper replaces this.
class UrlTrackInfoTask extends TrackInfoTask<String> {

	UrlTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected AudioSource doInBackground(String... uris) {
		return null;
	}
}
