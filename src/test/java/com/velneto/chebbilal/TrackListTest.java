/*
 * Each test builds its own SystemDriver and prepares preferences or files before launch. It then
 * checks the result through row titles, the adapter's Playlist, the manager's stored status and
 * the intents queued for services. FlatAudio493502 replaces only the track files array, so the
 * screen takes its path for lists without folders. The last test steps through stop and restart by
 * hand to see which request each manager status leads to.
 */
package com.velneto.chebbilal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The track list jobs of the audio screen: the two ways it gets its list, refresh, stop and restart. */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

    private static final String FOLDER = "Audio493502/playlist_928116_437239_493502";

    /** The screen with a track files array whose entries are all single tracks. */
    public static class FlatAudio493502 extends Audio493502 {
        /**
         * This is built once and cached, so every call returns the same Resources.
         */
        private Resources flat;

        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            if (flat == null) {
                // The wrapper shares the real assets, metrics and configuration; only the files
                // array is replaced, and every other id falls through to the real value.
                flat = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return id == R.array.Audio493502_track_files
                            ? new String[] {"welcome.wav", "chimes/chime_low.wav"} : super.getStringArray(id);
                    }
                };
            }
            return flat;
        }
    }

    /**
     * This throws NullPointerException if the row was not laid out.
     */
    private static String rowTitle(Audio493502 activity, int position) {
        return ((android.widget.TextView) SystemDriver.row(activity, position).findViewById(R.id.track_row_title)).getText().toString();
    }

    private static Playlist listOf(Audio493502 activity) {
        return ((AudioTrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void expandableListIsExpandedSavedAndHandedToTheServiceWithTheStoredModes() {
        SystemDriver system = new SystemDriver();
        // The modes are stored before launch, so the screen reads them on start; commit writes
        // them before returning.
        system.app.getSharedPreferences("com.velneto.chebbilal.AudioActivity", 0).edit()
            .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio493502 activity = system.<Audio493502>launch().get();
        // The second row's title comes from expansion, which shows the expanded list replaced the
        // array entries.
        assertEquals("chime high", rowTitle(activity, 1));
        Playlist shown = listOf(activity);
        assertEquals(Playlist.PlayOrder.SHUFFLE, shown.playOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        // The service holds an equal list with the same modes.
        assertTrue(shown.isSameAs(system.service(AudioService.class).getPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Audio493502_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio493502_playlist.json").exists());
    }

    @Test
    public void freshPlaylistFileIsLoadedInsteadOfExpanding() throws Exception {
        SystemDriver system = new SystemDriver();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, FOLDER);
        expander.setTracks(new String[] {"welcome.wav"}, new String[] {"Saved"}, new String[] {""}, new String[] {"audio"});
        system.savePlaylist(expander.build());
        Audio493502 activity = system.<Audio493502>launch().get();
        // One row shows that the saved file was loaded rather than the arrays expanded.
        assertEquals(1, listOf(activity).size());
        assertEquals("Saved", rowTitle(activity, 0));
    }

    @Test
    public void listWithoutFoldersIsBuiltFromTheArraysWithoutTheManager() {
        SystemDriver system = new SystemDriver();
        // The activity is built directly rather than through launch, so settling is done here.
        ActivityController<FlatAudio493502> controller = Robolectric.buildActivity(FlatAudio493502.class).setup();
        system.settle();
        Audio493502 activity = controller.get();
        assertEquals("Welcome tone", rowTitle(activity, 0));
        assertEquals("Chimes", rowTitle(activity, 1));
        assertEquals(FOLDER, listOf(activity).folder);
        // UNKNOWN shows that the manager never ran for this list.
        assertEquals(PlaylistStatus.UNKNOWN, Audio493502_PlaylistManager.readStatus(activity));
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrExpandFails() {
        SystemDriver system = new SystemDriver();
        Audio493502 activity = system.<Audio493502>launch().get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        Playlist before = listOf(activity);
        // The refresh action view stays expanded as a progress sign until the manager answers.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        system.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The list is a new object but equal to the old one.
        assertTrue(listOf(activity) != before && listOf(activity).isSameAs(before));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The current playlist is cleared before the EXPAND is delivered; the test expects this to
        // end in ERROR_EXPANDING with the progress hidden.
        Audio493502_PlaylistManager.setCurrentPlaylist(null);
        system.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio493502_PlaylistManager.readStatus(activity));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpandsByTheManagersStatus() {
        SystemDriver system = new SystemDriver();
        ActivityController<Audio493502> controller = system.launch();
        // The queue is cleared, so the first intent after stop is the one that stop sends.
        shadowOf(system.app).clearStartedServices();
        controller.pause().stop();
        // The intent is taken off the queue to check its action, so it is delivered by hand.
        Intent save = shadowOf(system.app).getNextStartedService();
        assertTrue(save.getAction().endsWith("action.SAVE"));
        system.deliver(save);
        system.settle();
        assertEquals(PlaylistStatus.SAVED, Audio493502_PlaylistManager.readStatus(controller.get()));

        // After SAVED, restarting is expected to ask the manager to LOAD.
        controller.restart();
        assertTrue(shadowOf(system.app).getNextStartedService().getAction().endsWith("action.LOAD"));
        system.settle();
        controller.pause().stop();
        system.settle();

        // Delivering EXPAND by hand sets the status to EXPANDED, after which a restart is expected
        // to request EXPAND again.
        system.deliver(system.expandIntent());
        system.settle();
        assertEquals(PlaylistStatus.EXPANDED, Audio493502_PlaylistManager.readStatus(controller.get()));
        controller.restart();
        assertTrue(shadowOf(system.app).getNextStartedService().getAction().endsWith("action.EXPAND"));
    }
}
