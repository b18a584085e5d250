/*
 * Owns one MediaPlayer at a time and moves between Stopped, Preparing, Playing and Paused. Each
 * change is mirrored into the playlist and broadcast as STATE_CHANGED. Started intents arrive in
 * onStartCommand, and every track change ends in open, which releases the old player, picks a
 * source and prepares it asynchronously. onPrepared, onCompletion and onError then take the next
 * step. A PLAY for another list waits in the pending fields until the playlist manager's list is
 * posted to the main thread.
 */
package com.velneto.chebbilal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets, files and stream URLs.
 * Clients bind it (action START), hand it their list with setPlaylist and drive it with started
 * intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); it reports back through local broadcasts and shows
 * a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION = "com.velneto.chebbilal.audio.action.";
	private static final String BROADCAST = "com.velneto.chebbilal.broadcast.";
	private static final String EXTRA = "com.velneto.chebbilal.extra.";
	private static final String CHANNEL = "audio_player";

	/**
	 * The running service, for the playlist manager's static calls; null while none runs.
	 */
	private static volatile AudioService instance;

	/**
	 * Where a track started by PLAY begins, in milliseconds.
	 */
	public int startPosition;
	/**
	 * When set, a PLAY of the paused track carries on where it was paused instead of starting
	 * again. Pausing sets it; opening a track clears it.
	 */
	private boolean resumeOnPrepared;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * The track in the player; null while stopped.
	 */
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Taken from each PLAY and echoed in every STATE_CHANGED; it is 0 when the intent has none.
	 */
	private int playerType;
	/**
	 * The start position for the player being prepared; onPrepared seeks only when it is above 0.
	 */
	private int seekOnPrepared;
	/**
	 * Set by open for a web track played from its URI because no cached copy exists.
	 */
	private boolean streaming;
	/**
	 * A PLAY that waits for its list: the list's id, the track index and the track's title.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private String pendingTitle;
	private BroadcastReceiver loadFailedReceiver;
	private LocalBroadcastManager broadcaster;
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Bound to the main looper, so lists handed over from the manager's worker thread are
		// taken on the thread that drives the player.
		handler = new Handler(Looper.getMainLooper());
		// Notification channels exist only from Android O on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first so no new hand-over is posted to this service. clearPending also
		// unregisters the load-failure receiver.
		instance = null;
		clearPending();
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// previous() and next() return false when there is nowhere to go, and then nothing
			// changes.
			if (playlist != null && playlist.previous()) {
				open(playlist.getCurrentItem(), 0);
			}
		} else if (getNextAction().equals(action)) {
			// MANUAL, unlike the AUTOMATIC that onCompletion passes, tells the playlist that the
			// user asked to skip.
			if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
				open(playlist.getCurrentItem(), 0);
			}
		}
		// START_NOT_STICKY: a service killed by the system is not recreated just to receive a null
		// intent.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY for a list this service lacks asks for that list with the intent's load request and
	 * plays once onPlaylistLoaded or onPlaylistExpanded hands it over; the manager's
	 * PLAYLIST_NOT_LOADED ends the wait with an error.
	 */
	private void onPlay(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// With no list id, or with the id of the list already held, the track plays at once. For
		// example, TRACK_INDEX 3 opens the fourth track.
		if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
			play(index);
			return;
		}
		// A newer PLAY replaces any earlier wait and unregisters its receiver, so only the last
		// request is played.
		clearPending();
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
		String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		if (prefix != null) {
			loadFailedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadFailed();
				}
			};
			// For example, prefix "x." listens for "x.broadcast.PLAYLIST_NOT_LOADED". Without a
			// prefix, a failed load is never heard, and the wait lasts until the list arrives, the
			// next PLAY comes or the service is destroyed.
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcaster.registerReceiver(loadFailedReceiver, filter);
		}
		PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		try {
			if (load != null) {
				// Without a load intent nothing is requested, so the wait ends only when the list
				// arrives anyway or a later PLAY replaces it.
				load.send();
			}
		} catch (PendingIntent.CanceledException e) {
			loadFailed();
		}
	}

	/**
	 * Ends the wait for a list that cannot be had, with an error naming the track.
	 */
	private void loadFailed() {
		// The title is read before clearPending wipes it.
		String title = pendingTitle;
		clearPending();
		sendError(title);
	}

	private void clearPending() {
		if (loadFailedReceiver != null) {
			broadcaster.unregisterReceiver(loadFailedReceiver);
			loadFailedReceiver = null;
		}
		pendingPlaylistId = null;
		pendingIndex = -1;
		pendingTitle = null;
	}

	/**
	 * A list from the playlist manager: taken, and its track played, when a PLAY waits for it.
	 */
	private void onPlaylistReady(Playlist list) {
		// A list that no PLAY waits for, or one with another id, is ignored and does not replace
		// the current list.
		if (pendingPlaylistId != null && list != null && pendingPlaylistId.equals(list.id)) {
			// The index is saved before clearPending resets it to -1.
			int index = pendingIndex;
			clearPending();
			setPlaylist(list);
			play(index);
		}
	}

	/**
	 * Called by the playlist manager on its worker thread with a list it loaded.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Called by the playlist manager on its worker thread with a list it expanded.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		// Read once, so the null check and the post use the same service.
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.onPlaylistReady(playlist);
				}
			});
		}
	}

	/**
	 * Plays the track at index. An invalid index resumes a paused track, or else plays the list's
	 * current track, or else its first.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// For example, index -1 (a PLAY without TRACK_INDEX) resumes a paused track. Otherwise it
		// plays the current track, say track 2, or track 0 when the list has no current index.
		if (!playlist.isValidIndex(index)) {
			if (state == PlayerState.Paused) {
				resume();
				return;
			}
			index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The current index is set before opening, so onCompletion, PREVIOUS and NEXT step on from
		// this track.
		playlist.setCurrentIndex(index);
		// Resumes instead of reopening only when pausing set resumeOnPrepared and the paused track
		// is the one requested. Any other case opens the track at startPosition.
		if (resumeOnPrepared && state == PlayerState.Paused && AudioItem.isSame(item, currentItem)) {
			resume();
		} else {
			open(item, startPosition);
		}
	}

	/**
	 * Opens item in a new player, which starts at position once prepared. A source that cannot
	 * be opened stops the service with an error.
	 */
	private void open(AudioItem item, int position) {
		// Any earlier player is released first, so only one ever exists.
		release();
		resumeOnPrepared = false;
		seekOnPrepared = position;
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the playlist's folder; without a playlist they start
				// at the asset root.
				AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist != null ? playlist.folder : null));
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// Closing the descriptor as soon as setDataSource returns is allowed, because
					// the player no longer needs the caller's descriptor.
					afd.close();
				}
			} else {
				String cached = cachedPath(item);
				// A cached file wins over the URI. Only a downloadable track with no cached copy
				// counts as streaming, so a plain file path never does.
				streaming = cached == null && item.isDownloadable();
				player.setDataSource(cached != null ? cached : item.uri);
			}
			// prepareAsync returns at once; onPrepared or onError follows later on this thread's
			// looper.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(item.toString());
			return;
		}
		// These are sent only after a source was accepted, so a failed open reports just the
		// error.
		send(broadcast("TRACK_CHANGED"));
		send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		setState(PlayerState.Preparing);
	}

	/**
	 * The downloaded copy of a track, when the audio cache holds one; null otherwise.
	 */
	private static String cachedPath(AudioItem item) {
		// Only the registered map for audio_cache.dat is consulted; while it is not registered,
		// every web track streams from its URI.
		AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
		if (cache != null && item.uri != null && cache.isCached(item.uri)) {
			String path = cache.getPath(item.uri);
			// The record alone is not trusted, so a file deleted since it was recorded falls back
			// to the URI.
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// For example, startPosition 30000 from PLAY seeks 30 s in before starting, while 0 starts
		// from the beginning without a seek.
		if (seekOnPrepared > 0) {
			mp.seekTo(seekOnPrepared);
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * A finished track is followed by the next one of the play order and the repeat mode; at the
	 * end of the list the service stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets the playlist apply the repeat mode; a false result ends playback.
		if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
			open(playlist.getCurrentItem(), 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
		// well.
		fail(getNowPlayingText());
		return true;
	}

	private void resume() {
		// Reached only while Paused, so player is a prepared player.
		player.start();
		setState(PlayerState.Playing);
	}

	private void pause() {
		// A pause while preparing or stopped is ignored.
		if (state == PlayerState.Playing) {
			player.pause();
			resumeOnPrepared = true;
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		release();
		currentItem = null;
		setState(PlayerState.Stopped);
		// stopSelf ends the started service, though it stays alive while clients remain bound.
		stopSelf();
	}

	/**
	 * Stops, then reports that title could not be played: in this order the screen keeps the
	 * error in place of the track's title.
	 */
	private void fail(String title) {
		// stop clears currentItem, which is why the caller passes the title in.
		stop();
		sendError(title);
	}

	private void release() {
		if (player != null) {
			// The null keeps later calls from reaching a released player.
			player.release();
			player = null;
		}
	}

	/**
	 * Keeps the service in the foreground with its notification while playing; the notification
	 * stays up, in the background, while paused or preparing, and goes once stopped.
	 */
	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The list keeps a copy of the state for whoever holds it.
			playlist.state = newState;
		}
		if (newState == PlayerState.Playing) {
			startForeground(R.id.audio_player_notification, buildNotification());
		} else {
			// stopForeground(true) also removes the notification, while false leaves it showing.
			stopForeground(newState == PlayerState.Stopped);
		}
		send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	/**
	 * The notification names the track; a tap opens the audio screen without starting playback
	 * again.
	 */
	private Notification buildNotification() {
		Intent screen = new Intent(this, Audio493502.class);
		screen.putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		// Every local broadcast carries the default category, so receivers' filters must list it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		broadcaster.sendBroadcast(intent);
	}

	private void sendError(String title) {
		// The error text is error_playing_track formatted with the title, which is the track's
		// title or its uri.
		send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.error_playing_track, title)));
	}

	/**
	 * Lets a bound client decide whether the next PLAY of the paused track resumes or starts
	 * again.
	 */
	void setResumeOnPrepared(boolean resume) {
		resumeOnPrepared = resume;
	}

	PlayerState getState() {
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	private boolean isPrepared() {
		// Preparing does not count as prepared, so position and duration queries never reach a
		// player that is still preparing or already released.
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/**
	 * In milliseconds; -1 when no track is prepared.
	 */
	int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; -1 when no track is prepared.
	 */
	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True while the track in the player comes from a web server rather than the cache.
	 */
	boolean isStreaming() {
		// Checks currentItem too, because stop clears the item but leaves streaming unchanged.
		return currentItem != null && streaming;
	}

	boolean hasTrack() {
		return currentItem != null;
	}

	/**
	 * The title of the track in the player, or the no-track text.
	 */
	String getNowPlayingText() {
		return currentItem != null ? currentItem.toString() : getString(R.string.no_track);
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves a prepared track to position and reports it with POSITION_CHANGED.
	 */
	void seekTo(int position) {
		if (isPrepared()) {
			// Only POSITION_CHANGED reports the move; the play state stays as it was.
			player.seekTo(position);
			send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Without a list the mode is dropped, and getRepeatMode then reports OFF.
			playlist.repeatMode = mode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.PlayOrder getPlayOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}
}
