/*
 * The constructor first clears statics left by an earlier test. It then routes every AsyncTask to
 * a counted thread pool, swaps in a counting list for bound connections, and registers binders for
 * the two audio services. After launch or any action, a test calls settle. Settle repeatedly idles
 * the main looper, drains Robolectric's started-service queue, idles worker loopers, destroys
 * IntentServices that stopped themselves and waits for pooled tasks, until a pass finds nothing to
 * do. The services map, unmatchedBinds, lastIntent and startId are shared across these steps for
 * the lifetime of one driver.
 */
package com.velneto.chebbilal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import java.util.ArrayList;
import android.os.IBinder;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the system that Robolectric leaves to the test: it creates the app's services,
 * hands their binders to the app's binds, delivers started intents to them, lets an IntentService
 * that stopped itself go, and waits for background work and local broadcasts.
 */
final class SystemDriver {

    /**
     * Both actions are registered for binding to AudioService; isBindOnly treats only START as a
     * bind, and a PLAY intent is told apart by the lastIntent rule in settle.
     */
    private static final String AUDIO_START = "com.velneto.chebbilal.audio.action.START";
    private static final String AUDIO_PLAY = "com.velneto.chebbilal.audio.action.PLAY";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds at most one controller per service class, from the first service() call until
     * releaseStoppedServices destroys it; a later delivery then creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts AsyncTask commands that are queued or running in the pool; settle keeps looping while
     * it is above zero.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    /**
     * A cached pool gives each waiting task its own thread, so a task blocked on network I/O does
     * not hold up the others.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * The intent taken off the started queue just before the current one, whether it was delivered
     * or skipped as a bind.
     */
    private Intent lastIntent;
    /**
     * Goes up for every connection the app binds and down for every queued intent that settle
     * treats as a bind; it never drops below zero.
     */
    private int unmatchedBinds;
    /**
     * Grows with every delivery, so successive onStartCommand calls see start ids 1, 2, 3 and so
     * on over this driver's life.
     */
    private int startId;

