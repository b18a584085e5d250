package com.velneto.chebbilal;

final class Audio493502$18 implements Runnable {
	final Audio493502 activity;
	final AudioItem item;
	Audio493502$18(Audio493502 activity,AudioItem item)
	{
		super();
		this.activity=activity;
		this.item=item;
	}
	/**
	 * Shows the track info dialog with only the title and description filled in, then logs the
	 * error source.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideTrackInfoProgress();
		activity.updateTrackInfoFields();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.prepareTrackInfoDialog();
		activity.trackInfoShowing = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
