package com.velneto.chebbilal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a bound service, where onBind hands out a LocalBinder over this instance so in-process
 * clients can call the public final methods directly, and as a started service driven by the
 * action constants at the end of the class.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Set in onCreate before any receiver is registered. Every sendBroadcast and every receiver
     * registration in this class goes through it, so these events stay inside the app process.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file that currentMap belongs to, empty until switchToFile sets it. Save
     * and load commands without a filename fall back to it, download stamps it onto each
     * FileDownloader intent, and the loader and downloader receivers compare incoming names
     * against it.
     */
    String currentFileName = "";


    /**
     * Process-wide registry of maps keyed by cache file name, shared by every instance of the
     * service. It stays null until the first registerMap call, and getMap treats null as no entry.
     * A ConcurrentHashMap rejects null keys and values, and registerMap's checks keep both out.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Optional second listener. itemStatusListener forwards each status change to it after
     * broadcasting; while it is null, forwarding is skipped.
     */
    private StatusListener statusListener;
    /**
     * Name of the file a save is running for, or empty when none is running. startSaver drops a
     * repeat request for this name, and the saver receiver acts only on results that carry it.
     */
    private String savingFileName;
    /**
     * Name of the file a load is running for, or empty. loadFile drops a repeat request for this
     * name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results count only when they
     * match it.
     */
    private String loadingFileName;
    /**
     * File to load once the running save ends. Each saver outcome starts it if it is non-empty and
     * then clears it, and loadFile also clears it when it starts a load of that name.
     */
    private String pendingFileName = "";
    /**
     * Wall-clock time of the last item status change or accepted load. hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save confirmed by a SAVED result. It is zero until then, so the first
     * change always counts as unsaved.
     */
    private long lastSaveTime;
    /** When the save in progress started; its SAVED moves lastSaveTime here. */
    private long saveStartTime;

    /**
     * Keys of downloads started by download or reported as DOWNLOADING and not yet finished. The
     * set is created lazily and set back to null whenever its last key is removed, so null means
     * that no downloads are pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver is registered in onCreate only while its field is null, and it is unregistered
     * and nulled in onDestroy. Results that arrive after onDestroy therefore no longer reach this
     * instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Used to push download progress onto the same notification id that startForeground shows.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused. Progress updates then change only the text and the bar on one
     * notification instead of rebuilding it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that hold the foreground notification. download raises it just before
     * startForeground, and each finishing path lowers it. On reaching zero or below, the path
     * clamps it to zero, saves if changed and drops foreground. Example: starting two downloads
     * gives 2; the first DOWNLOADED gives 1 and keeps the notification; the second gives 0 and
     * removes it.
     */
    private int activeDownloads;

    /**
     * Reads the flag that markNotFound sets, stored in the private "AudioCacheService" preferences
     * under "notfound_" plus the name. The name must not be null, because its length is read
     * first; an empty name returns false without touching preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                notFound = pref.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the flag that isNotFound reads. apply() commits to memory at once and writes to disk in
     * the background, so isNotFound sees true right away. Null and empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }
    /**
     * Given to every map this service creates or adopts. A delete on the map side reports back as
     * ACTION_DELETED on success, or as an ACTION_ERROR whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for the file named by currentFileName. Field initializers run in textual order, so
     * deleteCallback above is already set when this map is built; placing this field above it
     * would pass null. onCreate attaches the status listener. The field is null after onDestroy,
     * and the public accessors check for that.
     */
    AudioCacheMap currentMap = new AudioCacheMap(deleteCallback);

    /**
     * Called by the current map on every item status change. It stamps lastChangeTime, which makes
     * hasUnsavedChanges true, broadcasts ACTION_STATUS_CHANGE with the status name in EXTRA_STATUS
     * and the item key in EXTRA_FILE, and then forwards the change to statusListener.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);

            broadcaster.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Adds or replaces the map for a name; a null map removes the entry instead. Null or empty
     * names are ignored. The first valid call creates the registry.
     */
    public static void registerMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(name, map);
                }
                else {
                    audioCacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for any name before the first registration, and for a
     * name with no entry.
     */
    public static AudioCacheMap getMap(String name) {
        AudioCacheMap map = null;
        if (name != null && name.length() > 0 && audioCacheMaps != null) {
            map = audioCacheMaps.get(name);
        }
        return map;
    }

    /**
     * A strict comparison: a change stamped in the same millisecond as the start of a confirmed
     * save counts as saved. With lastSaveTime at 1000, a change at 1000 gives false and a change
     * at 1001 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Writes to currentFileName. startSaver ignores an empty name, so nothing is saved before
     * switchToFile has named a file.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Uses channel id "audio_cache", the same id that onCreate gives the channel on Android 8.0
     * and later. The notification is ongoing, low-key and alerts only once, so repeated progress
     * updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps each key only once, so the second add when both download and the DOWNLOADING
     * result add the same key changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Safe to call with a null key or when nothing is pending; both cases return false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }


    /**
     * A new LocalBinder wraps this instance on each bind, giving clients in the same process a
     * direct reference to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The order matters here. broadcaster must be set before the receivers register with it, and
     * the notification channel must exist before download calls startForeground on Android 8.0 and
     * later.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0, notifications need a channel. This one is low importance and hidden on
        // the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Swaps a null map, or the shared AudioCacheMap.EMPTY instance, for a fresh map, so that
        // the status listener below is attached to a map of this service's own.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(deleteCallback);
        }
        currentMap.statusListener = itemStatusListener;

        // Listens for all five FileDownloader outcomes. Each one is handled in
        // FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter ifFileDownloader = new IntentFilter("com.velneto.chebbilal.FileDownloader.broadcast.DOWNLOADED");
            ifFileDownloader.addAction("com.velneto.chebbilal.FileDownloader.broadcast.DOWNLOADING");
            ifFileDownloader.addAction("com.velneto.chebbilal.FileDownloader.broadcast.PROGRESS");
            ifFileDownloader.addAction("com.velneto.chebbilal.FileDownloader.broadcast.CANCELLED");
            ifFileDownloader.addAction("com.velneto.chebbilal.FileDownloader.broadcast.ERROR");
            ifFileDownloader.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, ifFileDownloader);
            }
        }

        // Saver results are matched against savingFileName, which starts empty so that no saver
        // result matches before startSaver runs.
        if (saverReceiver == null) {
            IntentFilter ifAudioCacheSaver = new IntentFilter("com.velneto.chebbilal.AudioCacheSaver.broadcast.SAVED");
            ifAudioCacheSaver.addAction("com.velneto.chebbilal.AudioCacheSaver.broadcast.CANCELLED");
            ifAudioCacheSaver.addAction("com.velneto.chebbilal.AudioCacheSaver.broadcast.ERROR");
            ifAudioCacheSaver.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, ifAudioCacheSaver);
                savingFileName = "";
            }
        }

        // Loader results include FILE_NOT_FOUND as well as the outcomes the saver reports.
        if (loaderReceiver == null) {
            IntentFilter ifAudioCacheLoader = new IntentFilter("com.velneto.chebbilal.AudioCacheLoader.broadcast.LOADED");
            ifAudioCacheLoader.addAction("com.velneto.chebbilal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            ifAudioCacheLoader.addAction("com.velneto.chebbilal.AudioCacheLoader.broadcast.CANCELLED");
            ifAudioCacheLoader.addAction("com.velneto.chebbilal.AudioCacheLoader.broadcast.ERROR");
            ifAudioCacheLoader.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, ifAudioCacheLoader);
                loadingFileName = "";
            }
        }

        // AudioCacheUpdater uses its own action names, so its SAVED result never reaches the saver
        // receiver.
        if (updaterReceiver == null) {
            IntentFilter ifAudioCacheUpdater = new IntentFilter("com.velneto.chebbilal.AudioCacheUpdater.broadcast.SAVED");
            ifAudioCacheUpdater.addAction("com.velneto.chebbilal.AudioCacheUpdater.broadcast.CANCELLED");
            ifAudioCacheUpdater.addAction("com.velneto.chebbilal.AudioCacheUpdater.broadcast.ERROR");
            ifAudioCacheUpdater.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, ifAudioCacheUpdater);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no late result changes state during teardown.
     * savingFileName is cleared before saveIfChanged, so a save still running for currentFileName
     * does not block this final one, whose result will no longer be received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Maps can stay in the static registry after this service is gone, so their listeners are
        // detached to keep them from calling into the destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because equals is called on it directly. START,
        // SET_ITEM and unrecognised actions do nothing beyond starting the service.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to currentFileName. If both are empty, the
            // save is ignored further down in startSaver.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED, the save runs whether or not anything changed. With it, the
            // save runs only when lastChangeTime is later than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The same fallback as for saving. An empty name with no current file reaches loadFile
            // and is ignored there.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // For download and delete commands, the item key travels in EXTRA_FROM_URI, the same
            // extra that carries the source URI to FileDownloader.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            delete(key);
        }

        // If the process is killed, the system does not recreate the service until another start
        // request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Does nothing once onDestroy has cleared currentMap.
     */
    public final void setProgress(String key, int progress) {
        if (currentMap != null) currentMap.setProgress(key, progress);
    }
    /**
     * Returns true when the key is already pending, already cached with its file on disk, or newly
     * queued. Returns false for a null or empty key, a missing map, or no connection; in those
     * cases nothing is queued and the item status is left as it was.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked before anything else, so a repeat request for a key already in flight returns
        // true without queuing it again, changing its status or raising activeDownloads.
        if (isPending(key)) return true;

        if (currentMap != null && key != null && key.length() > 0) {
            if (!overwrite && currentMap.isCached(key)) {
                String path = currentMap.getPath(key);
                File f = new File(path);
                // A record whose file is no longer on disk falls through here and is downloaded
                // again to a new unique path.
                if (f.exists()) {
                    // Setting READY goes through itemStatusListener, so it also stamps
                    // lastChangeTime and broadcasts a status change before
                    // ACTION_ALREADY_IN_CACHE.
                    currentMap.setStatus(key, CacheItem.CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TO_PATH, path);

                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            if (Connectivity.isConnected()) {
                // QUEUED is set before any file work, so listeners see the download accepted even
                // before FileDownloader reports DOWNLOADING.
                currentMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

                File f = new File(currentMap.getDirectory());
                // The result of mkdirs is not checked. A directory that already exists is fine,
                // and a failure to create one surfaces later as a downloader error.
                f.mkdirs();

                // The key gets a fresh unique path before the downloader starts, so getPath
                // returns the same target that is sent in EXTRA_TO_PATH.
                currentMap.setPath(key, currentMap.getUniquePath(key));

                Intent svc = new Intent(this, FileDownloader.class);
                svc.putExtra(EXTRA_FROM_URI, key);
                svc.putExtra(EXTRA_TO_PATH, currentMap.getPath(key));
                svc.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                svc.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader echoes this tag back in its results, and FileDownloaderReceiver
                // uses it to tell downloads for the current file from downloads for other files.
                svc.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                svc.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (pendingIntent != null) {
                    svc.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }

                // The caller's overwrite flag only skips the cached-file check above. The
                // downloader is always told not to overwrite, and the target path is new from
                // getUniquePath.
                svc.putExtra(EXTRA_OVERWRITE, false);

                // Listed types are refused by the downloader, so a web page sent back in place of
                // audio is not stored as an audio file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                svc.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter rises before startForeground. Every later DOWNLOADED, CANCELLED or
                // ERROR result for this key lowers it again.
                ++activeDownloads;
                // startForeground runs before startService and uses one notification id for every
                // download, so each new download updates the same notification instead of adding
                // another one.
                startForeground(R.id.audio_download_notification, notification);
                startService(svc);

                // The key is added last, once the download has actually been queued. A failure
                // earlier on leaves the key out, so later calls can try again.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }
    public final boolean downloadDefault(String key) {
        // A plain download with no overwrite and no autoplay.
        return download(key, false, false, null);
    }
    final void saveCache(String filename) {
        // Unlike saveIfChanged, this saves whether or not anything changed. startSaver still drops
        // empty names and a repeat request for the file that is already saving.
        startSaver(filename, currentMap);
    }
    /**
     * Returns true when a background delete has started, when the record was reset because its
     * file was already gone, or when the cached record has an empty path, which changes nothing.
     * Returns false for no map, an empty key, no connection, or a key that is not cached.
     */
    public final boolean delete(final String key) {
        boolean queued = false;
        if (currentMap != null && key != null && key.length() > 0) {
            if (Connectivity.isConnected()) {
                if (currentMap.isCached(key)) {
                    final String path = currentMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // This runs after the background delete finishes, when the service may
                            // be gone. The status change it makes also marks the map unsaved.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    if (success) {
                                        setDownloaded(key, false);
                                        setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                            return true;
                        } else {
                            // The file is already gone, so the record is reset here at once. The
                            // status change also marks the map unsaved through itemStatusListener.
                            currentMap.setDownloaded(key, false);
                            currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    queued = true;
                }
            }
        }
        return queued;
    }
    public final void setDownloaded(String key, boolean downloaded) {
        // This accessor and the ones below do nothing, or return a neutral value, once onDestroy
        // has cleared currentMap.
        if (currentMap != null) currentMap.setDownloaded(key, downloaded);
    }
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (currentMap != null) currentMap.setStatus(key, status);
    }
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no map, so callers can read
        // fields without a null check.
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }
    public final boolean hasItem(String key) {
        return currentMap != null && currentMap.hasItem(key);
    }
    public final boolean isCached(String key) {
        return currentMap != null && currentMap.isCached(key);
    }
    public final String getPath(String key) {
        // Returns an empty string when there is no map.
        return currentMap != null ? currentMap.getPath(key) : "";
    }
    /**
     * The file of a record's path: an absolute path as it is, a bare file name in the cache
     * folder.
     */
    final String getCacheFilePath(String path) {
        // With a map directory of "/files/audio", "song.mp3" becomes "/files/audio/song.mp3",
        // while "/sdcard/a.mp3" is returned unchanged. When there is no map, every path is
        // returned as it was given.
        if (new File(path).isAbsolute() || currentMap == null) return path;
        return new File(currentMap.getDirectory(), path).getPath();
    }


    /**
     * The map is registered under the filename before the saver starts, because the saver's intent
     * carries only the name. savingFileName and saveStartTime are also set first, so even a fast
     * SAVED result finds them in place.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // A repeat request for the name already saving is dropped. A request for a different
            // name replaces savingFileName, after which results from the first save no longer
            // match and are ignored by the saver receiver.
            if (!filename.equals(savingFileName)) {
                Intent svc = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(filename, map);
                svc.putExtra(EXTRA_FILENAME, filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                // ContextCompat starts a foreground service on Android 8.0 and later and uses a
                // plain startService on earlier versions.
                ContextCompat.startForegroundService(this, svc);
            }
        }
    }

    /**
     * Ignores empty names, and ignores the name already loading. Unlike saves, the loader is
     * started as an ordinary service.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent svc = new Intent(this, AudioCacheLoader.class);
                svc.putExtra(EXTRA_FILENAME, filename);
                loadingFileName = filename;
                startService(svc);

                // A load that was waiting behind a save is now under way, so it is no longer
                // pending.
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Makes filename the current file. With no registered map, it registers a fresh empty map and
     * starts loading it; the LOADED result later calls back here. With a registered map, it adopts
     * that map, rewires the listeners and, when merge is set, merges the previous map into it.
     */
    final void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(deleteCallback);
            currentMap.statusListener = itemStatusListener;
            registerMap(filename, currentMap);
            // currentFileName is set just below, before the asynchronous LOADED result can arrive,
            // so the loader receiver accepts that result as being for the current file.
            loadFile(filename);
        }
        else {
            map.deleteListener = deleteCallback;
            map.statusListener = itemStatusListener;
            // Merging is skipped when the registered map is already the current map, so a map is
            // never merged into itself.
            if (merge && currentMap != null && map != currentMap) map.merge(currentMap);
            currentMap = map;
        }
        // Set in both branches. Download tags and the loader receiver's checks use this name from
        // here on.
        currentFileName = filename;
    }

    /**
     * Acts only on results for savingFileName. Each outcome clears it, so a new save of the same
     * name can start, and then starts any load that was waiting behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velneto.chebbilal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime, to the moment that save started.
                    // Changes stamped after it may be missing from the file and still count as
                    // unsaved.
                    lastSaveTime = saveStartTime;

                    Intent saved = new Intent();
                    saved.setAction(ACTION_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);

                    saved.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(saved);
                    savingFileName = "";

                    // loadFile clears pendingFileName itself when it starts that load. This second
                    // clear also covers the case where loadFile skipped the request because the
                    // same name was already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.velneto.chebbilal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime stays unchanged after a cancel, so the changes still count as
                    // unsaved and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.velneto.chebbilal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save is reported with an empty EXTRA_FILE. lastSaveTime stays where
                    // it was, just as after a cancel.
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

        }
    }
    /**
     * Handles two kinds of load. A merge-and-delete load folds another cache file's registered map
     * into the current one, deletes that file and marks it not found. A plain load is accepted
     * only for currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velneto.chebbilal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean needsBroadcast = false;
                        // A merge-and-delete result for the current file itself is skipped, so the
                        // current map is never folded into itself or deleted.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap newMap = getMap(filename);
                            if (newMap != null) {
                                needsBroadcast = true;
                                if (newMap != null) {
                                    newMap.deleteListener = deleteCallback;
                                    newMap.statusListener = itemStatusListener;
                                    // The other file's map absorbs the current map and then
                                    // replaces it, and below it is re-registered under
                                    // currentFileName.
                                    if (newMap != currentMap && currentMap != null) newMap.merge(currentMap);
                                    currentMap = newMap;

                                    // Register the merged map under the current file name
                                    registerMap(currentFileName, currentMap);
                                }

                                // Delete file
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background, and its
                                // result is ignored.
                                String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(absolutePath);
                                }

                                // Mark as not found (in shared preferences)
                                markNotFound(AudioCacheService.this, filename);

                                // Remove from registered maps
                                AudioCacheService.registerMap(filename, null);
                            }
                        }
                        // Stamping a change only after a merge marks the merged map as unsaved, so
                        // the next saveIfChanged writes it under currentFileName.
                        if (needsBroadcast) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load that finishes after the user has switched to another file
                        // is dropped here.
                        if (filename.equals(currentFileName)) {
                            // switchToFile adopts whatever map is now registered under this name
                            // and merges the map in use into it when the two differ. If nothing is
                            // registered, it starts another load.
                            switchToFile(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // The loaded contents count as a change, so they are written back by
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.velneto.chebbilal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel of the load in progress is reported. A cancel for any other name
                // is ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.velneto.chebbilal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file in a merge-and-delete load is not an error; it is flagged so that
                // isNotFound reports it from now on. markNotFound ignores a null name.
                if (mergeAndDelete) {
                    // Mark as not found (in shared preferences)
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.velneto.chebbilal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

        }
    }
    /**
     * onDestroy unregisters this receiver before clearing currentMap, and every other assignment
     * stores a non-null map, so currentMap is non-null here. Each branch updates currentMap when
     * the result is tagged with currentFileName or when the map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = filename != null && filename.equals(currentFileName);

            if ("com.velneto.chebbilal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // A download reported here but not started through download gets added to
                    // pendingDownloads without being counted. When it finishes, the clamp at zero
                    // stops activeDownloads from going negative.
                    if (isCurrent || currentMap.hasItem(key)) {
                        String uniquePath = intent.getStringExtra(EXTRA_TO_PATH);

                        currentMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                        addPendingDownload(key);

                        Intent downloading = new Intent();
                        downloading.setAction(ACTION_DOWNLOADING);
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);

                        downloading.putExtra(EXTRA_FROM_URI, key);
                        downloading.putExtra(EXTRA_TO_PATH, uniquePath);

                        broadcaster.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.velneto.chebbilal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentMap.hasItem(key)) {
                        String uniquePath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The downloaded flag is set before the status, so a status listener that
                        // reads the item already sees it marked as downloaded.
                        currentMap.setDownloaded(key, true);
                        currentMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // A PendingIntent that has been cancelled throws CanceledException. It is
                        // ignored, and the download is still recorded and announced.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Read before the key is removed below. After removal isPending would
                        // return false, and the count would never be lowered.
                        boolean isPending = isCurrent || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Announced before the counter is lowered, so listeners hear of the
                        // download before the final save and the removal of the notification.
                        broadcastDownloaded(key, uniquePath);

                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged for another cache file, or with no tag, is also recorded
                    // in its own file through AudioCacheUpdater, even when it was handled above
                    // because currentMap holds the key.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Record the download in the cache file it belongs to
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updater = new Intent("com.velneto.chebbilal.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Every original extra is copied, including autoplay and the autoplay
                            // PendingIntent. This lets the updater's SAVED broadcast start
                            // playback for downloads that did not go through the block above; one
                            // that did has already started it.
                            if (intent != null) updater.putExtras(intent.getExtras());
                            // hasItem is the same test that let the block above run when the
                            // download is not current, so it picks out exactly the downloads whose
                            // autoplay has already fired.
                            if (currentMap.hasItem(key)) updater.removeExtra(EXTRA_AUTOPLAY);

                            // These are set after the copied extras, so the checked filename, key
                            // and path take precedence over any copied values.
                            updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updater.putExtra(EXTRA_KEY, key);
                            updater.putExtra("com.velneto.chebbilal.extra.PATH", path);

                            // A download for another file stays in pendingDownloads until the
                            // updater replies. AudioCacheUpdaterReceiver then counts it off.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if ("com.velneto.chebbilal.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentMap.hasItem(key)) {
                        // Both byte counts are narrowed to int for the notification bar, so sizes
                        // beyond Integer.MAX_VALUE wrap.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String displayName = intent.getStringExtra(EXTRA_TO_PATH);
                        if (displayName == null) displayName = "";

                        // Get basename
                        int index = displayName.lastIndexOf('/');
                        if (index < 0) index = displayName.lastIndexOf('\\');
                        if (index >= 0) displayName = displayName.substring(index + 1);

                        Notification notification = getNotificationBuilder().setContentText(displayName)
                                .setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Reusing the startForeground id replaces the foreground notification in
                        // place rather than posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.velneto.chebbilal.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentMap.hasItem(key)) {
                        // Only the status changes. The record keeps its path and downloaded flag.
                        currentMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    }
                    // A download of another cache file still ends here, so it is counted off.
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.velneto.chebbilal.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentMap.hasItem(key)) {
                        // The status is set before the error broadcast, so listeners that react to
                        // the broadcast already see ERROR on the item.
                        currentMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                    }
                    // A download of another cache file still reports its error and is counted
                    // off. A non-empty downloader message is sent in EXTRA_FILE, not
                    // EXTRA_ERROR_MESSAGE. Without a message, an empty EXTRA_FILE is sent.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent error = new Intent();
                        error.setAction(ACTION_ERROR);
                        error.addCategory(Intent.CATEGORY_DEFAULT);

                        error.putExtra(EXTRA_FILE, message);

                        broadcaster.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }

                    // The same cleanup as for CANCELLED. A result for a key that is neither
                    // current nor pending leaves activeDownloads alone.
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }
    /**
     * Receives the updater's results for downloads recorded in another cache file. A SAVED result
     * starts playback and announces the download. SAVED, CANCELLED and ERROR all count off a
     * pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velneto.chebbilal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.velneto.chebbilal.extra.PATH");

                    // The autoplay extras were copied from the downloader's result when the
                    // updater was started, minus EXTRA_AUTOPLAY when the downloader receiver had
                    // already fired it.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // The key is still pending only when the downloader receiver skipped it
                    // because currentMap did not hold the key. Otherwise it was counted off there,
                    // and only the announcement below remains.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.velneto.chebbilal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // The cancel is not broadcast. It only releases the pending key and the
                    // download count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.velneto.chebbilal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // The error is not broadcast. It only releases the pending key and the
                    // download count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Carries the name of the file whose save or load was cancelled in EXTRA_FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }
    /**
     * Carries an empty EXTRA_FILE and no message. Listeners cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, "");

        broadcaster.sendBroadcast(intent);
    }
    /**
     * Carries the item key in EXTRA_FILE and a readable message in EXTRA_ERROR_MESSAGE. The
     * message includes the path for delete failures.
     */
    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);

        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent after a plain load of the current file, or after a merge-and-delete load has merged
     * another file; in that case it names the merged-in file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent once the downloaded file exists, with the key and the path it was written to.
     */
    final void broadcastDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent after a successful delete through the service or the map, with the key and the path
     * that was removed.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast actions this service sends on the local broadcaster for its listeners.
     */
    public static final String ACTION_SAVED = "com.velneto.chebbilal.AudioCache.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.velneto.chebbilal.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.velneto.chebbilal.AudioCache.broadcast.ERROR";
    public static final String ACTION_LOADED = "com.velneto.chebbilal.AudioCache.broadcast.LOADED";
    public static final String ACTION_STATUS_CHANGE = "com.velneto.chebbilal.AudioCache.broadcast.STATUS_CHANGE";

    public static final String ACTION_DOWNLOADING = "com.velneto.chebbilal.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.velneto.chebbilal.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.velneto.chebbilal.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED = "com.velneto.chebbilal.AudioCache.broadcast.DELETED";

    /**
     * Commands accepted by onStartCommand. START and SET_ITEM have no handling beyond starting the
     * service.
     */
    public static final String ACTION_START = "com.velneto.chebbilal.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.velneto.chebbilal.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.velneto.chebbilal.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.velneto.chebbilal.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.velneto.chebbilal.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.velneto.chebbilal.AudioCache.action.LOAD_CACHE";

    /**
     * Extra keys shared by this service's commands and broadcasts and by the intents it exchanges
     * with the downloader, saver, loader and updater.
     */
    public static final String EXTRA_FROM_URI = "com.velneto.chebbilal.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.velneto.chebbilal.extra.TO_PATH";
    /**
     * Holds an item key in status broadcasts and delete errors, a downloader message in download
     * errors, and an empty string in errors without details.
     */
    public static final String EXTRA_FILE = "com.velneto.chebbilal.extra.FILE";
    public static final String EXTRA_ACCEPT_HEADER = "com.velneto.chebbilal.extra.ACCEPT_HEADER";

    public static final String EXTRA_KEY = "com.velneto.chebbilal.extra.KEY";
    public static final String EXTRA_STATUS = "com.velneto.chebbilal.extra.STATUS";

    /**
     * Byte counts sent by the downloader with its PROGRESS results.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.velneto.chebbilal.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.velneto.chebbilal.extra.PROGRESS_BYTES";

    public static final String EXTRA_FILENAME = "com.velneto.chebbilal.extra.FILENAME";
    /**
     * Set by the loader on results for a file that should be folded into the current map and then
     * deleted.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.velneto.chebbilal.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.velneto.chebbilal.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velneto.chebbilal.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.velneto.chebbilal.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.velneto.chebbilal.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.velneto.chebbilal.extra.AUTOPLAY_INTENT";
    /**
     * Name of the cache file a download belongs to. It is echoed back by the downloader and handed
     * on to the updater.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velneto.chebbilal.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.velneto.chebbilal.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.velneto.chebbilal.extra.OVERWRITE";
}