    SystemDriver() {
        // Robolectric keeps static fields from one test to the next; a new app starts without them.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        Audio493502_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // The count rises before the task is handed to the pool, so settle never sees zero
            // between submission and start; the finally block lowers it even when the task throws.
            backgroundTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // The field is replaced by name. Every bindService Robolectric records goes through add
        // and is counted, to be matched later against the started-service queue.
        ReflectionHelpers.setField(instrumentation, "boundServiceConnections", new ArrayList<ServiceConnection>() {
            @Override
            public boolean add(ServiceConnection connection) {
                unmatchedBinds++;
                return super.add(connection);
            }
        });
        // Binders are registered before any activity starts, so the app's first bind already finds
        // them.
        bindable(AudioService.class, AUDIO_START, AUDIO_PLAY);
        // The cast makes the varargs array hold one null action, registering an intent with no
        // action; a bare null would be the array itself, and the loop would throw.
        bindable(AudioCacheService.class, (String) null);
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        // onBind is called once, so every bind for these actions gets the same binder from the
        // same instance that later receives started intents.
        IBinder binder = service(cls).onBind(new Intent(app, cls));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
        }
    }

    /** The running instance of a service, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs only onCreate; starting is left to deliver.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** A bind that Robolectric recorded as a start: the app binds with these intents only. */
    private static boolean isBindOnly(Intent intent) {
        // Intents with no component compare as an empty name and never match. For example,
        // AudioService with PLAY returns false and is left to the lastIntent rule.
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        return (cls.equals(AudioService.class.getName()) && AUDIO_START.equals(intent.getAction()))
            || (cls.equals(AudioCacheService.class.getName()) && intent.getAction() == null);
    }

    /** Delivers one started intent to its service. */
    void deliver(Intent intent) {
        try {
            // A null component throws NullPointerException, and a class that is not a Service
            // throws ClassCastException; only a missing class becomes an AssertionError.
            Class<? extends Service> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Creating the service first guarantees a controller is in the map for the lookup
            // below.
            service(cls);
            @SuppressWarnings("unchecked")
            ServiceController<Service> controller = (ServiceController<Service>) services.get(cls);
            // The flags are always 0, and the start id comes from the shared counter.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the app until it is quiet: started intents delivered, background tasks and service
     * threads done, the main looper idle.
     */
    void settle() {
        // The limit is wall-clock time, counted over all passes rather than each pass.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // The main looper is idled first, so posted work that starts or binds services has
            // queued its intents before the queue is drained.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // A bind is recorded as a start too; playTrackAt starts and binds with one Intent.
                boolean bind = isBindOnly(intent) || (unmatchedBinds > 0 && intent == lastIntent);
                // This is updated for skipped binds too, so only a repeat of the very same intent
                // object counts as its bind.
                lastIntent = intent;
                if (bind) {
                    unmatchedBinds = Math.max(0, unmatchedBinds - 1);
                    continue;
                }
                deliver(intent);
                busy = true;
            }
            for (Looper looper : backgroundLoopers()) {
                // A looper counts as busy only if it had pending work before this idle call.
                busy |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
            // A released service makes the pass busy, so the next pass checks again for work its
            // destruction set off.
            busy |= releaseStoppedServices();
            if (backgroundTasks.get() > 0) {
                busy = true;
                // A short sleep gives the pooled threads time to run before the next pass, instead
                // of spinning.
                sleep(10);
            }
            // The run is quiet only when this pass did nothing, the main looper is still idle
            // after the background work, and no new start has been queued.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()
                && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        // This is reached, for example, when a pooled task stays blocked on I/O for the whole 20
        // s.
        throw new AssertionError("the app did not settle within 20 s");
    }

    /** The loopers of the running IntentServices' worker threads, and any other the app made. */
    private java.util.Set<Looper> backgroundLoopers() {
        // All loopers Robolectric knows about, plus the worker loopers of IntentServices, which
        // are read from their field.
        java.util.Set<Looper> loopers = new java.util.HashSet<>(ShadowLooper.getAllLoopers());
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof android.app.IntentService) {
                loopers.add(ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
            }
        }
        // The main looper is idled separately in settle.
        loopers.remove(Looper.getMainLooper());
        // Loopers whose threads have ended are dropped, so only live threads are idled or checked.
        loopers.removeIf(looper -> !looper.getThread().isAlive());
        return loopers;
    }

    /** An IntentService stops itself once its queue is empty; the system then destroys it. */
    private boolean releaseStoppedServices() {
        boolean released = false;
        // The loop walks a copy of the entries, so removing from the map inside it does not throw
        // ConcurrentModificationException.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : services.entrySet().toArray(new Map.Entry[0])) {
            Service s = e.getValue().get();
            if (s instanceof android.app.IntentService && shadowOf(s).isStoppedBySelf()) {
                // The entry is removed before destroy, so the next delivery to this class builds a
                // new instance rather than reusing the destroyed one.
                services.remove(e.getKey());
                e.getValue().destroy();
                released = true;
            }
        }
        return released;
    }

    /**
     * Opens the launcher activity named in the manifest, as the launcher would, and lets it
     * settle.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch() {
        // If the manifest names no launcher activity, this intent is null and the next line throws
        // NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup drives the activity through create, start, postCreate, resume and visible.
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            // Settling before returning lets services started during setup finish, so the caller
            // sees the loaded list.
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes the playlist file that the audio screen loads on start, as the manager would. */
    void savePlaylist(Playlist playlist) throws java.io.IOException {
        // The file is private to the app; the screen reads this name on start, and TrackListTest
        // checks that it exists.
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(
            app.openFileOutput("Audio493502_playlist.json", android.content.Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    /** The manager's EXPAND request for the track arrays, as the screen's refresh sends it. */
    Intent expandIntent() {
        // The intent is explicit to the manager, and its action is built from the manager's own
        // prefix.
        Intent expand = new Intent(Audio493502_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
            app, Audio493502_PlaylistManager.class);
        String extra = "com.velneto.chebbilal.PlaylistManager.extra.";
        expand.putExtra(extra + "FILES_RES_ID", R.array.Audio493502_track_files);
        expand.putExtra(extra + "TITLES_RES_ID", R.array.Audio493502_track_titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio493502_track_descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio493502_track_types);
        return expand;
    }

    /** The row view of a track, with the screen laid out at 480 x 800. */
    static View row(Activity activity, int position) {
        // Rows exist only after layout. findViewHolderForAdapterPosition returns null for a
        // position that was not laid out, such as one below the 800 px height, and this method
        // then returns null.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /** Long-presses a row and picks the entry with this title from its context menu. */
    void chooseContextItem(Activity activity, int position, String title) {
        // A null row throws NullPointerException here; false means nothing handled the long press.
        if (!row(activity, position).performLongClick()) {
            throw new AssertionError("no context menu for row " + position);
        }
        // Settling lets the menu dialog show before it is read.
        settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // The first entry whose text equals the title is clicked, using the adapter's own id
            // for it.
            if (title.equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                entries.performItemClick(null, i, entries.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + title + " in the context menu");
    }

    /**
     * Selects a context item by group, as a menu holding that entry would; for the groups that
     * onContextItemSelected handles but the row's menu does not offer.
     */
    void selectContextItem(Activity activity, int group, int position) {
        // The position travels as the item id, with order 0; no menu is shown, and
        // onContextItemSelected is called directly.
        activity.onContextItemSelected(new RoboMenu(activity).add(group, position, 0, "item"));
        settle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** The sample playlist's asset folder. */
    static final String SAMPLES = "Audio493502/playlist_928116_437239_493502";

    /**
     * The device's part of playback: each bundled track of the sample playlist prepares at once
     * and lasts 65 s. Asset sources are told apart by their offset in the package.
     */
    void playSamples() {
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : new String[] {"welcome.wav", "chimes/chime_high.wav", "chimes/chime_low.wav"}) {
            // The key is built by asset(), which goes through the transform set above, so the
            // app's setDataSource on the same asset resolves to this entry.
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(asset(track),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(65000, 0));
        }
    }

    /** The player's data source for a bundled track of the sample playlist. */
    org.robolectric.shadows.util.DataSource asset(String track) {
        // The descriptor is closed when this block ends; the DataSource keeps only what the
        // transform derives from the offset.
        try (android.content.res.AssetFileDescriptor afd = app.getAssets().openFd(SAMPLES + "/" + track)) {
            return org.robolectric.shadows.util.DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
