/*
 * Holds one screen's tracks, play settings and current index, and moves that index through next,
 * previous and shuffle according to play order and repeat mode. PlaylistExpander builds a list
 * from resource arrays, expanding asset-folder entries; PlaylistFile turns a list into JSON and
 * reads it back, and the Playlist(PlaylistFile, Context) constructor rebuilds the list from that
 * JSON. Building from a file and ensureLoaded both lock Playlist.class, so a reader that calls
 * ensureLoaded sees in full a list built on another thread.
 */
package com.velneto.chebbilal;

import android.content.Context;
import android.content.res.AssetManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen with the player's position in them. The activity, the playlist
 * manager and the audio service each hold one; isSameAs tells whether two of them are the same
 * list.
 */
public class Playlist {

	enum Type {
		AUTOMATIC
	}

	enum PlayOrder {
		SEQUENTIAL,
		SHUFFLE
	}

	enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * MANUAL is a press of Next, AUTOMATIC the end of a track.
	 */
	enum Advance {
		MANUAL,
		AUTOMATIC
	}

	String id;
	String name;
	String title;
	String tag;
	String path;
	/**
	 * The asset folder that the paths of bundled tracks are relative to.
	 */
	String folder;
	String source;
	Type type = Type.AUTOMATIC;
	PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	List<AudioItem> items = new ArrayList<AudioItem>();
	List<Integer> shuffleOrder = new ArrayList<Integer>();
	AudioService.PlayerState state = AudioService.PlayerState.Stopped;
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * Builds the list that a loaded playlist file holds.
	 */
	Playlist(PlaylistFile file, Context context) {
		// This is the lock ensureLoaded waits on; it is held until every field, including
		// currentIndex, has been written.
		synchronized (Playlist.class) {
			JSONObject json = file.json != null ? file.json : new JSONObject();
			// PlaylistFile leaves null fields out, since put with a null value removes the key,
			// and the null fallback here turns them back into null.
			id = json.optString("id", null);
			name = json.optString("name", null);
			title = json.optString("title", null);
			tag = json.optString("tag", null);
			path = json.optString("path", null);
			folder = json.optString("folder", null);
			source = json.optString("source", null);
			// valueOf throws IllegalArgumentException for a name that is not one of the enum's
			// constants, so the names in the file must match them exactly.
			type = Type.valueOf(json.optString("type", Type.AUTOMATIC.name()));
			playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
			repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			state = AudioService.PlayerState.valueOf(json.optString("state", AudioService.PlayerState.Stopped.name()));
			JSONArray tracks = json.optJSONArray("items");
			for (int n = 0; tracks != null && n < tracks.length(); n++) {
				JSONObject track = tracks.optJSONObject(n);
				// Entries that are not JSON objects are skipped, so the indexes of later tracks
				// shift down past them.
				if (track != null) {
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.TrackType.parse(track.optString("type", null)));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
			}
			JSONArray order = json.optJSONArray("shuffleOrder");
			for (int n = 0; order != null && n < order.length(); n++) {
				// optInt gives 0 for a non-numeric entry; order() redraws the whole shuffle order
				// only when its length no longer matches the list.
				shuffleOrder.add(order.optInt(n));
			}
			// Set last, so it is checked against the tracks just loaded; a stored index past their
			// end becomes -1.
			setCurrentIndex(json.optInt("currentIndex", -1));
		}
	}

