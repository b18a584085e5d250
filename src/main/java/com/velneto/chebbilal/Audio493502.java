/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, plays them through a bound
 * AudioService, keeps per-track download state in step with a bound AudioCacheService, and gets
 * its playlist either from resource arrays or from the Audio493502_PlaylistManager service.
 * onCreate builds or requests the playlist. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the playlist, cancels background work, unbinds and
 * unregisters, so the receivers are registered only between those two calls. When AudioService
 * connects, the activity either adopts the service's matching playlist instance or hands its own
 * over, then runs any pending autoplay. Playback and playlist-manager events arrive as local
 * broadcasts whose receivers update the shared playlist, seek bar, title and list, while setting a
 * track as a sound goes through two permission steps tracked by the pendingPermission fields.
 */
package com.velneto.chebbilal;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks on the transport and mode buttons through onClick, plus row taps and row context
 * menus through the two AudioTrackAdapter listener interfaces; refreshList passes this activity to
 * the AudioTrackAdapter constructor.
 */
public class Audio493502 extends AndromoActivity implements View.OnClickListener,
    AudioTrackAdapter.OnTrackClickListener, AudioTrackAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen and used only by isParentReachable, which passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentNavigation navHelper = new AndromoActivity.ParentNavigation();
    /**
     * Dialog IDs for the managed showDialog/onCreateDialog/onPrepareDialog calls; they live in a
     * different number space from the permission request codes below, so DIALOG_TRACK_INFO and
     * PERMISSION_REQUEST_NOTIFICATION can both be 2.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request codes handed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult; checkPermissionAndSet maps 1, 2 and 3 to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; it is set to 0 for newly fetched info, saved only
     * while the dialog is showing, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the info dialog and go through the instance-state
     * bundle so the dialog can be refilled after recreation; fillTrackInfo sets artist, album and
     * year to empty strings, which makes onPrepareDialog hide those three sections for freshly
     * fetched info.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: the context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to pick a task, and showTrackInfo, a cancel of the progress
     * dialog, a failed asset open and onDestroy clear it; it is saved as a Parcelable so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The fetch currently running for pendingItem, kept so a cancel of the progress dialog or
     * onDestroy can call cancel(true) on it.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared against live-stream items in onPrepareDialog: a stream whose URI equals it
     * skips the stream lookup and shows empty info right away; it is volatile and carried across
     * recreation in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * When true the playlist is loaded, expanded and saved through Audio493502_PlaylistManager;
     * when false onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Position of this class in the activity_000_classes array, or -1; computed once in onCreate
     * and used to title shared text.
     */
    int parentIndex = -1;
    /**
     * Together with pendingPermissionTrack this remembers which sound type and which track
     * position wait for a permission answer; -1 in both means nothing is pending, and every
     * decline, cancel or completed request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private StreamMode playbackMode = StreamMode.STREAM;
    /**
     * A single Toast reused by showToast, so quickly repeated mode changes replace the text of one
     * toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyColorTheme during onCreate and again when the toolbar
     * swatch arrives; the indicators use secondaryColor for off and accentColor for on.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set before bindService and serviceBound in onServiceConnected; onStart
     * binds only when both are false, so a bind that is still in flight is not repeated, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and the share options-menu item; each entry is added
     * or handled only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed with the activity, so it posts to the main looper; showTrackInfo and the
     * fetch-error path use it to run dialog work on the UI thread from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache state; startPlaylistCacheTask runs only while this is
     * null and nothing but onStop resets it, so the reconciliation runs at most once per start,
     * even if the first task has finished.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private int toolbarColor;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1; it is cleared after
     * its first use in refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch (no saved state) that did not come from a notification; it asks
     * for track 0 to start once the list and service are both ready.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a retained non-configuration instance and reset in the next
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, or null before the menu exists or when refresh is
     * unavailable; startRefreshAnimation relies on this null to defer the animation.
     */
    private MenuItem refreshItem;
    /**
     * True while a refresh animation is wanted but has not been shown yet; it is saved in the
     * bundle and picked up by onCreateOptionsMenu.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean refreshAvailable;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved so a recreated
     * activity keeps it and so onCreate passes a max age of 0 instead of one day.
     */
    boolean trackInfoShowing;
    /**
     * This screen's list; onServiceConnected may swap it for the service's own instance when
     * isSameAs matches, so both then share current index and shuffle order.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Connection to AudioService; its callbacks run on the main thread, where they update the
     * shared fields and the UI.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is this app's LocalBinder, whose serviceRef gives the running service;
            // the result may be null, which the checks below allow for.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraw controls now that the service is known; before this, refreshPlaybackUi shows
            // the idle state.
            refreshPlaybackUi();
            // A player already paused on this list starts the blinking time display, as the Paused
            // broadcast would.
            if (audioService != null && isServicePlayingThisPlaylist() && audioService
                .getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            // Reconcile lists: a non-empty service list that isSameAs this one replaces the local
            // instance so index and state come from the player, a non-empty different list is left
            // alone, and an empty or missing service list receives this screen's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnPrepared(false);
                        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must show the adopted instance, otherwise row
                            // highlighting would follow the old copy.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepared(false);
                }
                // Pending autoplay runs only once. An explicit track from the intent wins over the
                // start-of-list default, and both flags are cleared afterwards so a later rebind
                // does not play again. As in refreshList, it never interrupts: it starts only when
                // the service is stopped, or paused on a different list.
                boolean startPlaying = audioService.isStopped() || (audioService.isPaused()
                    && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (startPlaying) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (startPlaying) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Mode indicators depend on the saved preferences, so they are drawn once the service
            // is bound.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes here; the audioService field keeps its value.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistCacheTask loadTask;
    /**
     * Connection to AudioCacheService; on connect it selects the shared cache file, starts a merge
     * of this screen's own cache file, then starts the cache reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            AudioCacheService service = audioCacheService;
            String fileName = "audio_cache.dat";
            if (fileName.length() > 0) {
                // Switch the service to audio_cache.dat: with no map loaded it switches directly
                // with false; with a map for another file it either switches with true when that
                // file has no name, or first registers and saves the open map under its name and
                // then switches with false; a map already on audio_cache.dat is left unchanged.
                if (service.currentMap != null) {
                    if (!fileName.equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName
                            .length() <= 0) {
                            service.switchToFile(fileName, true);
                        } else {
                            AudioCacheService.registerMap(service.currentFileName, service.currentMap);
                            service.saveCache(service.currentFileName);
                            service.switchToFile(fileName, false);
                        }
                    }
                } else {
                    service.switchToFile(fileName, false);
                }
            }
            {
                AudioCacheService mergeService = audioCacheService;
                String mergeFileName = "Audio493502_cache.dat";
                // Merge this screen's own cache file into the shared one when isNotFound reports
                // it as present and it is not the file in use; AudioCacheLoader gets the file name
                // and the MERGE_AND_DELETE flag.
                if (mergeFileName.length() > 0 && !AudioCacheService.isNotFound(mergeService, mergeFileName)
                    && !mergeFileName.equals(mergeService.currentFileName)) {
                    Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                    intent.putExtra("com.velneto.chebbilal.extra.FILENAME", mergeFileName);
                    intent.putExtra("com.velneto.chebbilal.extra.MERGE_AND_DELETE", true);
                    mergeService.startService(intent);
                }
            }
            // The reconciliation needs audioCacheService, so it can only start once this
            // connection exists; if the playlist is still null it is started again from
            // refreshList.
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Clearing loadTask leaves playlistCacheTask set, so the task is not restarted until
            // onStop resets that field.
            loadTask = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible; since blinkVisible
     * starts false, the first tick hides the text and the next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleView;
    private String trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the player once a second while it plays: the seek bar and current time follow
     * getCurrentPosition, and the loop stops rescheduling when the player stops playing, when
     * audioService is null, or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means no position; the bar gets -1, which a SeekBar clamps
                    // to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio493502.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio493502.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Second permission step: the pending pair is stored first so the rationale dialog and
     * onRequestPermissionsResult can recover the track later. Without storage permission it either
     * shows a rationale dialog whose OK requests the permission or requests it directly, and
     * returns; the sound is then set from onRequestPermissionsResult. With permission it sets the
     * sound right away and clears the pair.
     */
    private void checkPermissionAndSet(final int perm, final int track) {
        pendingPermissionRequest = perm;
        pendingPermissionTrack = track;
        if (ContextCompat
            .checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dlg, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored sound type, so
                                    // onRequestPermissionsResult can tell which sound was asked
                                    // for.
                                    ActivityCompat.requestPermissions(Audio493502.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                    }, pendingPermissionRequest);
                                    return;
                                // showConfirmDialog wires this one listener to both buttons, so
                                // Cancel lands here and drops the pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dlg) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, perm);
                return;
            }
        }
        // Example: perm 2 with track 5 sets track 5 as the notification sound; an unknown perm
        // does nothing but still clears the pair.
        switch (perm) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load Audio493502_playlist.json, passing age as
     * MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the outcome, adopting the list on
     * PLAYLIST_LOADED and falling back to refreshPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long age) {
        Intent load = new Intent("com.velneto.chebbilal.Audio493502.PlaylistManager.action.LOAD",
            null, this, Audio493502_PlaylistManager.class);
        load.putExtra("com.velneto.chebbilal.PlaylistManager.extra.FILENAME",
            "Audio493502_playlist.json");
        load.putExtra("com.velneto.chebbilal.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(load);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio493502_activity_title);
    }

    /**
     * Builds the info-dialog text from the item and optional stream data. With stream data the
     * title gets the current song after a blank line, e.g. item Radio and song Tune give Radio, a
     * blank line, then Tune, and the stream text lists online or offline status, listeners, peak,
     * maximum and bitrate on separate lines. Without it only the item title and description are
     * kept.
     */
    private void fillTrackInfo(final AudioItem item, final AudioSource info) {
        String extra;
        if (info != null && info != AudioSource.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            extra = getString(info.status != 0
                                  ? R.string.metadata_status_online
                                  : R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            extra = "";
        }
        trackInfoShoutcast = extra;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the UI thread; infoTask
     * and pendingItem are cleared at once so a state save during the hand-off does not restart the
     * fetch.
     */
    private void showTrackInfo(final AudioItem item, final AudioSource info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog entirely, so the next info request
                    // builds a fresh one through onCreateDialog.
                    Audio493502.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The detail logged records whether the item's URI differs from lastBadHtml.
                    Analytics.logDetail("Audio", "Show Track Info",
                        isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            };
            uiHandler.post(r);
        }
    }

    private boolean isNotLastBadHtml(final String filename) {
        // A null filename counts as bad, so it returns false.
        return filename != null && !filename.equals(lastBadHtml);
    }

    /**
     * Applies the play order to both this screen's list and the service's list, redraws the
     * indicator, saves the order under PLAYLIST_MODE and shows the toast if one is given; the menu
     * entries pass null and get no toast.
     */
    private void setShuffleMode(final Playlist.PlayOrder order, String toastMsg) {
        if (playlist != null) {
            playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                // Shuffling the local list first makes its new order available for the copy below.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                boolean copied = false;
                // The copy happens only when the sizes fit: e.g. a local shuffle order of 10
                // entries goes to a service list of 10 items, but a service list of 12 items
                // shuffles itself.
                if (playlist != null) {
                    Playlist own = playlist;
                    if (own != null
                        && own.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || own.shuffleOrder.size() == servicePlaylist.items.size())) {
                        // Reuse this activity's shuffle order so both lists play in the same order.
                        servicePlaylist.shuffleOrder = new ArrayList<>(own.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so getPlaylistMode already sees the new value when
                // the indicator or menu is next drawn.
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the repeat mode to the service and this screen's list, redraws the indicator, saves
     * the mode under REPEAT_MODE and shows the toast if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must switch on which; the cancel listener
     * handles back presses and touches outside the dialog.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener confirmListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Each entry carries the track position as its item ID and the action as its group ID: 6 for
     * info, 1 to 3 for the sound types, 4 for share. An invalid position or missing list adds
     * nothing; the info entry needs a non-null item, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(PERMISSION_REQUEST_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(PERMISSION_REQUEST_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(PERMISSION_REQUEST_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group ID, with the item ID standing for the track position; groups 11 to
     * 19 follow the same convention.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries with item ID -1 carry no track position and go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    // The progress dialog's onPrepareDialog reads pendingItem to start the fetch,
                    // so it must be set before showDialog.
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // The three sound groups use the PERMISSION_REQUEST_* values as group IDs. Each goes
        // through two permission steps: system settings write access first, external storage
        // second.
        switch (groupId) {
            case PERMISSION_REQUEST_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                return true;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                return true;
            case PERMISSION_REQUEST_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                return true;
            case 4:
                // Example: a track titled T with artist A shares the listening_to text for T (A);
                // a missing track or list shows an error toast and starts nothing.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String subject = describeTrack(track);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                    ActivityNames.getTitle(this, parentIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            // Downloads the track and plays it when done: a PLAY intent for AudioService with the
            // track index, player type 0, playlist ID, manager prefix, optional title and a
            // pending load intent is wrapped in a PendingIntent and handed to the cache download.
            // Live streams and tracks that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        // Two separate codes from RequestCodes.next keep the play and load
                        // PendingIntents from matching earlier ones created with the same code.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.velneto.chebbilal.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.velneto.chebbilal.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.velneto.chebbilal.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velneto.chebbilal.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velneto.chebbilal.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio493502_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velneto.chebbilal.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio493502_PlaylistManager.createLoadIntent(this,
                            "Audio493502_playlist.json");
                        playIntent.putExtra("com.velneto.chebbilal.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the DOWNLOAD intent
                        // starts the service with the same URI, autoplay flag and PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                "com.velneto.chebbilal.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velneto.chebbilal.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.velneto.chebbilal.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.velneto.chebbilal.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                            startService(downloadIntent);
                        }
                        Analytics.logEvent("Audio", "Play", "Audio493502");
                    }
                }
                return true;
            // Plain download without autoplay, under the same downloadable and not-live-stream
            // conditions, through the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(track.uri);
                        } else {
                            Intent i = new Intent("com.velneto.chebbilal.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.velneto.chebbilal.extra.FROM_URI", track.uri);
                            i.putExtra("com.velneto.chebbilal.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;
            // Cancels a download only while the cache map reports QUEUED or DOWNLOADING for the
            // URI, by sending CANCEL to FileDownloader with the URI, the current time and the open
            // cache file name; it needs a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        AudioCacheService acs = audioCacheService;
                        String uri = track.uri;
                        if (acs.currentMap != null
                            && uri != null
                            && uri.length() > 0) {
                            CacheItem.CacheStatus status = acs.currentMap.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED
                                || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                    "com.velneto.chebbilal.FileDownloader.action.CANCEL",
                                    null, acs.getApplicationContext(), FileDownloader.class);
                                cancelIntent
                                    .putExtra("com.velneto.chebbilal.extra.FROM_URI", uri);
                                cancelIntent
                                    .putExtra("com.velneto.chebbilal.extra.TIMESTAMP", System
                                        .currentTimeMillis());
                                cancelIntent.putExtra("com.velneto.chebbilal.extra.AUDIO_CACHE_FILENAME",
                                    acs.currentFileName);
                                acs.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(itemId);
                Analytics.logEvent("Audio", "Play", "Audio493502");
                return true;
            // Pause (16) and stop (17) act only when the service holds this list and the row is
            // its current track, so the menu of another row does not stop the playing one.
            case 16:
                if (audioService != null && playlist != null && playlist
                    .isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepared(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist
                    .isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepared(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    this.startService(intent);
                }
                return true;
            // Group 18 rewinds. The current track is sought to 0 and given 0 through setProgress.
            // Any other track only gets the setProgress call, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnPrepared(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService
                                .setProgress(playlist.getTrackUri(itemId), 0);
                        }
                        handled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService
                                .setProgress(playlist.getTrackUri(itemId), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            Intent i = new Intent("com.velneto.chebbilal.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.velneto.chebbilal.extra.FROM_URI", track.uri);
                            startService(i);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * First permission step for setting a sound: after the user confirms, it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int track) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = track;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velneto.chebbilal"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            clickListener, cancelListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Request code 50 is the write-settings screen; with the permission now granted and a
        // pending pair present it moves on to the storage-permission step, and otherwise drops the
        // pair.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    checkPermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below Android M writing system settings needs no runtime grant, so it reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
            .canWrite(this) : true;
    }

    private boolean hasPhone() {
        boolean hasPhone = true;
        // A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE
        // marks the device as having no phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    @Override
    public final void onTrackClick(final int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) {
            return;
        }
        playTrackAt(pos);
        Analytics.logEvent("Audio", "Play", "Audio493502");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's list to the service and plays its current index, or 0 when
            // there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.velneto.chebbilal.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velneto.chebbilal.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio493502");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the player; otherwise
                // only the list's selection moves and the rows redraw, without starting playback.
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the saved order, not the list's
                // own field.
                if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string
                        .audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                            .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                            .repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the screen in order: controls, button listeners, list view, parentIndex, restored
     * state, autoplay flags, then the playlist source, volume stream, ad, rotation and colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio493502_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever ID the inflated music_controls layout declares on its root.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // parentIndex is this class's position in activity_000_classes, whose entries are names
        // relative to the package, or -1 when absent. Example: package com.velneto.chebbilal and
        // entry Audio493502 match this class.
        if (parentIndex == -1) {
            String[] classNames = getResources()
                .getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int i = 0;
            int len = classNames.length;
            while (i < len) {
                if (className.equals(prefix + classNames[i])) {
                    break;
                } else {
                    ++i;
                }
            }
            if (i >= len) {
                i = -1;
            }
            parentIndex = i;
        }
        if (savedInstanceState != null) {
            // A restored pendingItem also counts as restoring the info dialog, so the playlist
            // load below uses a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }
            refreshInProgress = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true; a launch with fromNotification or
        // any recreation gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable list is requested from it and a
        // fixed list is built here from four parallel resource arrays and shown at once. While it
        // is loading, only the refresh state is set up, and the list arrives later by broadcast.
        if (!Audio493502_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshAvailable = true;
                // One day is the maximum age passed on a normal start. While the info dialog is
                // being restored, 0 is passed instead.
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The resource arrays are read by index together, so the files, titles,
                // descriptions and track types arrays must line up entry for entry.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio493502/playlist_928116_437239_493502";
                expander.state = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                Resources r = this.getResources();
                expander.setTracks(r
                    .getStringArray(R.array.Audio493502_track_files),
                    r.getStringArray(R.array.Audio493502_track_titles),
                    r.getStringArray(R.array.Audio493502_track_descriptions),
                    r.getStringArray(R.array.Audio493502_track_types));
                expander.type = Playlist.Type.AUTOMATIC;
                // The saved order and repeat mode are applied at build time so the list starts in
                // the user's chosen mode.
                expander.playOrder = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation both flags already came from the bundle, so they are only
                // recomputed on a fresh start.
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio493502_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColorTheme to take the text color of the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and dropping pendingItem keeps a late result from posting a dialog
        // to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its own icon, or removed when showShare is false.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The menu item now exists, so a refresh animation deferred by startRefreshAnimation is
        // started here.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and player state so refreshList can scroll back on
        // return.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The keys here mirror those read in onCreate; the scroll position is read from the dialog
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitleText);
    }

    /**
     * Binds to AudioService with a START intent for player type 0 and to AudioCacheService, then
     * registers the local receivers; the connection callbacks arrive later, so refreshPlaybackUi
     * at the end shows the idle state while audioService is still null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velneto.chebbilal.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.velneto.chebbilal.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach these receivers.
        if (audioServiceReceiver == null) {
            IntentFilter ifilter = new IntentFilter(
                "com.velneto.chebbilal.broadcast.STATE_CHANGED");
            ifilter.addAction(
                "com.velneto.chebbilal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction(
                "com.velneto.chebbilal.broadcast.POSITION_CHANGED");
            ifilter.addAction(
                "com.velneto.chebbilal.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.velneto.chebbilal.broadcast.ERROR");
            ifilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, ifilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ifilter = new IntentFilter(
                "com.velneto.chebbilal.SetRingtoneService.RINGTONE_SET");
            ifilter.addAction("com.velneto.chebbilal.SetRingtoneService.ERROR");
            ifilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ifilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter ifilter = new IntentFilter(
                "com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast" +
                    ".PLAYLIST_LOADED");
            ifilter.addAction(
                "com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast" +
                    ".PLAYLIST_NOT_LOADED");
            ifilter.addAction(
                "com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction(
                "com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast" +
                    ".PLAYLIST_EXPANDED");
            ifilter.addAction(
                "com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, ifilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable list unless a save is already running,
     * cancels the cache task, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio493502_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached seekBar ends the progressUpdater loop, and dropping trackTitleView
        // makes the next refresh look the view up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks the shuffle and repeat submenu entries that match the saved modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = subMenu
                    .findItem(getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean pressed = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // This entry only shows a toast saying there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            pressed = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries act only while a list exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                pressed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                pressed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                pressed = true;
            }
        } else if (id == R.id.refresh) {
            // The scroll position is saved first because the expansion will replace the list and
            // refreshList restores it.
            savePlaybackState();
            refreshPlaylist();
            Analytics.logEvent("Audio", "Refresh", "Audio493502");
            Analytics.logDetail("Audio", "Refresh", null);
            pressed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                this.startService(intent);
            }
            pressed = true;
        } else if (id == R.id.share) {
            // Share text prefers the playing track: listening_to with the now-playing text, plus
            // the item URI when shareable; otherwise describeTrack of this list's current item;
            // with nothing to say it falls back to listening_to with this screen's title.
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title
                    .equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isShareable()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ActivityNames.getTitle(this, parentIndex));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", message);
            startActivity(shareIntent);
            pressed = true;
        }
        if (!pressed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Codes 1 to 3 set the sound for the stored track when the first result is granted; the
        // pending pair is cleared afterwards for every code, granted or not.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                    .PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to an expandable screen, an EXPANDED status triggers a fresh expansion,
        // while SAVED reloads the saved file if it is at most one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio493502_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Starts an expansion: an empty skeleton list with this screen's asset path, modes and owner
     * is stored as the manager's current playlist first, so the manager has it when the EXPAND
     * intent arrives with the resource array IDs, the file name and save-after-expanding.
     * PLAYLIST_EXPANDED or ERROR then stops the animation.
     */
    private void refreshPlaylist() {
        Intent expand = new Intent("com.velneto.chebbilal.Audio493502.PlaylistManager.action" +
            ".EXPAND", null, this.getApplicationContext(), Audio493502_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio493502/playlist_928116_437239_493502";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.playOrder = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio493502_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.velneto.chebbilal.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio493502_track_files);
        expand.putExtra("com.velneto.chebbilal.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio493502_track_titles);
        expand.putExtra("com.velneto.chebbilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio493502_track_descriptions);
        expand.putExtra("com.velneto.chebbilal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio493502_track_types);
        expand.putExtra("com.velneto.chebbilal.PlaylistManager.extra.FILENAME",
            "Audio493502_playlist.json");
        expand.putExtra(
            "com.velneto.chebbilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        this.startService(expand);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the animation starts once the options menu is created.
        boolean startDeferred = this.refreshItem == null;
        // Example: with the item present the action view is expanded and the flag ends false; with
        // no item the flag ends true.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startDeferred = false;
        }
        refreshInProgress = startDeferred;
    }

    /**
     * Also clears any deferred start, so a later onCreateOptionsMenu does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * The pause button shows only when the player plays and holds this list; otherwise the play
     * button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean playFlag = playing && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playFlag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playFlag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the view lazily because the controls come from a ViewStub and callers may run
     * before or after inflation.
     */
    private void setCurrentTimeText(final String timeAsText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeAsText);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        // The running flag keeps repeated calls from posting the blink runnable more than once.
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    private void stopBlink() {
        // Without the time view there is nothing to restore, so the callbacks stay posted in that
        // case.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(final String timeAsText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeAsText);
        }
    }

    private void setTrackTitle(final String titleText) {
        // The text is stored even when the view is missing, so it survives in the bundle and the
        // title checks in refreshPlaylist and the receiver see it.
        trackTitleText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Builds share text as listening_to with title, optional details in parentheses and the URI
     * when shareable. Example: title T, artist A, no album, year Y gives T (A, Y); with no title
     * the URI alone is used, and a null item gives listening_to with an empty string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String songDesc = title;
                if (hasArtist || hasAlbum || hasYear) {
                    songDesc = songDesc + " (";
                    if (hasArtist) {
                        songDesc = songDesc + artist;
                        if (hasAlbum) {
                            songDesc = songDesc + ", " + album;
                        }
                        if (hasYear) {
                            songDesc = songDesc + ", " + year;
                        }
                    } else if (hasAlbum) {
                        songDesc = songDesc + album;
                        if (hasYear) {
                            songDesc = songDesc + ", " + year;
                        }
                    } else if (hasYear) {
                        songDesc = songDesc + year;
                    }
                    songDesc = songDesc + ")";
                }
                desc = songDesc;
                if (item.isShareable()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the play order and repeat mode, while savePlaybackState
        // uses getPreferences, whose file belongs to this activity class alone.
        return getSharedPreferences("com.velneto.chebbilal.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a stored
     * name that is not a constant, and the fallback chain runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            result = Playlist.PlayOrder.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Sequential shows the shuffle icon in the secondary color and shuffle tints the icon with the
     * accent color.
     */
    private void updateShuffleIndicator(final Playlist.PlayOrder mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color = this.secondaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                    iv.setColorFilter(this.secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off shows the repeat icon in the secondary color; one-track switches to the repeat-one icon
     * and all-tracks to the repeat icon, both ending in the accent color from the last
     * setColorFilter call.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = this.secondaryColor;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                    iv.setColorFilter(this.secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True whenever the service holds a list that isSameAs this one, whatever the player state;
     * many UI paths use it to ignore a service busy with another screen's list.
     */
    private boolean isServicePlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing; the first call creates the toast and later calls reuse
        // it.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor from the given color, or from the toolbar theme's text color when given -1,
     * derives secondaryColor from it, and tints the controls: transport buttons and time and title
     * text in the accent color, the shuffle and repeat indicators in the secondary color.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            // With no toolbar theme and -1, accentColor keeps its previous value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.secondaryColor = this.accentColor;
        int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int titleTextColor) {
        // A swatch color of -1 leaves the control bar background as it is; the title text color is
        // passed on and may itself be -1, which makes applyColorTheme use the theme again.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        this.applyColorTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs before each showDialog. For the info dialog it fills the title, falling back to
     * track_has_no_title, and shows each of the artist, album, year, stream and description
     * sections only when its text is non-empty. For the progress dialog it picks and starts the
     * right fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null) {
                        String infoTitle;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            infoTitle = trackInfoTitle;
                        } else {
                            infoTitle = this.getString(R.string.track_has_no_title);
                        }
                        trackInfoText.setText(infoTitle);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String value = trackInfoArtist;
                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoArtist);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    info = (TextView) trackInfoView.findViewById(R.id.album_text);
                    value = trackInfoAlbum;
                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoAlbum);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    info = (TextView) trackInfoView.findViewById(R.id.year_text);
                    value = trackInfoYear;
                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoYear);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    value = trackInfoShoutcast;
                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoShoutcast);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    info = (TextView) trackInfoView.findViewById(R.id.description_text);
                    value = trackInfoDescription;
                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(trackInfoDescription);
                            info.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // content; before layout scrollTo would be limited by the empty
                                // size.
                                Runnable r = new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, Audio493502.this.trackInfoScrollY);
                                    }
                                };
                                sv.post(r);
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams use ShoutcastInfoTask unless their URI equals lastBadHtml, in
                    // which case empty info is shown at once without a fetch.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNotLastBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfoLoaded(final AudioSource info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, AudioSource.empty());
                        return;
                    }
                    pendingItem = audioItem;
                    TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfoLoaded(final AudioSource info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    // Bundled assets are read through a file descriptor, with the path built from
                    // the playlist folder (this screen's asset folder while the list is still
                    // loading) plus the URI. Example: folder music and URI a.mp3 give
                    // music/a.mp3. openFd throws for compressed assets; the progress dialog is
                    // then removed and no info is shown.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                        infoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder
                                : "Audio493502/playlist_928116_437239_493502";
                            String path = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio493502.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything that is neither a live stream nor an asset is read through its URI
                    // by UrlTrackInfoTask.
                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(fileListener);
                    infoTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no pending item the dialog is removed in a posted runnable, so the removal
                // takes place after showDialog has finished with it.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // The info dialog keeps its inflated view in trackInfoView; both OK and cancel mark it
            // as no longer showing so it is not restored later.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dlg, final int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next request builds and prepares a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Stores the first fully visible row, with -1 becoming 0, plus the playlist state name and
     * current index, in this activity's private preferences; refreshList scrolls back to
     * listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Shows the current list in the adapter, scrolls to the saved position, starts the cache
     * reconciliation and runs a pending autoplay. autoPlayOnStart is cleared only when both list
     * and service exist, so if the service is not bound yet onServiceConnected still runs the
     * autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context and both listeners of the new adapter.
            recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
        } else {
            AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        startPlaylistCacheTask();
        if (playlist != null && audioService != null) {
            boolean startPlaying = false;
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    startPlaying = true;
                } else if (audioService.isPaused() && differentPlaylist) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    startPlaying = true;
                } else if (audioService.isPaused() && differentPlaylist) {
                    startPlaying = true;
                }
                if (startPlaying) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Selects the track on this list and, when the adapter's list has an item at that position and
     * the service is known, hands the list over and sends PLAY with the index. Example: position 3
     * on a two-item list finds no item and starts nothing.
     */
    private void playTrackAt(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? (adapter.playlist != null ? adapter.playlist.getItem(pos) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnPrepared(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.velneto.chebbilal.extra.TRACK_INDEX", pos);
            startService(intent);
            // Forgetting the cached title view lets refreshPlaybackUi set the new track's title,
            // since it only writes the title when the view is not cached or shows no text.
            trackTitleView = null;
            // Binding with the play intent brings the connection back if it was lost; a bound
            // service only needs the UI refreshed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws the controls from the service: with this list in the player it enables seeking, sets
     * maximum, position, times and title, and starts the once-a-second updates when playing;
     * otherwise it disables the bar, resets times, shows no_track, stops the blink and redraws the
     * rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only overwritten when the view is not cached, no text is stored
                    // or the no_track text shows, so text from NOW_PLAYING_TEXT_CHANGED broadcasts
                    // is kept.
                    if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String currentText = "0:00";
                    // -1 from the player means no position; the bar shows 0 and the text 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    this.setCurrentTimeText(currentText);
                    int duration = audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormat.format(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager takes the list through its static current playlist, so it is stored there before
     * the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.velneto.chebbilal.Audio493502.PlaylistManager.action.SAVE",
            null, this, Audio493502_PlaylistManager.class);
        save.putExtra("com.velneto.chebbilal.PlaylistManager.extra.FILENAME",
            "Audio493502_playlist.json");
        Audio493502_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(save);
    }

    // Hands the given playlist to the service, keeping the track it is playing selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The field-by-field comparison below needs Playlist loaded, hence ensureLoaded
                // first.
                Playlist.ensureLoaded();
                Playlist own = playlist;
                boolean same = true;
                // same stays true when this screen's list is the service's instance or matches it
                // in every compared field; then only the player state is copied before the
                // hand-over.
                if (own != servicePlaylist) {
                    if (own != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, own.name)
                            || !ObjectUtils.equal(servicePlaylist.id, own.id)
                            || !ObjectUtils.equal(servicePlaylist.path, own.path)
                            || !ObjectUtils.equal(servicePlaylist.folder, own.folder)
                            || !ObjectUtils.equal(servicePlaylist.playOrder, own.playOrder)
                            || !ObjectUtils.equal(servicePlaylist.type, own.type)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, own.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.source, own.source)
                            || !ObjectUtils.equal(servicePlaylist.items, own.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, own.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // If the service plays a different list, the new one is not handed over at all
                    // and the service keeps its own.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the item being played;
                    // otherwise looks the playing item up in the new list, first by equals and
                    // then by case-insensitive URI. Example: playing b.mp3 against items a.mp3 and
                    // B.MP3 gives index 1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        index = -1;
                        if (current != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (current.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = current.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void startPlaylistCacheTask() {
        // All three must be present: the task reads the list and cache service and is not started
        // twice in one start cycle.
        if (playlistCacheTask == null && audioCacheService != null && playlist != null) {
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.owner = this;
            loadTask = playlistCacheTask;
            playlistCacheTask.execute();
        }
    }

    private boolean isCachedFilePresent(final String path) {
        // Checks the file on storage at the path the cache service maps the given path to; a null
        // or empty path counts as absent.
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * This is the final step. Checks run in order: external storage mounted, list present, valid
     * index, not a live stream, and for a ringtone a phone. SetRingtoneService does the work, and each
     * failed check shows a toast instead.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type go to SetRingtoneService,
                    // which copies and registers the sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velneto.chebbilal.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velneto.chebbilal.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.velneto.chebbilal.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Reacts to the playlist manager's broadcasts: adopts a loaded or expanded list, asks for an
     * expansion when no saved list could be loaded, and stops the refresh animation when an
     * expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            PlaylistStatus status;
            String action = intent.getAction();
            if ("com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Computed against the old list before it is replaced: the service counts as using
                // this screen's list when it holds no list or one that isSameAs it.
                boolean playlistInUse = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedMode = getRepeatMode();
                Playlist.PlayOrder savedShuffleMode = getPlaylistMode();
                Playlist loaded = Audio493502_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The saved preferences win over the modes stored in the file.
                    playlist.repeatMode = savedMode;
                    playlist.playOrder = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saving right away writes the preference modes back into the file.
                    savePlaylist();
                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingThisPlaylist() && audioService
                        .getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if (("com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast" +
                ".PLAYLIST_NOT_LOADED").equals(action)) {
                refreshPlaylist();
            } else if (("com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast" +
                ".PLAYLIST_EXPANDED").equals(action)) {
                boolean playlistInUse = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedMode = getRepeatMode();
                Playlist.PlayOrder savedShuffleMode = getPlaylistMode();
                Playlist expanded = Audio493502_PlaylistManager.getCurrentPlaylist();
                // The expansion already saved the file because of SAVE_AFTER_EXPANDING, so unlike
                // the loaded case no save follows.
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = savedMode;
                    playlist.playOrder = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when no list came back, so the spinner cannot stay on.
                stopRefreshAnimation();
            } else if (("com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast" +
                ".PLAYLIST_SAVED").equals(action)) {
            } else if ("com.velneto.chebbilal.Audio493502.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String s = intent.getStringExtra("com.velneto.chebbilal.PlaylistManager.extra" +
                    ".STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant; only ERROR_EXPANDING has an effect.
                    status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Neither result, RINGTONE_SET or ERROR, is acted on here.
        }
    }

    /**
     * Raw AsyncTask whose owner must be set before execute; doInBackground reads the owner's list
     * and services off the UI thread and returns whether anything changed, and onPostExecute
     * redraws the rows in that case.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio493502 owner;

        // Brings the cache state of every track in line with the files on storage and the player.
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only mounted storage still counts as readable, since only the presence of
                // the cached file is checked.
                boolean storageReadable = "mounted".equals(externalStorageState)
                    || "mounted_ro".equals(externalStorageState);
                boolean online = Connectivity.isConnected();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem current;
                    // Only when the player holds this list is its current item compared; otherwise
                    // an empty item stands in as the current one.
                    if (isCurrentPlaylist) {
                        current = owner.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem track = owner.playlist.getItem(n);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack;
                            if (current != null && track.uri != null && current.uri != null) {
                                isPlayingTrack = AudioItem.normalizeUri(track.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            } else {
                                isPlayingTrack = false;
                            }
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // Reconciles the downloaded flag with the file: downloaded but
                                // missing becomes not downloaded, and a DOWNLOADED status without
                                // the flag becomes downloaded if the file is there or NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && owner.isCachedFilePresent(cacheItem.filePath))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReadable && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Online, a queued downloadable non-stream track has its download
                                // restarted; a PLAYING or STREAMING mark on a track the player is
                                // not on is changed to STOPPED.
                                if (online && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        owner.audioCacheService.downloadDefault(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isCurrentPlaylist || !isPlayingTrack)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves the status as
                            // it is.
                            if (isCurrentPlaylist && isPlayingTrack) {
                                CacheItem.CacheStatus playerStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playerStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flag and DOWNLOADED status are
                    // reconciled with the files.
                    int count = owner.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem track = owner.playlist.getItem(n);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or one with no change leaves the rows alone.
            if (!this.isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView
                    .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts; every broadcast is ignored while the
     * service holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.velneto.chebbilal.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velneto.chebbilal.extra.STATE");
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar, shows play, stops the blink and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything from the service, which also restarts the
                    // progress polling, then shows pause.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after each state change so the playing row's indicator
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velneto.chebbilal.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velneto.chebbilal.extra.SEEK_POSITION",
                        0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.velneto.chebbilal.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String result = intent.getStringExtra("com.velneto.chebbilal" +
                    ".extra.NOW_PLAYING_TEXT");
                String text;
                // Non-empty text is shown, except that a stopped player blanks the title unless it
                // shows no_track; empty or missing text shows no_track.
                if (result != null && result.length() != 0) {
                    text = result;
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState
                            .Stopped &&
                        trackTitleText != null &&
                        !trackTitleText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.velneto.chebbilal.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velneto.chebbilal.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String result = intent.getStringExtra("com.velneto.chebbilal.extra.ERROR_MESSAGE");
                if (result != null) {
                    setTrackTitle(result);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }
}
