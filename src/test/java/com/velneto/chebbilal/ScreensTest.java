/*
 * Checks the app's screens outside playback: start-up defaults and push client settings, the
 * shared toolbar menu and up navigation, the about screen and its analytics notice, the
 * notifications switch, two views with custom measuring, the colours the audio controls take from
 * the toolbar, and the go-to-track toast. Helpers find toolbar children by type, tap menu entries,
 * and open the activity a tap started after checking that its intent targets the expected class.
 * Tests that change the locale call AppInitializer.init again before checking its effect.
 */
package com.velneto.chebbilal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.onesignal.OneSignal;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * These fields are created for each test, since JUnit makes a new instance for every test
     * method.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static Toolbar toolbar(Activity a) {
        return a.findViewById(R.id.toolbar);
    }

    /**
     * Returns the toolbar's first direct child of the type, such as the navigation ImageButton or
     * the title TextView; if there is none, the test fails.
     */
    private static <T extends View> T child(Toolbar bar, Class<T> type) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (type.isInstance(bar.getChildAt(i))) {
                return type.cast(bar.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the toolbar");
    }

    /** Taps an entry of the screen's own options menu; returns the screen it started. */
    private static Intent pick(Activity a, int id) {
        // performIdentifierAction returns false when no item has the id, so a missing entry fails
        // here and not later on a null intent.
        assertTrue(toolbar(a).getMenu().performIdentifierAction(id, 0));
        return shadowOf(a).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Checks that the tap started the expected screen before building it from that same
        // intent.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean subscribed() {
        // Reads the user's subscription setting as the push client now holds it.
        return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserSubscriptionSetting();
    }

    private static int exactly(int size) {
        // An EXACTLY spec forces the given size, so measuring does not depend on any window.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void startAppliesDefaultsThenSavedSettingsAndConfiguresPush() {
        // the first run is this test's start
        assertTrue(prefs.getBoolean(Analytics.KEY_ENABLED, false));
        // No privacy notice is required at first start.
        assertFalse(PrivacyUtils.isNoticeRequired());
        // The push client's start settings must hold the application context, in-focus display as
        // a notification, and unsubscribing when notifications are disabled.
        OneSignal.Builder push = OneSignal.getStartSettings();
        assertSame(app, push.context);
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, push.displayOption);
        assertTrue(push.unsubscribeWhenNotificationsAreDisabled);
        // a later run takes the device's settings
        RuntimeEnvironment.setQualifiers("de-rDE");
        AppInitializer.init(app);
        // After initialising again under the de-rDE qualifiers, a privacy notice is required.
        assertTrue(PrivacyUtils.isNoticeRequired());
        // Turning the notifications preference off must unsubscribe the push client, as
        // subscribed() then shows.
        prefs.edit().putBoolean(NotificationPrefs.KEY_NOTIFICATIONS, false).commit();
        assertFalse(subscribed());
    }

    @Test
    public void commonMenuOpensAboutAndSettingsAndUpShowsWhenTheParentIsReachable() {
        SystemDriver system = new SystemDriver();
        // Launched normally, this screen is the root of its task.
        Activity root = system.launch().get();
        assertEquals(AndromoAboutActivity.class.getName(), pick(root, R.id.menu_about).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), pick(root, R.id.menu_settings).getComponent().getClassName());
        // opened from the launcher it is its task's root: no arrow, and home does nothing
        assertNull(toolbar(root).getNavigationIcon());
        shadowOf(root).clickMenuItem(android.R.id.home);
        assertFalse(root.isFinishing());
        ActivityController<Audio493502> second = Robolectric.buildActivity(Audio493502.class);
        // The task-root flag is set before setup, so the activity already sees it while it is
        // created.
        shadowOf(second.get()).setIsTaskRoot(false);
        Activity opened = second.setup().get();
        system.settle();
        assertNotNull(toolbar(opened).getNavigationIcon());
        // The navigation arrow is the toolbar's ImageButton, and clicking it finishes the screen.
        child(toolbar(opened), ImageButton.class).performClick();
        assertTrue(opened.isFinishing());
    }

    @Test
    public void aboutShowsTheAppAndItsBackArrowClosesIt() {
        Activity about = open(AndromoAboutActivity.class,
            pick(new SystemDriver().launch().get(), R.id.menu_about));
        assertEquals("About Chebbilal", toolbar(about).getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        // The notice shows here because analytics is on by default.
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        child(toolbar(about), ImageButton.class).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutNoticeNeedsAnalyticsOnOrPrivacyRules() {
        prefs.edit().putBoolean(Analytics.KEY_ENABLED, false).commit();
        // With analytics off and the default locale, the notice is hidden.
        View notice = Robolectric.setupActivity(AndromoAboutActivity.class).findViewById(R.id.analytics_notice);
        assertEquals(View.GONE, notice.getVisibility());
        RuntimeEnvironment.setQualifiers("fr-rFR");
        AppInitializer.init(app);
        // After switching to fr-rFR and initialising again, the notice shows although analytics is
        // still off.
        notice = Robolectric.setupActivity(AndromoAboutActivity.class).findViewById(R.id.analytics_notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
    }

    @Test
    public void settingsSwitchReachesThePushClient() {
        SettingsActivity settings = open(SettingsActivity.class,
            pick(new SystemDriver().launch().get(), R.id.menu_settings));
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)
            settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        TwoStatePreference on = (TwoStatePreference) fragment.findPreference(NotificationPrefs.KEY_NOTIFICATIONS);
        assertTrue(on.isChecked());
        RecyclerView list = fragment.getListView();
        // The list must be measured and laid out before it has view holders to click.
        list.measure(exactly(480), exactly(800));
        list.layout(0, 0, 480, 800);
        // Row 0 is the notifications switch, so one click turns it off and the push client
        // follows.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(on.isChecked());
        assertFalse(subscribed());
    }

    @Test
    public void aboutIconFitsTheCapOfItsNamedAncestor() {
        Activity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        View root = about.findViewById(R.id.about_root), icon = about.findViewById(R.id.app_icon);
        for (int pass = 0; pass < 2; pass++) { // the cap reads the ancestor's last measured size
            icon.requestLayout();
            root.measure(exactly(400), exactly(600));
        }
        // square 48 px icon in at most 400 * 0.5 by 600 * 0.25
        assertEquals(150, icon.getMeasuredWidth());
        assertEquals(150, icon.getMeasuredHeight());
        // with no ancestor of that id, the walk ends at the window and no cap applies
        root.setId(View.NO_ID);
        icon.requestLayout();
        root.measure(exactly(400), exactly(600));
        assertTrue(icon.getMeasuredWidth() > 150);
    }

    @Test
    public void aspectAdjustSizesTheOtherSideFromTheDrawable() {
        // The drawable is 100 by 50 in an exact 200 by 300 box: with "width" the width stays 200
        // and the height becomes 200 * 50 / 100 = 100; with "height" the height stays 300 and the
        // width becomes 300 * 100 / 50 = 600; with both, the result matches "width".
        assertArrayEquals(new int[] {200, 100}, measured("width"));
        assertArrayEquals(new int[] {600, 300}, measured("height"));
        assertArrayEquals(new int[] {200, 100}, measured("width|height"));
    }

    private int[] measured(String adjust) {
        AspectRatioImageView view = new AspectRatioImageView(app,
            Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, adjust).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.measure(exactly(200), exactly(300));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void controlsTakeTheToolbarColours() {
        Activity audio = new SystemDriver().launch().get();
        Toolbar bar = toolbar(audio);
        int title = child(bar, TextView.class).getCurrentTextColor();
        // Keeps the title colour's RGB and sets its alpha to 0xB3, so 0xFFFFFFFF becomes
        // 0xB3FFFFFF.
        int secondary = 0xB3000000 | (title & 0xFFFFFF); // secondary text of the dark toolbar theme
        // Transport buttons are tinted with the full title colour.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            assertEquals(new PorterDuffColorFilter(title, PorterDuff.Mode.SRC_IN),
                ((ImageView) audio.findViewById(id)).getColorFilter());
        }
        // Mode indicators are tinted with the dimmed colour.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(new PorterDuffColorFilter(secondary, PorterDuff.Mode.SRC_IN),
                ((ImageView) audio.findViewById(id)).getColorFilter());
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertEquals(title, ((TextView) audio.findViewById(id)).getCurrentTextColor());
        }
        // The control bar's background colour must equal the toolbar's.
        assertEquals(((ColorDrawable) bar.getBackground()).getColor(),
            ((ColorDrawable) audio.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        // No samples are started before this launch, and the entry must say in a toast that
        // nothing is playing.
        Activity audio = new SystemDriver().launch().get();
        assertTrue(toolbar(audio).getMenu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