	/**
	 * A list is expandable when an entry of the track files stands for more than one track: an
	 * entry ending in / names an asset folder whose files are its tracks. Such a list is built by
	 * the playlist manager, which keeps it in a file.
	 */
	static boolean isExpandable(Context context) {
		// Only the track file array is read; the list's asset folder and the other arrays play no
		// part.
		for (String file : context.getResources().getStringArray(R.array.Audio493502_track_files)) {
			if (file.endsWith("/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists are built from their files on the playlist manager's thread. This waits for a build in
	 * progress and makes the fields it wrote visible to the calling thread.
	 */
	static void ensureLoaded() {
		synchronized (Playlist.class) {
		}
	}

	int size() {
		return items != null ? items.size() : 0;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/**
	 * Null for an index outside the list.
	 */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * -1 when no track is selected.
	 */
	int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index outside the list selects no track.
	 */
	void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(int index) {
		// The -1 check keeps an argument of -1 from matching while no track is selected.
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The track order in effect: the shuffle order while shuffling, when it covers the list.
	 */
	private List<Integer> order() {
		int count = size();
		if (playOrder == PlayOrder.SHUFFLE) {
			// A list that grew or shrank since the order was drawn, for example 5 tracks with a
			// 4-entry order, gets a new order here, so next and previous see every index once.
			if (shuffleOrder == null || shuffleOrder.size() != count) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<Integer>(count);
		for (int n = 0; n < count; n++) {
			order.add(n);
		}
		return order;
	}

	/**
	 * Moves to the track after the current one in the play order and returns whether there is
	 * one. At the end of a track, repeating one track stays on it; past the last track, the list
	 * starts again only when repeating all tracks. With no track selected, the first one is next.
	 */
	boolean next(Advance advance) {
		if (size() == 0) {
			return false;
		}
		// A press of Next still moves on while repeating one track; only the end of a track stays
		// put.
		if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		List<Integer> order = order();
		// indexOf gives -1 when no track is selected, so position becomes 0 and the first track in
		// play order is chosen. Example: with order [2,0,1] and current 0, position is 2 and track
		// 1 is next; with current 1, position 3 is past the end.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves to the track before the current one in the play order and returns whether there is
	 * one; before the first track, only a list repeating all tracks goes on from its last.
	 */
	boolean previous() {
		if (size() == 0) {
			return false;
		}
		List<Integer> order = order();
		// With no track selected, indexOf gives -1 and position -2, and the branch below goes to
		// the last track in play order whatever the repeat mode.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (currentIndex == -1 || repeatMode == RepeatMode.ALL_TRACKS) {
				position = order.size() - 1;
			} else {
				return false;
			}
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Draws a new shuffle order. The current track comes first, so the rest of the list follows
	 * it.
	 */
	void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int n = 0; n < size(); n++) {
			order.add(n);
		}
		Collections.shuffle(order);
		if (currentIndex != -1) {
			// remove(Integer) removes the value, not the element at that index; example: current 2
			// and a draw of [1,3,2,0] give [2,1,3,0].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	}

	/**
	 * Two lists are the same list when they have the same id, whatever their tracks and
	 * positions.
	 */
	boolean isSameAs(Playlist other) {
		// Two distinct lists with null ids are never the same list.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * Builds a Playlist from the four track arrays. setTracks takes the entries as they are;
	 * populate expands the entries that stand for several tracks.
	 */
	static class PlaylistExpander {

		enum ExpandState {
			FROM_RESOURCES,
			STARTING,
			RUNNING,
			EXPANDED,
			CANCELLED
		}

		String id;
		String assetPath;
		/**
		 * volatile so a cancel set on another thread is seen by the loop in populate, which checks
		 * it before each entry.
		 */
		volatile ExpandState state = ExpandState.STARTING;
		Type type = Type.AUTOMATIC;
		PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		String title;
		String tag;
		String path;
		String source;
		private final Context context;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistExpander(Context context) {
			this.context = context;
		}

		/**
		 * For the list with this id, whose bundled tracks are under folder.
		 */
		PlaylistExpander(String id, String folder) {
			this(AndromoApplication.getAppContext());
			this.id = id;
			this.assetPath = folder;
		}

		private static String at(String[] values, int index) {
			// A missing or shorter array gives "" for that entry, so only files decides how many
			// tracks there are.
			return values != null && index < values.length ? values[index] : "";
		}

		/**
		 * files must be non-null; unlike populate, this leaves state as it was.
		 */
		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			tracks.clear();
			for (int n = 0; n < files.length; n++) {
				tracks.add(new AudioItem(files[n], at(titles, n), at(descriptions, n),
						AudioItem.TrackType.parse(at(types, n))));
			}
		}

		/**
		 * Takes the entries in order; an entry ending in / is replaced by the files of that asset
		 * folder, in name order, each titled by its file name and sharing the entry's description
		 * and type.
		 */
		PlaylistExpander populate(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpandState.RUNNING;
			tracks.clear();
			AssetManager assets = context.getAssets();
			// A cancel stops before the next entry and leaves tracks with the entries taken so
			// far.
			for (int n = 0; n < files.length && !isCancelled(); n++) {
				String file = files[n];
				AudioItem.TrackType trackType = AudioItem.TrackType.parse(at(types, n));
				if (!file.endsWith("/")) {
					tracks.add(new AudioItem(file, at(titles, n), at(descriptions, n), trackType));
					continue;
				}
				String[] names;
				try {
					// The trailing / is dropped and the name is resolved against assetPath; a
					// folder that cannot be listed adds no tracks.
					names = assets.list(AudioItem.inFolder(assetPath, file.substring(0, file.length() - 1)));
				} catch (IOException e) {
					names = null;
				}
				if (names == null) {
					continue;
				}
				Arrays.sort(names);
				for (String fileName : names) {
					int dot = fileName.lastIndexOf('.');
					// Example: my_song.mp3 gives the title my song; dot > 0 keeps a name such as
					// .hidden whole instead of leaving it empty.
					String trackTitle = (dot > 0 ? fileName.substring(0, dot) : fileName).replace('_', ' ');
					// The track's uri keeps the entry's folder, as in music/my_song.mp3 for the
					// entry music/.
					tracks.add(new AudioItem(file + fileName, trackTitle, at(descriptions, n), trackType));
				}
			}
			// A cancel during the run leaves CANCELLED in place, so callers can tell a partial
			// list from a complete one.
			if (!isCancelled()) {
				state = ExpandState.EXPANDED;
			}
			return this;
		}

		/**
		 * The id of a list built here is its asset folder, or the class that shows it.
		 */
		Playlist build() {
			Playlist playlist = new Playlist();
			// Example: no id and an assetPath of music give the id music, which isSameAs then
			// compares.
			playlist.id = id != null ? id : (assetPath != null ? assetPath : ownerClassName);
			playlist.name = title;
			playlist.title = title;
			playlist.tag = tag;
			playlist.path = path;
			playlist.folder = assetPath;
			playlist.source = source;
			playlist.type = type;
			playlist.playOrder = playOrder;
			playlist.repeatMode = repeatMode;
			// A copy, so a later setTracks or populate on this expander does not change the built
			// list.
			playlist.items = new ArrayList<AudioItem>(tracks);
			if (playOrder == PlayOrder.SHUFFLE) {
				// The current index is still -1 here, so the whole order is drawn at random.
				playlist.shuffle();
			}
			return playlist;
		}

		void cancel() {
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}

	/**
	 * A playlist as it is kept in a file: JSON, written by write and read by load.
	 */
	static class PlaylistFile {

		enum FileState {
			IDLE,
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			ERROR,
			CANCELLED
		}

		volatile FileState state = FileState.IDLE;
		/**
		 * When the loaded file was last written, in milliseconds since 1970.
		 */
		long lastModified;
		JSONObject json;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			try {
				json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("tag", playlist.tag);
				json.put("path", playlist.path);
				json.put("folder", playlist.folder);
				json.put("source", playlist.source);
				json.put("type", playlist.type.name());
				json.put("playOrder", playlist.playOrder.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("state", playlist.state.name());
				json.put("currentIndex", playlist.getCurrentIndex());
				JSONArray tracks = new JSONArray();
				for (int n = 0; n < playlist.size(); n++) {
					AudioItem item = playlist.getItem(n);
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					// The track type is written as its code, which the Playlist constructor reads
					// back through TrackType.parse.
					track.put("type", item.trackType.code);
					tracks.put(track);
				}
				json.put("items", tracks);
				// A null shuffle order is stored as an empty array, which order() redraws when the
				// list is shuffled.
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder != null ? playlist.shuffleOrder : new ArrayList<Integer>()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Reads fileName from the app's private files. A missing file throws
		 * FileNotFoundException; a file that is not a playlist leaves the state at ERROR; a
		 * cancel while reading leaves it at CANCELLED.
		 */
		void load(Context context, String fileName) throws IOException {
			state = FileState.LOADING;
			File file = context.getFileStreamPath(fileName);
			// File.lastModified gives 0 for a file that does not exist; the read below then
			// throws.
			lastModified = file.lastModified();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try {
				InputStream in = context.openFileInput(fileName);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// A state set to CANCELLED by another thread ends the read between chunks,
						// with json left as it was.
						if (state == FileState.CANCELLED) {
							return;
						}
						data.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// The state is recorded before the exception goes on to the caller.
				state = FileState.ERROR;
				throw e;
			}
			try {
				json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
			} catch (JSONException e) {
				state = FileState.ERROR;
				return;
			}
			// A cancel that arrived after the read is kept rather than overwritten by LOADED.
			if (state == FileState.LOADING) {
				state = FileState.LOADED;
			}
		}

		boolean isBusy() {
			return state == FileState.LOADING || state == FileState.SAVING;
		}

		void write(DataOutputStream out) throws IOException {
			// json must already be set, by the Playlist constructor or a successful load; the
			// whole object is written as UTF-8 with no length prefix, matching load, which reads
			// the file to its end.
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
