/*
 * Checks the track info dialog of the Audio493502 screen. Each test writes a playlist file with
 * chosen tracks, launches through a SystemDriver, opens the info from a row, and reads the
 * dialog's sections by id, with hidden sections read as null. Stream tracks point at a local
 * HttpServer whose stats handler waits on the answer latch. Holding that latch lets a test cancel
 * the lookup while it is still pending.
 */
package com.velneto.chebbilal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String ID = "Audio493502/playlist_928116_437239_493502";
    /**
     * At 81 lines, the description is taller than the scroll view, so a scroll to 300 is not
     * clamped and can be checked after recreation.
     */
    private static final String DESCRIPTION = "Notes" + "\nmore".repeat(80);
    /**
     * As the first test asserts, the fields map to 12 listeners, online (1), peak 40, maximum 100,
     * 9 unique and 128 kbps, and the rest, comma included, becomes the song title.
     */
    private static final String STATS =
        "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh driver that clears the
     * statics of the previous one.
     */
    private final SystemDriver system = new SystemDriver();
    private HttpServer server;
    /**
     * With a count of 0, the handler answers at once; cancelEndsTheLookup swaps in a count of 1
     * before serving to hold the answer back. The field is volatile because the server thread
     * reads it.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page as the stats page once answer is released; gives a stream URL on that server. */
    private String serve(String page) throws IOException {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path answers, while the stream URL handed to the playlist is /live on the same
        // port, so the stats text can come only from here.
        server.createContext("/7.html", exchange -> {
            try {
                // The handler answers after at most 20 s even if the latch is never released.
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Lists the tracks (file, title, type, ...), each described so, and opens the screen. */
    private ActivityController<Audio493502> launch(String description, String... spec)
            throws IOException {
        // The spec comes in triples, and a trailing partial triple is ignored; for example, 7
        // entries give 2 tracks.
        int n = spec.length / 3;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        String[] descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = spec[3 * i];
            titles[i] = spec[3 * i + 1];
            types[i] = spec[3 * i + 2];
            descriptions[i] = description;
        }
        // The same value serves as the playlist's id and folder, matching the sample asset folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, ID);
        expander.setTracks(files, titles, descriptions, types);
        // The file is written before launch, so the screen loads these tracks instead of expanding
        // the bundled arrays.
        system.savePlaylist(expander.build());
        return system.launch();
    }

    /** The text of a section of the showing dialog, or null when the section is hidden. */
    private static String text(int id) {
        // This throws NullPointerException if no dialog has shown or it has no view with this id.
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamShowsSongTitleAndFigures() throws IOException {
        Audio493502 activity = launch("Talk", serve(STATS), "Radio", "live").get();
        system.chooseContextItem(activity, 0, "Track info");
        // The track title and the song title from the stats page are joined by a blank line.
        assertEquals("Radio\n\nArtist - Song, live", text(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("Talk", text(R.id.description_text));
        assertNull(text(R.id.artist_text));
    }

    @Test
    public void assetShowsTitleAndDescriptionAndSurvivesRecreation() throws IOException {
        ActivityController<Audio493502> controller =
            launch(DESCRIPTION, "welcome.wav", "Welcome tone", "audio");
        system.chooseContextItem(controller.get(), 0, "Track info");
        assertEquals("Welcome tone", text(R.id.title_text));
        assertEquals(DESCRIPTION, text(R.id.description_text));
        assertNull(text(R.id.shoutcast_text));
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The scroll position is set just before recreation, to check that it is restored along
        // with the dialog.
        scroll.scrollTo(0, 300);
        controller.recreate();
        // The system reopens the managed info dialog (id 2); Robolectric's showDialog keeps no
        // managed-dialog state, so the test does.
        controller.get().showDialog(2);
        system.settle();
        assertEquals("Welcome tone", text(R.id.title_text));
        assertEquals(DESCRIPTION, text(R.id.description_text));
        scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(300, scroll.getScrollY());
    }

    @Test
    public void lookupRestoredBeforeTheListLoadsStillShowsTheInfo() throws IOException {
        ActivityController<Audio493502> controller =
            launch(DESCRIPTION, "welcome.wav", "Welcome tone", "audio");
        // Group 6 at position 0 starts the lookup. Recreating without settling first tears the
        // activity down while the lookup is still pending.
        controller.get().onContextItemSelected(new RoboMenu(controller.get()).add(6, 0, 0, "item"));
        controller.recreate();
        // The system reopens the managed progress dialog (id 3) while the list is still loading.
        controller.get().showDialog(3);
        system.settle();
        assertEquals("Welcome tone", text(R.id.title_text));
    }

    @Test
    public void failedLookupsShowTheTitleOrDropTheProgress() throws IOException {
        String stream = serve("<html><body>Server busy</body></html>");
        // The stream's page has none of the figures; the second row is a file asset.
        Audio493502 activity =
            launch("", stream, "Radio", "live", "gone.wav", "Gone", "audio").get();
        system.chooseContextItem(activity, 0, "Track info");
        // A page without figures still shows the track title, but the stream section stays hidden.
        assertEquals("Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        system.chooseContextItem(activity, 1, "Track info");
        // For the second row, all that is checked is that no progress dialog (id 3) remains.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void cancelEndsTheLookup() throws IOException {
        // The stats answer is held until after the cancel.
        answer = new CountDownLatch(1);
        Audio493502 activity = launch("Talk", serve(STATS), "Radio", "live").get();
        // The menu is driven by hand because chooseContextItem settles after the click, which
        // would wait on the held server answer.
        SystemDriver.row(activity, 0).performLongClick();
        system.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the progress dialog shown by the click.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the answer is released, settling lets the lookup finish; neither the progress
        // dialog nor the info dialog may exist afterwards.
        answer.countDown();
        system.settle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
