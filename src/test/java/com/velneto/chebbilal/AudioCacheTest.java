/*
 * Robolectric tests of the audio cache, driven through the Audio493502 screen. launch starts a
 * local HttpServer that sends BODY in two halves, saves a one-track playlist pointing at it and
 * opens the screen; context menu selections then start, cancel or delete the download, and the
 * tests check the cache records, the files on disk, notifications and broadcasts. Several tests
 * run a second case in which the cache switches to another file or the service ends before the
 * queued work runs.
 */
package com.velneto.chebbilal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String PLAY = "com.velneto.chebbilal.audio.action.PLAY";
    /**
     * 50000 bytes, so the body is large enough to be sent in two writes with a pause between them.
     */
    private static final byte[] BODY = new byte[50000];
    /**
     * One SystemDriver per test, used to save the playlist, launch the screen, deliver intents and
     * run queued work.
     */
    private final SystemDriver system = new SystemDriver();
    /**
     * Counted down once the first half of the body is written, so the cancel test can act while
     * the download is mid-transfer.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private HttpServer server;
    private String uri;
    private ActivityController<Audio493502> screen;
    private Audio493502 activity;
    private AudioCacheService cache;

    static {
        // A varied fill rather than all zeros, so assertArrayEquals catches a dropped, doubled or
        // shifted chunk.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    /** Serves BODY as this content type, the second half after a pause; opens a list of it. */
    private void launch(String type, long pauseMillis) throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back when uri is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full Content-Length is declared up front, which is what the progress
            // notification's maximum is checked against.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                // The latch is released before the pause, so the test can go on while the second
                // half is still held back.
                halfSent.countDown();
                SystemDriver.sleep(pauseMillis);
                out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            } catch (java.io.IOException ignored) {
                // the downloader hung up
            }
        });
        server.start();
        // The "/track.mp3" path is ignored by the server, whose single context at "/" answers
        // every path the same way.
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        String folder = "Audio493502/playlist_928116_437239_493502";
        // One track with the local server's URI, so track index 0 is the only one the screen can
        // play.
        Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(folder, folder);
        list.setTracks(new String[] {uri}, new String[] {"Track"}, new String[] {""},
            new String[] {"audio"});
        system.savePlaylist(list.build());
        screen = system.launch();
        activity = screen.get();
        cache = system.service(AudioCacheService.class);
    }

    /**
     * The server runs on its own threads, so it is stopped after each test to free the port; tests
     * that never call launch leave it null.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void on(String action, Consumer<Intent> then) {
        IntentFilter filter = new IntentFilter(action);
        // The filter asks for the default category so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                then.accept(intent);
            }
        }, filter);
    }

    /**
     * The status of the test track's cache record.
     */
    private CacheItem.CacheStatus status() {
        return cache.getItem(uri).status;
    }

    @Test
    public void downloadShowsProgressThenAutoplays() throws Exception {
        launch("audio/mpeg", 0);
        // Each PROGRESS broadcast snapshots the current download notification, so progress.get(0)
        // is the one after the first chunk.
        NotificationManager notifications = system.app.getSystemService(NotificationManager.class);
        List<Notification> progress = new ArrayList<>();
        on("com.velneto.chebbilal.FileDownloader.broadcast.PROGRESS", i -> progress.add(
            shadowOf(notifications).getNotification(R.id.audio_download_notification)));
        List<Intent> plays = new ArrayList<>();
        // At the moment the download ends, any PLAY intents started so far are collected, which
        // shows that autoplay was asked for by then.
        on(AudioCacheService.ACTION_DOWNLOADED, i -> shadowOf(system.app).getAllStartedServices()
            .stream().filter(s -> PLAY.equals(s.getAction())).forEach(plays::add));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every created player reports a 1000 ms length with no preparation delay, so it can be
        // prepared from any data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        system.selectContextItem(activity, 11, 0);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status());
        assertTrue(cache.isCached(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        // The notification's maximum equals the 50000 bytes declared by the server.
        assertEquals(BODY.length,
            progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(0, plays.get(0).getIntExtra("com.velneto.chebbilal.extra.TRACK_INDEX", -1));
        // and the player takes the downloaded copy
        assertEquals(DataSource.toDataSource(cache.getPath(uri)), players.get(players.size() - 1).getDataSource());
        // Once the download is over the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A cached track is answered from the cache and leaves no download running.
        List<Intent> answers = new ArrayList<>();
        on(AudioCacheService.ACTION_ALREADY_IN_CACHE, answers::add);
        // A second request for the already cached track is answered with ACTION_ALREADY_IN_CACHE
        // exactly once.
        system.selectContextItem(activity, 12, 0);
        assertEquals(1, answers.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutAFile() throws Exception {
        // An HTML content type must be refused, even though the body is the same bytes as the
        // audio case.
        launch("text/html; charset=utf-8", 0);
        List<Intent> errors = new ArrayList<>();
        on(AudioCacheService.ACTION_ERROR, errors::add);
        system.selectContextItem(activity, 12, 0);

        assertEquals(CacheItem.CacheStatus.ERROR, status());
        assertFalse(new File(cache.getPath(uri)).exists());
        // The error broadcast names the refused content type in EXTRA_FILE.
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        // one that fails after a switch to another cache file is still reported and ended
        activity.onContextItemSelected(new RoboMenu(activity).add(12, 0, 0, "item"));
        cache.switchToFile("other.dat", false);
        system.settle();
        assertEquals(2, errors.stream()
            .filter(e -> e.getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html")).count());
        // The foreground state ends even though the failed download belonged to the earlier cache
        // file.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A 1.5 s pause between the halves leaves time to cancel while the connection is open.
        launch("audio/mpeg", 1500);
        activity.onContextItemSelected(new RoboMenu(activity).add(12, 0, 0, "item"));
        // Starts the queued service intent without running the rest of the queue, so the download
        // begins while the test keeps control.
        system.deliver(shadowOf(system.app).getNextStartedService());
        // Waits at most 10 s for the first half to be sent; a false result fails the test instead
        // of hanging it.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        system.selectContextItem(activity, 13, 0);

        assertEquals(CacheItem.CacheStatus.CANCELLED, status());
        assertFalse(new File(cache.getPath(uri)).exists());
        // Neither the finished file nor the ".part" file may be left after a cancel.
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
        // one cancelled after a switch to another cache file still ends
        activity.onContextItemSelected(new RoboMenu(activity).add(12, 0, 0, "item"));
        system.deliver(shadowOf(system.app).getNextStartedService());
        // The cancel request is made before the switch, and the switch happens before either
        // request has been run.
        activity.onContextItemSelected(new RoboMenu(activity).add(13, 0, 0, "item"));
        cache.switchToFile("other.dat", false);
        system.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void restartedScreenResumesAQueuedDownload() throws Exception {
        launch("audio/mpeg", 0);
        // The record is marked QUEUED by hand, as if a download had been queued when the screen
        // went away.
        cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        // Stopping and restarting the screen, then running the queued work, must finish that
        // download.
        screen.stop().start();
        system.settle();

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        launch("audio/mpeg", 0);
        system.selectContextItem(activity, 12, 0);
        File file = new File(cache.getPath(uri));
        assertTrue(file.exists());
        // After the file exists, selecting item 19 must remove both the file and the cached flag.
        system.selectContextItem(activity, 19, 0);

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // a delete that ends after the service is gone
        system.selectContextItem(activity, 12, 0);
        activity.onContextItemSelected(new RoboMenu(activity).add(19, 0, 0, "item"));
        // The service is destroyed while the delete is still queued; settle runs it afterwards and
        // the file must still go.
        cache.onDestroy();
        system.settle();
        assertFalse(file.exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        launch("audio/mpeg", 0);
        activity.onContextItemSelected(new RoboMenu(activity).add(12, 0, 0, "item"));
        // The download was queued while audio_cache.dat was the current file, so its result must
        // land there and not in other.dat.
        cache.switchToFile("other.dat", false);
        system.settle();

        // Reading the file back with AudioCacheMap.load checks what was saved, not what the
        // service holds in memory.
        AudioCacheMap first = AudioCacheMap.load(system.app, "audio_cache.dat");
        assertTrue(first.isCached(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
    }

    @Test
    public void saveCacheThenLoadCacheReadsTheRecordsBack() {
        system.launch();
        cache = system.service(AudioCacheService.class);
        // One record with every field set, so each one can be checked after the round trip.
        cache.setDownloaded("k", true);
        cache.currentMap.setPath("k", "/music/k.mp3");
        cache.setStatus("k", CacheItem.CacheStatus.PAUSED);
        cache.setProgress("k", 1234);
        // SAVE and LOAD are sent as service intents, the same path that other code uses to save
        // and load the cache.
        system.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, system.app,
            AudioCacheService.class));
        system.settle();
        AudioCacheMap before = cache.currentMap;
        system.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, system.app,
            AudioCacheService.class));
        system.settle();

        // Loading replaces the map object, so the values checked below come from the file and not
        // from the old map.
        assertNotSame(before, cache.currentMap);
        CacheItem item = cache.getItem("k");
        assertTrue(item.downloaded);
        assertEquals("/music/k.mp3", item.filePath);
        assertEquals(CacheItem.CacheStatus.PAUSED, item.status);
        assertEquals(1234, item.progress);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedLater() throws Exception {
        system.launch();
        cache = system.service(AudioCacheService.class);
        cache.setStatus("k", CacheItem.CacheStatus.PAUSED);
        // The save request is delivered, and the saver service it starts is delivered in turn, so
        // the write runs on the saver's own thread.
        system.deliver(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, system.app, AudioCacheService.class));
        system.deliver(shadowOf(system.app).getNextStartedService());
        // the saver has written the file; its SAVED is not yet in
        shadowOf((Looper) ReflectionHelpers.getField(system.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        // The clock moves on a second before the change, so the change also comes after the save
        // in time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cache.setStatus("k", CacheItem.CacheStatus.STOPPED);
        system.settle();
        // With EXTRA_ONLY_IF_CHANGED, this save must still happen because the STOPPED change came
        // after the earlier write.
        system.deliver(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, system.app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        system.settle();

        // The file holds STOPPED, the value set while the first save was running.
        assertEquals(CacheItem.CacheStatus.STOPPED, AudioCacheMap.load(system.app, "audio_cache.dat").getStatus("k"));
    }

    @Test
    public void bindingMergesThenDeletesTheScreensOwnCacheFile() throws Exception {
        // a: downloaded only in the shared file; b: downloaded only in the screen's file.
        AudioCacheMap shared = new AudioCacheMap(null);
        // Records for a and b are set in both files, with opposite states, so the merge rule is
        // tested both ways.
        shared.setDownloaded("a", true);
        shared.setPath("a", "/a");
        shared.setStatus("b", CacheItem.CacheStatus.QUEUED);
        shared.save(system.app, "audio_cache.dat");
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus("a", CacheItem.CacheStatus.NONE);
        own.setDownloaded("b", true);
        own.setPath("b", "/b");
        // c appears only in the screen's own file, so it can come only from the merge.
        own.setStatus("c", CacheItem.CacheStatus.STOPPED);
        own.save(system.app, "Audio493502_cache.dat");
        // Launching the screen binds the service, which is when the two files are merged.
        system.launch();
        cache = system.service(AudioCacheService.class);

        // A downloaded record in either file survives the merge, even where the other file has a
        // status for the same key.
        assertEquals("/a", cache.currentMap.isCached("a") ? cache.getPath("a") : "");
        assertEquals("/b", cache.currentMap.isCached("b") ? cache.getPath("b") : "");
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.currentMap.getStatus("c"));
        // After the merge the screen's own file is deleted and the service then reports it as not
        // found.
        assertFalse(system.app.getFileStreamPath("Audio493502_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(system.app, "Audio493502_cache.dat"));
    }
}
