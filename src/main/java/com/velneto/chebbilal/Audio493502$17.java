package com.velneto.chebbilal;

final class Audio493502$17 implements MetadataListener {
	final Audio493502 activity;
	final AudioItem item;
	Audio493502$17(Audio493502 activity,AudioItem item)
	{
		super();
		this.activity=activity;
		this.item=item;
	}
	/**
	 * Fields must be set before prepareTrackInfoDialog and updateTrackInfoFields so the dialog
	 * shows this item. Null metadata blanks artist, album and year.
	 */
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.hideTrackInfoProgress();

		activity.trackInfoTitle = item.title;
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.prepareTrackInfoDialog();
		activity.trackInfoShowing = true;
		activity.updateTrackInfoFields();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
