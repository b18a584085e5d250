package com.velneto.chebbilal;

import android.content.res.AssetFileDescriptor;

// SKELETON: the track info helper replaces this.
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetTrackInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected AudioSource doInBackground(AssetFileDescriptor... files) {
		return null;
	}
}
