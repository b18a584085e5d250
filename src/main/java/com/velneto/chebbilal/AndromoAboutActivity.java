package com.velneto.chebbilal;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// The system-bar background flag must be added first, or setStatusBarColor has no
			// visible effect.
			window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
		}

		setContentView(R.layout.about_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			// If the layout has no toolbar, getSupportActionBar below may return null, so the
			// title and up button are skipped and the screen still opens.
			setSupportActionBar(toolbar);
		}
		else
		{
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.show();
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			// about_dialog_title is a format string, and the app name fills its placeholder.
			ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		TextView t = (TextView) findViewById(R.id.app_version);
		if (t != null)
		{
			// Html.fromHtml lets the formatted version text carry markup such as bold, as the
			// developer line also does.
			t.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getAppVersion(this))));
		}

		t = (TextView) findViewById(R.id.app_developer);
		if (t != null)
		{
			t.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			t.setVisibility(View.VISIBLE);
		}

		t = (TextView) findViewById(R.id.build_version);
		if (t != null)
		{
			t.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}

		t = (TextView) findViewById(R.id.copyright);
		if (t != null)
		{
			t.setText(getString(R.string.about_dialog_copyright, "2019"));
		}

		View v = findViewById(R.id.analytics_notice);
		if (v != null)
		{
			// The notice shows when analytics is enabled or privacy rules require it. Otherwise it
			// is set to GONE, so it also takes no layout space.
			boolean showNotice = Analytics.isEnabled(this) || PrivacyUtils.isNoticeRequired();
			v.setVisibility(showNotice ? View.VISIBLE : View.GONE);
		}

		// Separator
		v = findViewById(R.id.about_separator);
		if (v != null)
		{
			v.setVisibility(View.VISIBLE);
		}

		// About Andromo
		v = findViewById(R.id.about_andromo);
		if (v != null)
		{
			v.setVisibility(View.GONE);
		}

		// Andromo Logo
		v = findViewById(R.id.andromo_logo);
		if (v != null)
		{
			v.setVisibility(View.GONE);
		}

		// Andromo Banner
		v = findViewById(R.id.andromo_banner);
		if (v != null)
		{
			v.setVisibility(View.GONE);
		}

		// Custom text
		t = (TextView) findViewById(R.id.custom_text);
		if (t != null)
		{
			t.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle Back button in the toolbar
		if (item.getItemId() == android.R.id.home)
		{
			// Finishing does not consume the event: the item still goes to the superclass, and
			// that result is returned.
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// This pairs with onActivityStop in onStop, so analytics covers the visible period under
		// the "About App" label.
		Analytics.onActivityStart(this, "About App");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Analytics.onActivityStop(this);
	}
}
