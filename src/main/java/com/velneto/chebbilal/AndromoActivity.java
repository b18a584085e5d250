/*
 * Subclasses supply the layout and the analytics names, and may override the toolbar, Up and
 * colour hooks. The base drives the lifecycle. onCreate colours the status bar, sets the content
 * and installs the toolbar. onPostCreate reads back the toolbar colours. onStart reports the
 * screen and schedules one delayed ad load. onOptionsItemSelected handles Up, About and Settings
 * for every screen.
 */
package com.velneto.chebbilal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the toolbar, adds the common About and
 * Settings menu items, reports the screen to Analytics and tells the subclass the toolbar's
 * colours once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected Toolbar toolbar;
	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set once the delayed ad load is posted, so later onStart calls, such as on return from
	 * another screen, do not post again. It belongs to the instance, so a recreated activity posts
	 * anew.
	 */
	private boolean delayedAdLoadPosted;

	/**
	 * Sets the screen's layout; called from onCreate before the toolbar is looked up.
	 */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * True when the subclass colours the status bar itself; otherwise the base gives it the
	 * theme's colorPrimaryDark.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The classes, relative to the package, that this screen can go up to.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * Whether the toolbar shows the home-as-up arrow.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Called once the views exist, with the toolbar's background colour (-1 when it has none) and
	 * its title's text colour.
	 */
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
	}

	/**
	 * Called once, a moment after the first start, to load ads that can wait.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStatusBarColor exists only from Lollipop on, so older devices keep the system colour.
		if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
		}
		// The layout must be in place before findViewById can find R.id.toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without a toolbar view leaves toolbar null, which also skips
			// onToolbarSwatchReady in onPostCreate.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar ab = getSupportActionBar();
				if (ab != null) {
					boolean up = isParentReachable();
					ab.setDisplayHomeAsUpEnabled(up);
					ab.setHomeButtonEnabled(up);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// Only a plain ColorDrawable yields a colour; a gradient, an image or no background
			// gives -1.
			int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
			onToolbarSwatchReady(color, ThemeUtils.getTextColor(toolbar.getContext()));
		}
	}

	protected void setToolbarTitle(int resId) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(resId);
		} else {
			// Without a support action bar (toolbar disabled or absent), the activity's own title
			// is set instead.
			setTitle(resId);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// For example, type "Audio" and title "Songs" give "Audio: Songs", or "Audio detail:
		// Songs" on a detail screen.
		Analytics.onActivityStart(this, getActivityTypeForAnalytics()
				+ (isDetailActivity() ? " detail: " : ": ") + getActivityTitleForAnalytics());
		if (!delayedAdLoadPosted) {
			delayedAdLoadPosted = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The activity may be finishing by the time the second has passed, and then no
					// ads are loaded.
					if (!isFinishing()) {
						onDelayedAdLoad();
					}
				}
			}, 1000L);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.onActivityStop(this);
	}

	/**
	 * Adds the common items after the screen's own; returns true so the menu shows.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		// This three-argument form overrides nothing, so a subclass must call it from its own
		// onCreateOptionsMenu for the common items to appear.
		if (addCommonItems) {
			inflater.inflate(R.menu.andromo_common_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// When isParentReachable is true, Up finishes this screen and so returns to the one below
		// it in the task; it does not start a parent. When it is false, the home item falls
		// through to the superclass.
		if (id == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		} else if (id == R.id.menu_about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		} else if (id == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether Up has somewhere to go.
	 */
	static class ParentNavigation {

		/**
		 * A parent is reachable when the activity was opened from another screen of its task, so
		 * Up returns there. style names the toolbar's look, which shows the arrow in either case.
		 */
		boolean isParentReachable(Activity activity, String style) {
			// isTaskRoot is false when another activity lies below this one in the task, such as
			// the list that opened a detail screen.
			return !activity.isTaskRoot();
		}
	}
}
