package com.velneto.chebbilal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the part of the system that Robolectric leaves to the test: it creates the app's services,
 * hands their binders to the app's binds, delivers started intents to them, lets an IntentService
 * that stopped itself go, and waits for background work and local broadcasts.
 */
final class SystemDriver {

    private static final String AUDIO_START = "com.velneto.chebbilal.audio.action.START";
    private static final String AUDIO_PLAY = "com.velneto.chebbilal.audio.action.PLAY";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private Intent lastIntent;
    private int startId;

    SystemDriver() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            backgroundTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        bindable(AudioService.class, AUDIO_START, AUDIO_PLAY);
        bindable(AudioCacheService.class, (String) null);
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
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
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** A bind that Robolectric recorded as a start: the app binds with these intents only. */
    private static boolean isBindOnly(Intent intent) {
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        return (cls.equals(AudioService.class.getName()) && AUDIO_START.equals(intent.getAction()))
            || (cls.equals(AudioCacheService.class.getName()) && intent.getAction() == null);
    }

    /** Delivers one started intent to its service. */
    void deliver(Intent intent) {
        try {
            Class<? extends Service> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls);
            @SuppressWarnings("unchecked")
            ServiceController<Service> controller = (ServiceController<Service>) services.get(cls);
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
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // playTrackAt starts and binds with one Intent object: one delivery.
                boolean repeat = intent == lastIntent;
                lastIntent = intent;
                if (repeat || isBindOnly(intent)) {
                    continue;
                }
                deliver(intent);
                busy = true;
            }
            for (Looper looper : backgroundLoopers()) {
                busy |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
            busy |= releaseStoppedServices();
            if (backgroundTasks.get() > 0) {
                busy = true;
                sleep(10);
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()
                && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("the app did not settle within 20 s");
    }

    /** The loopers of the running IntentServices' worker threads, and any other the app made. */
    private java.util.Set<Looper> backgroundLoopers() {
        java.util.Set<Looper> loopers = new java.util.HashSet<>(ShadowLooper.getAllLoopers());
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof android.app.IntentService) {
                loopers.add(org.robolectric.util.ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
            }
        }
        loopers.remove(Looper.getMainLooper());
        loopers.removeIf(looper -> !looper.getThread().isAlive());
        return loopers;
    }

    /** An IntentService stops itself once its queue is empty; the system then destroys it. */
    private boolean releaseStoppedServices() {
        boolean released = false;
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : services.entrySet().toArray(new Map.Entry[0])) {
            Service s = e.getValue().get();
            if (s instanceof android.app.IntentService && shadowOf(s).isStoppedBySelf()) {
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
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
