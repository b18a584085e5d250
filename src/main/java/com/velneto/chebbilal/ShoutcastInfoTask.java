package com.velneto.chebbilal;

// SKELETON: the track info helper replaces this.
class ShoutcastInfoTask extends TrackInfoTask<String> {

	ShoutcastInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected AudioSource doInBackground(String... uris) {
		return null;
	}
}
