package com.velneto.chebbilal;

import android.widget.Toast;

final class Audio493502$19 implements Runnable {
	final Audio493502 activity;
	Audio493502$19(Audio493502 activity)
	{
		super();
		this.activity=activity;
	}
	/**
	 * Dismisses dialog 3 and shows a toast instead of the track info dialog.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
