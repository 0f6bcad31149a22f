/*
 * Checks that the row menu's ringtone, notification and alarm entries each do three things: copy
 * the track into the matching public sound folder, register it in MediaStore with the right flag,
 * and make it the default sound of that type. setUp opens the screen through a shared host. Tests
 * then grant or withhold the storage permission and the write-settings app op through Robolectric
 * shadows, and read the result back from RingtoneManager and the content resolver. The failure
 * cases check that a denied permission, a live stream, missing external storage or a device
 * without telephony leave the default sound unset.
 */
package com.mivorio.dev710696.app786578;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collection;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final String screen;
    private AppHost host;
    private Activity activity;

    public RingtoneTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        host = new AppHost();
        activity = host.open(screen, null);
    }

    private void allowWriteSettings(boolean allowed) {
        // Write-settings access is an app op for this process's uid and package rather than a
        // runtime permission, so it is switched through the AppOpsManager shadow. MODE_ERRORED
        // stands for refusal.
        AppOpsManager ops = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The default sound of the type is a MediaStore entry with the type's flag, whose file lies in
     * the type's public folder and holds the track.
     */
    private void assertSet(int type, String directory, String flag) throws Exception {
        // Follows the type's default URI to its MediaStore entry, asking for the file path and the
        // type's flag column.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        // The asset is opened only for its length, which the copied file's size must equal.
        try (Cursor entry = activity.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null);
             AssetFileDescriptor asset = activity.getAssets().openFd(screen + "/tone_1.mp3")) {
            assertTrue(entry.moveToFirst());
            File file = new File(entry.getString(0));
            // The copy must sit directly in the type's folder on external storage, for example
            // Ringtones for TYPE_RINGTONE.
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
            assertEquals(asset.getLength(), file.length());
            // MediaStore keeps the flag as an integer, and 1 marks the entry for this type.
            assertEquals(1, entry.getInt(1));
        }
    }

    @Test
    public void anAssetBecomesTheRingtone() throws Exception {
        // With storage already granted, choosing the entry sets the sound with no prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        host.chooseContextEntry(activity, 0, R.string.audio_context_menu_ringtone);

        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void anAssetBecomesTheNotificationAndAlarmSound() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        host.chooseContextEntry(activity, 0, R.string.audio_context_menu_notification_sound);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        // The same row can then be set for a second type, and each type gets its own folder and
        // flag.
        host.chooseContextEntry(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void writeSettingsAccessIsAskedForFirst() throws Exception {
        allowWriteSettings(false);

        // Without write-settings access a dialog is shown first, and its positive button leads on
        // to the system settings screen.
        host.chooseContextEntry(activity, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Settings must be started for a result with this request code, and the test hands that
        // result back below.
        assertEquals(50, settings.requestCode);

        allowWriteSettings(true);
        // The storage permission is asked for only after the settings result returns, so write
        // settings is checked first and storage second.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs the queued copy and registration that follow the granted permission.
        host.run();

        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void nothingIsSetWhenItCannotBe() {
        // Storage is not granted here, so choosing the entry only requests it.
        host.chooseContextEntry(activity, 0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        host.run();
        // A denied request leaves no alarm sound set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream, which cannot be copied, so a toast names the sound type instead.
        host.chooseContextEntry(activity, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage removed, a granted permission is not enough: a toast names the notification
        // type and nothing is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseContextEntry(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // Without telephony no ringtone is offered.
        shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A long click opens the row's context menu as a dialog list, whose entries are compared
        // as text.
        AppHost.row(activity, 0).performLongClick();
        ListView entries = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            assertFalse(activity.getString(R.string.audio_context_menu_ringtone).equals(entries.getItemAtPosition(i).toString()));
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }
}
