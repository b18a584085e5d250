/*
 * Sets a sample track as ringtone, notification sound or alarm sound through the audio screen's
 * context menu, and checks where the copy lands and what the system default points at. Media store
 * inserts go to MediaStoreStandIn, registered under the "media" authority, whose rows are looked
 * up by the id in each returned URI. A local receiver records every RINGTONE_SET and ERROR
 * broadcast in order, so results.get(0) is a test's first outcome. Tests vary the storage
 * permission, the write-settings app op, the phone type, the storage state and the track type to
 * reach each dialog, toast or refusal.
 */
package com.velneto.chebbilal;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The storage permission the copy needs; setUp grants it and some tests deny it.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Asset folder of the sample tracks, also used as playlist id and folder in savePlaylist.
     */
    private static final String FOLDER = "Audio493502/playlist_928116_437239_493502";
    private static final String PREFIX = "com.velneto.chebbilal.SetRingtoneService.";
    private final SystemDriver system = new SystemDriver();
    private final List<String> results = new ArrayList<>();
    private MediaStoreStandIn media;

    /** The device's media store: keeps the rows inserted and tells each row's type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted values in insert order; a row's id is its 1-based position.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1: the first insert returns .../1, and row() subtracts 1 to reach index
            // 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // The MIME type stored with the row is reported as the URI's type.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        /**
         * Only insert and getType use the rows; query returns null, and delete and update change
         * nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    @Before
    public void setUp() {
        // Registering under the "media" authority sends MediaStore URIs to this provider.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        shadowOf(system.app).grantPermissions(STORAGE);
        // Storage starts mounted; one test removes it to reach the no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void ringtone() throws Exception {
        Activity activity = system.launch().get();
        // Row 0 of the sample list is welcome.wav.
        system.chooseContextItem(activity, 0, "Set as ringtone");
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset("welcome.wav"));
    }

    @Test
    public void notificationSoundAfterTheSettingsScreen() throws Exception {
        // With the write-settings op refused, the app must first go through a dialog and the
        // system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity activity = system.launch().get();
        system.chooseContextItem(activity, 1, "Set as notification sound");
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The confirmed dialog opens the system screen for write-settings access and waits for its
        // result.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result comes back, so handling the result can go on to set
        // the sound.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        system.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
            asset("chimes/chime_high.wav"));
    }

    @Test
    public void alarmSound() throws Exception {
        Activity activity = system.launch().get();
        system.chooseContextItem(activity, 2, "Set as alarm sound");
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset("chimes/chime_low.wav"));
    }

    @Test
    public void refusedStoragePermissionSetsNothingUntilGrantedAfterTheRationale() throws Exception {
        shadowOf(system.app).denyPermissions(STORAGE);
        Activity activity = system.launch().get();
        system.chooseContextItem(activity, 2, "Set as alarm sound");
        // After a refusal with no rationale pending, the alarm default stays unset.
        answer(activity, PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(system.app, RingtoneManager.TYPE_ALARM));
        // Once the rationale should be shown, choosing again brings up a dialog that must be
        // confirmed before the request is repeated.
        shadowOf(system.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        system.chooseContextItem(activity, 2, "Set as alarm sound");
        confirm();
        // The grant is recorded before the answer, so the app's own permission check agrees with
        // the result it receives.
        shadowOf(system.app).grantPermissions(STORAGE);
        answer(activity, PERMISSION_GRANTED);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, asset("chimes/chime_low.wav"));
    }

    @Test
    public void refusalsShowTheirToastsAndSetNothing() throws Exception {
        // Row 0 becomes a live stream, which cannot be set as a sound.
        savePlaylist("http://localhost/live", "live");
        Activity activity = system.launch().get();
        system.chooseContextItem(activity, 0, "Set as ringtone");
        assertToast(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)));
        // A device with no phone type cannot take a ringtone.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        system.selectContextItem(activity, 1, 1);
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        // With storage removed, setting fails before any copy is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        system.chooseContextItem(activity, 1, "Set as alarm sound");
        assertToast(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)));
        // None of the refusals may broadcast a result or insert a media row.
        assertTrue(results.isEmpty() && media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(system.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void fileTrackIsCopiedAndMissingFileReportsAnError() throws Exception {
        File track = new File(system.app.getFilesDir(), "track.wav");
        // Three known bytes let the copy's contents be compared exactly.
        Files.write(track.toPath(), new byte[] {1, 2, 3});
        savePlaylist(track.getPath(), "audio");
        Activity activity = system.launch().get();
        system.chooseContextItem(activity, 0, "Set as notification sound");
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, new byte[] {1, 2, 3});
        track.delete();
        // Once the file is deleted the copy fails, and its error is the broadcast that follows the
        // first success.
        system.chooseContextItem(activity, 0, "Set as alarm sound");
        assertEquals(PREFIX + "ERROR", results.get(1));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(system.app, RingtoneManager.TYPE_ALARM));
    }

    /** Row 0 this track, row 1 the sample's first asset. */
    private void savePlaylist(String uri, String type) throws Exception {
        // Id and folder are both the sample asset folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, FOLDER);
        expander.setTracks(new String[] {uri, "welcome.wav"}, new String[] {"A", "B"},
            new String[] {"", ""}, new String[] {type, "audio"});
        system.savePlaylist(expander.build());
    }

    /** Answers the app's storage request as the system's permission screen does. */
    private void answer(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Packs the permission names and results into the extras the platform's permission screen
        // returns.
        Intent data = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // The activity routes results under the requestPermissions key to its permission-result
        // callback, together with the request code the app used.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        system.settle();
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package.
        shadowOf(system.app.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), system.app.getPackageName(), mode);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        system.settle();
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = system.app.getAssets().open(FOLDER + "/" + name)) {
            // Reads the whole asset so it can be compared with the copied file.
            return in.readAllBytes();
        }
    }

    private void assertDefault(int type, String dir, byte[] bytes) throws Exception {
        // The first broadcast must report success.
        assertEquals(PREFIX + "RINGTONE_SET", results.get(0));
        // The default URI for the type must be one of this provider's rows, found through its id.
        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(system.app, type));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy sits directly in the public directory for its kind of sound.
        assertEquals(Environment.getExternalStoragePublicDirectory(dir), copy.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // The row must flag the copy for the kind being set: ringtone, notification or alarm.
        assertTrue(row.getAsBoolean(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
            : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
            : MediaStore.Audio.AudioColumns.IS_ALARM));
    }
}
