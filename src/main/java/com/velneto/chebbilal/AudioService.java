package com.velneto.chebbilal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: the playback helper replaces this with the real service.
public class AudioService extends Service {

	enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	public int startPosition;
	private Playlist playlist;

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	void setResumeOnPrepared(boolean resume) {
	}

	PlayerState getState() {
		return PlayerState.Stopped;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	String getPlayAction() {
		return "com.velneto.chebbilal.audio.action.PLAY";
	}

	String getPauseAction() {
		return "com.velneto.chebbilal.audio.action.PAUSE";
	}

	String getStopAction() {
		return "com.velneto.chebbilal.audio.action.STOP";
	}

	String getPreviousAction() {
		return "com.velneto.chebbilal.audio.action.PREVIOUS";
	}

	String getNextAction() {
		return "com.velneto.chebbilal.audio.action.NEXT";
	}

	int getCurrentPosition() {
		return -1;
	}

	int getDuration() {
		return -1;
	}

	boolean isPlaying() {
		return false;
	}

	boolean isPaused() {
		return false;
	}

	boolean isStopped() {
		return true;
	}

	boolean isStreaming() {
		return false;
	}

	boolean hasTrack() {
		return false;
	}

	String getNowPlayingText() {
		return "";
	}

	AudioItem getCurrentItem() {
		return null;
	}

	void seekTo(int position) {
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
	}

	Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	Playlist.PlayOrder getPlayOrder() {
		return Playlist.PlayOrder.SEQUENTIAL;
	}

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}
}
