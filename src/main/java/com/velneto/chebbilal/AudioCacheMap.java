/*
 * Holds the per-track cache records in one HashMap guarded by the map's own monitor. Each record
 * has a downloaded flag, status, file path and progress. Setters create records on demand, and
 * setPath and setStatus change a record under the lock, then notify their listener outside it.
 * merge folds another map in by how far each record has got. save and load move the whole map to
 * and from a private file in the stated format.
 */
package com.velneto.chebbilal;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records, keyed by track URI. Downloaded files live in getDirectory(): the folder
 * audio_cache in the app's external files folder, or in its private files folder when there is no
 * external one. The map is used from several threads, so every access takes its lock; listeners
 * are called outside it.
 * <p>
 * File format (an app-private file such as audio_cache.dat): int version (1), int count, then per
 * record UTF key, boolean downloaded, UTF status name, UTF file path, int progress.
 */
class AudioCacheMap {
	interface FileDeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	private static final int VERSION = 1;

	/**
	 * Each listener is read once into a local before it is called, so one cleared from elsewhere
	 * in between is not called as null.
	 */
	StatusListener statusListener;
	FileDeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	AudioCacheMap(FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * The record itself, or an empty record (not stored) for an unknown key.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * True when the record is marked downloaded and names its file; the file itself is not checked.
	 */
	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		// For example, a record marked downloaded whose path is "" does not count as cached.
		return item != null && item.downloaded && item.filePath.length() > 0;
	}

	synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.filePath : "";
	}

	synchronized CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	/**
	 * The setters create the record of an unknown key.
	 */
	private CacheItem item(String key) {
		// Callers must already hold the lock, or own a map no other thread can see yet, as load
		// does; this helper does not lock.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * A record that gets a new path gives up its old file: when that file exists it is deleted,
	 * and the result goes to deleteListener.
	 */
	void setPath(final String key, String path) {
		// The old path is captured under the lock, so the checks and the deletion below use one
		// consistent value without holding the lock during file access.
		final String old;
		synchronized (this) {
			CacheItem item = item(key);
			old = item.filePath;
			item.filePath = path;
		}
		// Nothing is deleted when the old path is empty, unchanged or already gone. For example,
		// moving from .../a.mp3 to .../a-1.mp3 deletes a.mp3 when it exists.
		if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
			// Deletion runs in FileDeleteTask, off the lock. The callback reads deleteListener
			// when the result comes, so a listener set in the meantime still hears it.
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean success) {
					FileDeleteListener listener = deleteListener;
					if (listener != null) listener.onDeleteResult(key, old, success);
				}
			}).execute(old);
		}
	}

	/**
	 * Every call tells statusListener, even when the status stays the same.
	 */
	void setStatus(String key, CacheItem.CacheStatus status) {
		synchronized (this) {
			// item() creates the record, so a status for an unknown key adds that key.
			item(key).status = status;
		}
		StatusListener listener = statusListener;
		// Called outside the lock, so the listener can query the map without waiting on a lock
		// another thread holds.
		if (listener != null) listener.onStatusChanged(key, status);
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	String getDirectory() {
		Context context = AndromoApplication.getAppContext();
		File base = context.getExternalFilesDir(null);
		// Decided on every call, because getExternalFilesDir returns null while shared storage is
		// unavailable. The folder itself is not created here.
		return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
	}

	/**
	 * A path in getDirectory() named after the URI's last path segment ("audio" without one),
	 * with -1, -2, ... before the extension while another record uses it.
	 */
	synchronized String getUniquePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and hyphen become '_', so "My
		// Song!.mp3" becomes "My_Song_.mp3".
		name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		// dot > 0 keeps a leading-dot name such as ".mp3" whole, with no extension.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String directory = getDirectory();
		String path = new File(directory, name).getPath();
		// For example, when another key holds "song.mp3", the loop tries "song-1.mp3",
		// "song-2.mp3" and so on until none is in use. The key's own record never counts as a
		// clash, so the key can get its current name back.
		for (int n = 1; isUsedByOther(key, path); n++) {
			path = new File(directory, base + "-" + n + extension).getPath();
		}
		return path;
	}

	/**
	 * Runs under the lock that getUniquePath holds.
	 */
	private boolean isUsedByOther(String key, String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && path.equals(entry.getValue().filePath)) return true;
		}
		return false;
	}

	/**
	 * Takes a copy of each record of other that this map lacks or that is further along: a
	 * downloaded record beats one that is not, and a QUEUED or DOWNLOADING record beats one with
	 * neither. On a tie this map's record stays. No listener is told.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> others;
		// The other map's records are copied under its lock, and only then is this map's lock
		// taken. The two locks are never held together, so two maps merging into each other cannot
		// deadlock.
		synchronized (other) {
			others = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem theirs = entry.getValue();
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || stage(theirs) > stage(mine)) {
					// A fresh copy, so that later changes to the other map's records do not reach
					// this one.
					CacheItem copy = new CacheItem();
					copy.downloaded = theirs.downloaded;
					copy.status = theirs.status;
					copy.filePath = theirs.filePath;
					copy.progress = theirs.progress;
					items.put(entry.getKey(), copy);
				}
			}
		}
	}

	/**
	 * Ranks a record as 2 when downloaded, 1 when QUEUED or DOWNLOADING, and 0 otherwise. For
	 * example, theirs DOWNLOADING (1) replaces mine NONE (0), but theirs downloaded (2) does not
	 * replace mine downloaded (2).
	 */
	private static int stage(CacheItem item) {
		if (item.downloaded) return 2;
		return item.status == CacheItem.CacheStatus.QUEUED || item.status == CacheItem.CacheStatus.DOWNLOADING ? 1 : 0;
	}

	/**
	 * Writes the map to the app-private file of this name.
	 */
	void save(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// The lock covers all of the writing, so the count written matches the records that
			// follow and setters wait until the file is done.
			synchronized (this) {
				out.writeInt(VERSION);
				out.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeBoolean(item.downloaded);
					out.writeUTF(item.status.name());
					out.writeUTF(item.filePath);
					out.writeInt(item.progress);
				}
			}
		} finally {
			// Closing flushes the buffer, so the file is complete only once close returns.
			out.close();
		}
	}

	/**
	 * Reads the app-private file of this name into a new map without listeners. A file of another
	 * version is refused with an IOException.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			int version = in.readInt();
			// Checked before anything else, so a file of another layout is never read as records.
			if (version != VERSION) throw new IOException("Unknown cache file version " + version);
			// The new map is not shared yet, so item() is safe without the lock.
			AudioCacheMap map = new AudioCacheMap(null);
			// The count drives the loop, so a file shorter than it claims ends in an EOFException.
			// A repeated key overwrites its earlier record through item().
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readUTF());
				item.downloaded = in.readBoolean();
				// valueOf throws IllegalArgumentException, not an IOException, for a status name
				// CacheStatus lacks.
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.filePath = in.readUTF();
				item.progress = in.readInt();
			}
			return map;
		} finally {
			in.close();
		}
	}
}
