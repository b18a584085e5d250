/*
 * Holds a track's URI, texts and type, and decides from the URI's scheme where the track comes
 * from. No scheme and no leading slash mean an asset, while http or https mean a web track that
 * can be cached and shared. There are two equalities: isSame compares normalised URIs only, and
 * equals compares every field. The item travels between components as a Parcelable.
 */
package com.velneto.chebbilal;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a path under the playlist's asset folder, a file path or a
 * URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track, as named in the track types array: "audio" plays to its end, "live" is a
	 * live stream.
	 */
	public enum TrackType {
		AUDIO("audio"),
		LIVE_STREAM("live");

		final String code;

		TrackType(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Unknown or missing names give AUDIO.
		 */
		static TrackType parse(String code) {
			if (code != null) {
				for (TrackType type : values()) {
					// Matching ignores case and surrounding spaces, so " Live " gives LIVE_STREAM.
					if (type.code.equalsIgnoreCase(code.trim())) {
						return type;
					}
				}
			}
			return AUDIO;
		}
	}

	String title;
	String description;
	String uri;
	String artist;
	String album;
	String year;
	TrackType trackType = TrackType.AUDIO;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes AUDIO, so a new item always has a type.
		this.trackType = trackType != null ? trackType : TrackType.AUDIO;
	}

	/**
	 * An item with no track, for comparisons that need one.
	 */
	static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.AUDIO);
	}

	private String scheme() {
		return uri != null ? Uri.parse(uri.trim()).getScheme() : null;
	}

	/**
	 * A relative path with no scheme names a file under the playlist's asset folder.
	 */
	boolean isAsset() {
		return uri != null && uri.length() > 0 && scheme() == null && !uri.startsWith("/");
	}

	/**
	 * The asset path of a bundled track: under folder, or at the top when there is no folder.
	 */
	String assetPath(String folder) {
		return inFolder(folder, uri);
	}

	static String inFolder(String folder, String path) {
		// For example, inFolder("music", "a.mp3") gives "music/a.mp3", and a null or empty folder
		// gives "a.mp3".
		return folder != null && folder.length() > 0 ? folder + "/" + path : path;
	}

	/**
	 * Only tracks on a web server can be fetched into the cache.
	 */
	boolean isDownloadable() {
		String scheme = scheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * A web address means something to whoever receives it; an asset or a local file does not.
	 */
	boolean isShareable() {
		return isDownloadable();
	}

	/**
	 * The form in which two URIs of one track compare equal: trimmed, with the scheme in lower
	 * case. Null gives "".
	 */
	static String normalizeUri(String uri) {
		return uri == null ? "" : Uri.parse(uri.trim()).normalizeScheme().toString();
	}

	/**
	 * True when both are null or both name the same track.
	 */
	static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Stricter than isSame: the raw uri and every text must match, so two items for one track
		// with different titles are not equal.
		return ObjectUtils.equal(uri, other.uri)
				&& ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description)
				&& ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(year, other.year)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		// Hashing only the uri keeps the hashes of equal items equal, since equal items share the
		// raw uri.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public String toString() {
		// A null or empty title shows the uri instead, and that is the text the player and its
		// notification use.
		return title != null && title.length() > 0 ? title : uri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of these writes must match the reads in createFromParcel.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The constant's name, such as LIVE_STREAM, is written rather than its code, so valueOf
		// can read it back.
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so uri, title and description are read in
			// the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// Replaces the AUDIO that the constructor gave for the null type.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
