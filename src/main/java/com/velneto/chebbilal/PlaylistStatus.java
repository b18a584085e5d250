/*
 * The steps of loading, expanding and saving the playlist file, each with running, finished and
 * failed values, plus UNKNOWN.
 */
package com.velneto.chebbilal;

/**
 * What the playlist manager last did with the playlist file. The name is stored in
 * SharedPreferences, so a renamed constant no longer reads back.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
