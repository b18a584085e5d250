/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a status name in private SharedPreferences and reports its result through
 * local broadcasts. LOAD reads a file through Playlist.PlaylistFile, checks its age and stores the
 * result in the static currentPlaylist. EXPAND rebuilds that playlist from four string-array
 * resources and can then save it, while SAVE writes currentPlaylist out. CANCEL is handled in
 * onStartCommand on the main thread: it sets a volatile flag and cancels the live loader or
 * expander, and onHandleIntent checks for this after its long steps.
 */
package com.velneto.chebbilal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio493502_PlaylistManager extends IntentService {

	public Audio493502_PlaylistManager() {
		super("Audio493502_PlaylistManager");

	}

	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save, so onStartCommand and onDestroy act on the most recent file
	 * operation.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand on CANCEL. It is checked after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every send
	 * below has a broadcaster.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Builds an explicit LOAD intent for this service. The age limit of 0 overrides the 24-hour
	 * default that onHandleIntent would otherwise apply.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent loadIntent = new Intent(
				"com.velneto.chebbilal.Audio493502.PlaylistManager.action.LOAD", null, context,
				Audio493502_PlaylistManager.class);
		loadIntent.putExtra(
				"com.velneto.chebbilal.PlaylistManager.extra.FILENAME", filename);
		// an age limit of 0 accepts a playlist file of any age
		loadIntent.putExtra(
				"com.velneto.chebbilal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return loadIntent;
	}

	/**
	 * Returns null when the file is missing, unreadable, still busy, in ERROR or too old. All but
	 * the busy case set a status; that one leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		Playlist playlist = null;

		fileLoader = new Playlist.PlaylistFile();

		if (fileLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load. Example: a file modified 2 h earlier has an age of 7,200,000 ms, which is
				// within the 86,400,000 ms default, so the playlist is FRESH.
				long loadStart = System.currentTimeMillis();
				fileLoader.load(this, fileName);

				if (!fileLoader.isBusy()
						&& fileLoader.state != Playlist.PlaylistFile.FileState.ERROR) {

					long age = loadStart - fileLoader.lastModified;

					// With a positive limit, a negative age (a modification time later than
					// loadStart) counts as STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {

						playlist = new Playlist(fileLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before this method returns, but currentPlaylist is
						// only replaced afterwards, in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.state == Playlist.PlaylistFile.FileState.ERROR) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. The value round-trips through name() and valueOf, so
	 * a stored string that is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = contextWrapper
				.getSharedPreferences(
						"com.velneto.chebbilal.Audio493502.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (sharedPref != null
				&& sharedPref.contains("STATUS")) {

			result = PlaylistStatus.valueOf(sharedPref.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Shared prefix of the action and broadcast strings used here. The extra keys use a different
	 * prefix without the Audio493502 part.
	 */
	public static String getActionPrefix() {
	return "com.velneto.chebbilal.Audio493502.PlaylistManager."; 
	}

	/**
	 * Static, so the list outlives any one service instance. EXPAND and SAVE both start from this
	 * value.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		// A null playlist, or a null or empty name, skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);

			fileLoader = new Playlist.PlaylistFile(playlist);

			if (fileLoader == null) {
				return;
			}

			try {

				fileLoader.state = Playlist.PlaylistFile.FileState.SAVING;

				DataOutputStream dos = null;
				try {

					dos = new DataOutputStream(new BufferedOutputStream(

					openFileOutput(fileName, android.content.Context.MODE_PRIVATE)

					));

					fileLoader.write(dos);

					fileLoader.state = Playlist.PlaylistFile.FileState.SAVED;

				} catch (IOException e) {
					fileLoader.state = Playlist.PlaylistFile.FileState.ERROR;
					// Rethrown so the outer catch logs it and the code falls through to the error
					// tail. The finally block still flushes and closes the stream, and close runs
					// even if flush throws.
					throw e;
				} finally {

					if (dos != null) {
						try {
							dos.flush();// just to be sure
						} finally {
							dos.close();
						}
					}

				}

				// Reached only when write, flush and close all succeed. An IOException from close
				// lands in the outer catch instead.
				setStatus(PlaylistStatus.SAVED);

				Intent backToCaller = new Intent();
				backToCaller
						.setAction("com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast.PLAYLIST_SAVED");
				backToCaller.addCategory(Intent.CATEGORY_DEFAULT);
				backToCaller.putExtra(
						"com.velneto.chebbilal.PlaylistManager.extra.FILENAME", fileName);

				broadcaster.sendBroadcast(backToCaller);

				// Skips the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(fileName, null);

	}

	private static Playlist currentPlaylist = null;

	/**
	 * commit() writes synchronously, so the static is… helpers read the new value as soon as this
	 * returns, even from components that hold no service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPref = this.getSharedPreferences(

		"com.velneto.chebbilal.Audio493502.PlaylistManager", Context.MODE_PRIVATE

		);

		if (sharedPref != null) {

			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed. The file name and
	 * id are added only when given.
	 */
	private void broadcastError(String fileName, String id) {

		Intent backToCaller = new Intent();
		backToCaller.setAction("com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast.ERROR");
		backToCaller.addCategory(Intent.CATEGORY_DEFAULT);
		backToCaller.putExtra("com.velneto.chebbilal.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			backToCaller.putExtra(
					"com.velneto.chebbilal.PlaylistManager.extra.FILENAME", fileName);
		}
		if (id != null) {
			backToCaller.putExtra(
					"com.velneto.chebbilal.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		broadcaster.sendBroadcast(backToCaller);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Unless a save is under way, a loader still loading or saving is marked CANCELLED. A save
		// in progress is left to finish.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (
		 fileLoader.state == Playlist.PlaylistFile.FileState.LOADING 
		|| fileLoader.state == Playlist.PlaylistFile.FileState.SAVING)) {

			fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		// Only an expander that is starting or running is cancelled; a finished one is left alone.
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING || 
				expander.state == Playlist.PlaylistExpander.ExpandState.STARTING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.velneto.chebbilal.Audio493502.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Set before the file name is checked, so an empty name goes from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.velneto.chebbilal.PlaylistManager.extra.FILENAME");

				// defaults to 24 hours
				final long maxAgeMillisecs = intent.getLongExtra(

				"com.velneto.chebbilal.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS

						);

				// Null and empty names both skip to the ERROR_LOADING tail.
				if (filename != null && !"".equals(filename)) {

					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// A loader still busy after load returns is treated as cancelled. This is also
					// the case in which loadPlaylist left the status at LOADING.
					if (cancelled

							|| (fileLoader != null && fileLoader.isBusy())

							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

						return;
					}

					if (playlist != null) {
						if (playlist != null) {

							Intent backToCaller = new Intent();
							backToCaller
									.setAction("com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast.PLAYLIST_LOADED");
							backToCaller.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the new list.
							currentPlaylist = playlist;

							backToCaller
									.putExtra(
											"com.velneto.chebbilal.PlaylistManager.extra.FILENAME",
											filename);
							backToCaller
									.putExtra(
											"com.velneto.chebbilal.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);

							broadcaster.sendBroadcast(backToCaller);

						}
						return;
					}

					// The status sent here is the one loadPlaylist set: NOT_FOUND, STALE or
					// ERROR_LOADING.
					Intent backToCaller = new Intent();
					backToCaller
							.setAction("com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					backToCaller.addCategory(Intent.CATEGORY_DEFAULT);
					backToCaller
							.putExtra(
									"com.velneto.chebbilal.PlaylistManager.extra.STATUS",
									status.name());

					backToCaller.putExtra(
							"com.velneto.chebbilal.PlaylistManager.extra.FILENAME",
							filename);

					broadcaster.sendBroadcast(backToCaller);

					return;
				}

				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);

			} else if ("com.velneto.chebbilal.Audio493502.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Needs an earlier successful LOAD or a call to setCurrentPlaylist; otherwise the
				// request fails with ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist playlist = null;

				// Kept so the cancel and error broadcasts can name the original playlist.
				String playlistId = playlistToExpand.id;

				// Callers must pass all four ids. A missing one stays 0, which getStringArray
				// rejects with Resources.NotFoundException.
				int filesResId = intent.getIntExtra(
						"com.velneto.chebbilal.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.velneto.chebbilal.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent
						.getIntExtra(
								"com.velneto.chebbilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.velneto.chebbilal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String saveFileName = intent.getStringExtra(
						"com.velneto.chebbilal.PlaylistManager.extra.FILENAME");

				// "".equals(null) is false, so a missing name with the flag set still calls
				// savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpand = !""
						.equals(saveFileName)
						&& intent
								.getBooleanExtra(

								"com.velneto.chebbilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false
								);

				String[] files, titles, descriptions, trackTypes;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {

					Resources resources = getResources();
					if (resources != null) {

						// The new expander copies the current playlist's metadata before populate
						// and build create the new list.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.folder);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);

							expander.title = playlistToExpand.title;
							expander.tag = playlistToExpand.tag;
							expander.path = playlistToExpand.path;
							expander.source = playlistToExpand.source;
							playlist = expander.populate(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Checks for a CANCEL that arrived while the list was being built, before anything
				// is published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the list built by the expansion, not the one that was
					// expanded.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {

						Intent backToCaller = new Intent();
						backToCaller
								.setAction("com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						backToCaller.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded list replaces the one it was built from.
						currentPlaylist = playlist;

						backToCaller
								.putExtra(
										"com.velneto.chebbilal.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);

						broadcaster.sendBroadcast(backToCaller);
					}

					// Runs after the EXPANDED broadcast. The save then overwrites the status with
					// SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlist, saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}

			} else if ("com.velneto.chebbilal.Audio493502.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// When no playlist is current, savePlaylist ends in ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;

				String saveFileName = intent.getStringExtra(
						"com.velneto.chebbilal.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, saveFileName);
			} else if ("com.velneto.chebbilal.Audio493502.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel acts on work already
	 * running instead of waiting behind it. The CANCEL intent is still passed on to super and
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null

		&& "com.velneto.chebbilal.Audio493502.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())

		) {
			cancelled = true;

			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
