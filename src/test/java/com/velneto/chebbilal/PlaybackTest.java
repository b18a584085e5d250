/*
 * Drives playback end to end: each test opens the audio screen or sends intents to the service,
 * lets queued work run, then checks the service's state and the media player it created last.
 * setUp starts the sample playlist and registers a create listener, so the player field always
 * holds the newest shadow player. Comparing that field by identity shows whether an action reused
 * the player or replaced it. Every helper that acts ends with system.settle(), so assertions
 * placed after a helper see the result of that action. Tracks are compared as asset data sources,
 * and 65000 ms is the length the welcome track reports.
 */
package com.velneto.chebbilal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback driven through the audio screen's controls and the service's intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Asset paths of the sample tracks, in playlist order: rows 0, 1 and 2.
     */
    private static final String WELCOME = "welcome.wav", CHIME_HIGH = "chimes/chime_high.wav",
        CHIME_LOW = "chimes/chime_low.wav";
    /**
     * Prefix of the service's intent extras; key names are appended to it, as in EXTRA +
     * "TRACK_INDEX".
     */
    private static final String EXTRA = "com.velneto.chebbilal.extra.";
    private SystemDriver system;
    private AudioService service;
    private Audio493502 screen;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        system = new SystemDriver();
        system.playSamples();
        service = system.service(AudioService.class);
        // Each new player replaces the field, so after any action it names the player now in use.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    private void open(Intent intent) {
        // setup() takes the activity through creation to a resumed, visible state, and the screen
        // field then points at this newest instance.
        screen = Robolectric.buildActivity(Audio493502.class, intent).setup().get();
        system.settle();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        system.settle();
    }

    private void row(int position) {
        SystemDriver.row(screen, position).performClick();
        system.settle();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        system.settle();
    }

    /**
     * The group selects the context action and the position selects the row; each group is known
     * here only by the state asserted after it.
     */
    private void context(int group, int position) {
        system.selectContextItem(screen, group, position);
    }

    private void send(String action, int index) {
        // The suffix completes the action name, so "PLAY" gives
        // com.velneto.chebbilal.audio.action.PLAY, and the intent is aimed explicitly at
        // AudioService.
        system.deliver(new Intent("com.velneto.chebbilal.audio.action." + action, null, system.app,
            AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        system.settle();
    }

    private void idle(long millis) {
        // Advances the main looper's clock, so delayed callbacks such as track completion and the
        // paused-time blink fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        system.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertPlays(String track) {
        assertTrue(service.isPlaying());
        // The data source is compared with the asset path, so a track is identified by its file
        // and not by its title.
        assertEquals(system.asset(track), player.getDataSource());
    }

    private void assertShared(String text) {
        // Takes the next activity the screen started, so any unrelated start made earlier would
        // fail this check.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void controlsDriveThePlayer() {
        open(new Intent());
        // Row 1 is chime high; tapping it replaces the welcome track that opening the screen
        // started.
        row(1);
        assertPlays(CHIME_HIGH);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        ShadowMediaPlayer paused = player;
        tap(R.id.play);
        assertPlays(CHIME_HIGH);
        // Resuming keeps the paused player rather than creating a new one.
        assertSame(paused, player);
        tap(R.id.next);
        assertPlays(CHIME_LOW);
        tap(R.id.prev);
        assertPlays(CHIME_HIGH);
        // Stop is reached through the toolbar menu, not through a button.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        context(14, 2);
        assertPlays(CHIME_LOW);
        context(15, 0);
        assertPlays(WELCOME);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the bar's horizontal middle make one tap that seeks.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, 1, 0));
        }
        system.settle();
        // With a maximum of 65000 the ideal middle is 32500; the bound of 20000 leaves room for
        // where the touch actually lands.
        assertTrue(bar.getProgress() > 20000);
        // The seek must reach the service, not just move the thumb.
        assertEquals(bar.getProgress(), service.getCurrentPosition());
        context(18, 0);
        assertEquals(0, service.getCurrentPosition());
        context(16, 0);
        assertTrue(service.isPaused());
        context(17, 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void freshLaunchPlaysButNotFromTheNotification() {
        open(new Intent());
        assertPlays(WELCOME);
        // The notification's content intent is captured while playing, so it can later reopen the
        // screen exactly as the notification would.
        Intent fromNotification = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
            .getSavedIntent();
        menu(R.id.stop);
        // Opening from that intent must not restart the stopped playback.
        open(fromNotification);
        assertTrue(service.isStopped());
        // An explicit AutoPlayTrack extra picks the track to start, here row 2.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlays(CHIME_LOW);
    }

    @Test
    public void freshLaunchLeavesOngoingPlaybackAlone() {
        open(new Intent());
        row(2);
        ShadowMediaPlayer playing = player;
        // a list built on the screen is there when the service connects
        screen = Robolectric.buildActivity(TrackListTest.FlatAudio493502.class).setup().get();
        system.settle();
        // The same player shows that the second screen attached to the running track instead of
        // starting its own.
        assertSame(playing, player);
        assertPlays(CHIME_LOW);
    }

    @Test
    public void screenFollowsTheService() {
        open(new Intent());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals("Welcome tone", text(R.id.track_title));
        // 65000 ms is 65 s, that is 1 minute and 5 seconds, shown with zero-padded seconds as
        // "1:05".
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(65000, bar.getMax());
        // While playing, only the pause control is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        service.seekTo(42000);
        system.settle();
        // 42000 ms is 0 minutes and 42 seconds.
        assertEquals("0:42", text(R.id.time_current));
        assertEquals(42000, bar.getProgress());
        tap(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Registering an IOException for chime low's data source makes the player fail when that
        // track is opened.
        ShadowMediaPlayer.addException(system.asset(CHIME_LOW), new IOException());
        row(2);
        assertTrue(service.isStopped());
        // After the failure, the title is replaced by a message that names the track.
        assertEquals("Unable to play chime low", text(R.id.track_title));
    }

    @Test
    public void finishedTrackAdvancesByRepeatAndShuffle() {
        open(new Intent());
        // With no repeat, a finished track moves on to the next row, and the end of the last row
        // stops playback.
        idle(65000);
        assertPlays(CHIME_HIGH);
        idle(65000);
        assertPlays(CHIME_LOW);
        idle(65000);
        assertTrue(service.isStopped());
        // Single repeat plays the same track again, but through a fresh player, as assertNotSame
        // shows.
        menu(R.id.repeat_mode_single);
        row(1);
        ShadowMediaPlayer first = player;
        idle(65000);
        assertPlays(CHIME_HIGH);
        assertNotSame(first, player);
        menu(R.id.repeat_mode_all);
        // Repeat all wraps from the last row, chime low, back to welcome.
        idle(65000);
        assertPlays(CHIME_LOW);
        idle(65000);
        assertPlays(WELCOME);
        menu(R.id.shuffle_mode_on);
        // A fixed shuffle order makes the sequence predictable: welcome sits at order position 0,
        // so row 2 plays next and then row 1.
        service.getPlaylist().shuffleOrder = Arrays.asList(0, 2, 1);
        idle(65000);
        assertPlays(CHIME_LOW);
        idle(65000);
        assertPlays(CHIME_HIGH);
    }

    /** The manager's load request; SystemDriver delivers one intent object only once. */
    private PendingIntent loadIntent(int code) {
        // The request code lets callers get two PendingIntents for the same load intent that are
        // not equal.
        return PendingIntent.getService(system.app, code,
            Audio493502_PlaylistManager.createLoadIntent(system.app, "Audio493502_playlist.json"), 0);
    }

    @Test
    public void playForAListItLacksWaitsForTheLoad() throws Exception {
        List<String> errors = new ArrayList<>();
        // A filter that lists the default category still matches a broadcast with no categories,
        // so adding it loses nothing.
        IntentFilter filter = new IntentFilter("com.velneto.chebbilal.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        // The play request names the sample playlist, the track to start and its title, plus the
        // manager's action prefix and the load request the service may send.
        Intent play = new Intent(service.getPlayAction(), null, system.app, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", SystemDriver.SAMPLES)
            .putExtra(EXTRA + "TITLE", "chime high")
            .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio493502_PlaylistManager.getActionPrefix())
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", loadIntent(0));
        system.deliver(play);
        system.settle();
        // With no saved list yet, exactly one error arrives, naming the title passed in the
        // intent.
        assertEquals(Arrays.asList("Unable to play chime high"), errors);
        assertTrue(service.isStopped());
        Resources r = system.app.getResources();
        // Builds the sample playlist from the app's file and title resources, with empty arrays
        // for the other two fields, and saves it.
        system.savePlaylist(new Playlist.PlaylistExpander(SystemDriver.SAMPLES, SystemDriver.SAMPLES)
            .populate(r.getStringArray(R.array.Audio493502_track_files),
                r.getStringArray(R.array.Audio493502_track_titles), new String[0], new String[0]).build());
        // Request code 1 gives a load request that differs from the one already used.
        system.deliver(play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", loadIntent(1)));
        system.settle();
        assertPlays(CHIME_HIGH);
        // The loaded list, not one built in the test, must now be the service's playlist.
        assertEquals(SystemDriver.SAMPLES, service.getPlaylist().id);
    }

    @Test
    public void playForAListItLacksTakesTheExpandedList() {
        // The play request arrives first, for a playlist the service does not hold.
        system.deliver(new Intent(service.getPlayAction(), null, system.app, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", SystemDriver.SAMPLES));
        // The manager's current playlist is set before the expansion is delivered.
        Audio493502_PlaylistManager.setCurrentPlaylist(
            new Playlist.PlaylistExpander(SystemDriver.SAMPLES, SystemDriver.SAMPLES).build());
        system.deliver(system.expandIntent());
        system.settle();
        // Once the expansion arrives, the pending play for row 1 goes ahead.
        assertPlays(CHIME_HIGH);
    }

    @Test
    public void shuffleAndRepeatModes() {
        open(new Intent());
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The play button's filter is the accent colour that marks an active mode.
        Object accent = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(accent, shuffle.getColorFilter());
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(accent, shuffle.getColorFilter());
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, service.getPlayOrder());
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The mode advances in a cycle: tap 1 gives values()[1], tap 2 gives values()[2], and
            // tap 3 wraps to values()[0].
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service.getRepeatMode());
            // Only the first two taps leave a repeat mode on, so only then is the indicator
            // accented.
            assertEquals(i < 2, accent.equals(repeat.getColorFilter()));
        }
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        // Mode changes are stored in this preferences file under their enum names.
        SharedPreferences prefs = screen.getSharedPreferences("com.velneto.chebbilal.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        // Rebuilding the menu checks that its checked items come from the modes as they stand.
        screen.invalidateOptionsMenu();
        system.settle();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsPlainText() {
        open(new Intent().putExtra("fromNotification", true));
        // The first share expects the text for no track; the context-menu share then names row 2,
        // and the last share names the track playing.
        menu(R.id.share);
        assertShared("Listening to Audio");
        system.chooseContextItem(screen, 2, "Share");
        assertShared("Listening to chime low");
        row(1);
        menu(R.id.share);
        assertShared("Listening to chime high");
    }

    @Test
    public void serviceOpensFilesAndStreams() {
        Playlist list = new Playlist();
        // One local file path and one http stream, each given a 1000 ms duration below so the
        // shadow player can prepare it.
        list.items.add(new AudioItem("/sdcard/Music/a.mp3", "File", "", null));
        list.items.add(new AudioItem("http://localhost/live", "Live", "", null));
        for (AudioItem item : list.items) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        service.setPlaylist(list);
        // Index -1 names no row; PLAY then starts the current item, which is the first one here.
        send("PLAY", -1);
        assertEquals(DataSource.toDataSource("/sdcard/Music/a.mp3"), player.getDataSource());
        assertTrue(service.isPlaying() && !service.isStreaming());
        send("PAUSE", -1);
        ShadowMediaPlayer paused = player;
        send("PLAY", -1);
        assertSame(paused, player);
        assertTrue(service.isPlaying());
        send("NEXT", -1);
        assertEquals(DataSource.toDataSource("http://localhost/live"), player.getDataSource());
        assertTrue(service.isPlaying() && service.isStreaming());
        // A player error on the stream stops playback and clears the streaming flag.
        player.invokeErrorListener(1, 0);
        system.settle();
        assertTrue(service.isStopped() && !service.isStreaming());
        // The stream stays the current item after the error, so PLAY opens it again.
        send("PLAY", -1);
        assertEquals(DataSource.toDataSource("http://localhost/live"), player.getDataSource());
    }
}
