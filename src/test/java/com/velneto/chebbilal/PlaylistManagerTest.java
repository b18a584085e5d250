/*
 * Runs the playlist manager service through its SAVE, LOAD, EXPAND and CANCEL actions and checks
 * both the status it stores and the broadcasts it sends. listen() records each broadcast as its
 * action suffix plus any status extra, for example "PLAYLIST_NOT_LOADED STALE". run() clears that
 * record, starts all the given intents before settling, then reads the stored status. Because the
 * record is cleared on each run, each assertion on heard covers only that run's intents.
 */
package com.velneto.chebbilal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist manager's statuses and broadcasts, as its callers start it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Command actions are built as prefix + "action." and replies as prefix + "broadcast.".
     */
    private static final String PREFIX = Audio493502_PlaylistManager.getActionPrefix();
    private static final String FILE = "Audio493502_playlist.json";
    private final List<String> heard = new ArrayList<>();
    private SystemDriver system;

    @Before
    public void listen() {
        system = new SystemDriver();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.velneto.chebbilal.PlaylistManager.extra.STATUS");
                // The extra 10 characters skip "broadcast.", so PREFIX +
                // "broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent command(String action, String file, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, system.app, Audio493502_PlaylistManager.class);
        intent.putExtra("com.velneto.chebbilal.PlaylistManager.extra.FILENAME", file);
        // The maximum age in milliseconds matters for LOAD; SAVE and CANCEL pass 0.
        intent.putExtra("com.velneto.chebbilal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private PlaylistStatus run(Intent... intents) {
        heard.clear();
        for (Intent intent : intents) {
            // Starting every intent before settling lets a CANCEL be queued ahead of the work it
            // cancels.
            system.app.startService(intent);
        }
        system.settle();
        return Audio493502_PlaylistManager.readStatus(system.app);
    }

    private static Playlist sample() {
        // Two tracks, the second an https stream typed live, with repeat and order set away from
        // their defaults and a current index of 1, so a round trip must keep each of these.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "folder");
        expander.setTracks(new String[] {"a.wav", "https://example.invalid/b.mp3"}, new String[] {"A", "B"},
            new String[] {"first", ""}, new String[] {"audio", "live"});
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.playOrder = Playlist.PlayOrder.SHUFFLE;
        Playlist playlist = expander.build();
        playlist.setCurrentIndex(1);
        // The artist is set after building, so it comes back only if the items themselves are
        // written out.
        playlist.items.get(0).artist = "Artist";
        return playlist;
    }

    @Test
    public void savedListLoadsBackEqualWhileFresh() {
        Playlist saved = sample();
        Audio493502_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(PlaylistStatus.SAVED, run(command("SAVE", FILE, 0)));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);

        Audio493502_PlaylistManager.setCurrentPlaylist(null);
        // With the current playlist cleared, a load allowing 60000 ms finds the just-saved file
        // fresh and restores it.
        assertEquals(PlaylistStatus.FRESH, run(command("LOAD", FILE, 60000)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        Playlist loaded = Audio493502_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Arrays.asList(saved.id, saved.folder, saved.playOrder, saved.repeatMode, 1),
            Arrays.asList(loaded.id, loaded.folder, loaded.playOrder, loaded.repeatMode, loaded.getCurrentIndex()));
        // The "live" type must come back as a track type that reports a live stream.
        assertTrue(loaded.getItem(1).trackType.isLiveStream());
    }

    @Test
    public void loadRefusesStaleMissingAndUnnamedFiles() {
        Audio493502_PlaylistManager.setCurrentPlaylist(sample());
        run(command("SAVE", FILE, 0));
        File file = system.app.getFileStreamPath(FILE);
        // 90,000,000 ms is 25 hours, older than the 86,400,000 ms (24 hours) that the next load
        // allows.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 90000000L));
        assertEquals(PlaylistStatus.STALE, run(command("LOAD", FILE, 86400000L)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), heard);
        // A maximum age of 0 loads the same aged file, so zero sets no age limit.
        assertEquals(PlaylistStatus.FRESH, run(command("LOAD", FILE, 0)));

        assertEquals(PlaylistStatus.NOT_FOUND, run(command("LOAD", "missing.json", 0)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
        // An empty file name is reported as a load error, not as not found.
        assertEquals(PlaylistStatus.ERROR_LOADING, run(command("LOAD", "", 0)));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), heard);
    }

    @Test
    public void cancelStopsTheQueuedWorkAndSavingNothingIsAnError() {
        Audio493502_PlaylistManager.setCurrentPlaylist(sample());
        run(command("SAVE", FILE, 0));
        // The cancel runs before the queued load, so the load reports that it was cancelled and
        // broadcasts an error.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, run(command("CANCEL", null, 0), command("LOAD", FILE, 0)));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run(command("CANCEL", null, 0), command("EXPAND", FILE, 0)));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard);

        Audio493502_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to save, and that is reported as an error.
        assertEquals(PlaylistStatus.ERROR_SAVING, run(command("SAVE", FILE, 0)));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), heard);
    }
}
