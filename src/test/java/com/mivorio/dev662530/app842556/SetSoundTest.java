/*
 * For each audio screen, chooses the ringtone, notification and alarm items from a track's menu
 * and checks the default sound URIs that RingtoneManager reports. Setup turns on the screen's
 * sound switches by reflection and grants storage write permission. Each test then sets the
 * write-settings app op to allowed or errored through the AppOpsManager shadow. The tests cover a
 * bundled track setting all three sounds, cancelling the permission dialog, following it to system
 * settings, and a remote track whose setting fails with a toast.
 */
package com.mivorio.dev662530.app842556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collection;

/** Setting a track as ringtone, notification or alarm sound on every audio screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetSoundTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AudioScreenRule.screens();
    }

    private final AudioScreenRule audio;

    public SetSoundTest(String screen) {
        audio = new AudioScreenRule(screen);
    }

    /** The screens ship with their sound items off; these tests turn them on as a build would. */
    @Before
    public void open() throws Exception {
        audio.open();
        for (Field field : audio.screen.getClass().getDeclaredFields()) {
            // matches() needs the whole name to fit, so only primitive boolean fields that start
            // with ringtone, notification or alarm and end with Allowed or Enabled are set;
            // ringtoneEnabled is one example.
            if (field.getType() == boolean.class && field.getName().matches("(ringtone|notification|alarm).*(Allowed|Enabled)")) {
                field.setAccessible(true);
                field.set(audio.screen, true);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void end() {
        AppHost.stop();
    }

    /** The system's "modify system settings" switch for this app. */
    private void allowWritingSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) audio.screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for the switch being off, which is what makes the screen ask through
        // its dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), audio.screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri sound(int type) {
        // Returns null while no default of that type has been set; each test asserts this before
        // choosing an item.
        return RingtoneManager.getActualDefaultRingtoneUri(audio.screen, type);
    }

    @Test
    public void eachItemSetsItsSound() throws Exception {
        allowWritingSettings(true);
        int track = audio.position("asset", 0);
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        // The items and the types pair up by index: ringtone, notification, alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < items.length; i++) {
            assertNull(sound(types[i]));
            audio.chooseFromTrackMenu(track, items[i]);
            final int type = types[i];
            // The copy to type is needed because a lambda can capture only an effectively final
            // variable. waitFor polls until the sound appears.
            audio.waitFor(() -> sound(type) != null);
            // A media-store content URI shows that the sound points at an inserted media entry.
            assertTrue(sound(type).toString().startsWith("content://media/"));
        }
        // Only the latest toast is checked, after the third item, against the sound_set text with
        // the track's title.
        assertEquals(audio.screen.getString(R.string.sound_set, audio.tracks("_track_titles").get(track)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionTheDialogAsksAndCancelSetsNothing() throws Exception {
        allowWritingSettings(false);
        audio.chooseFromTrackMenu(audio.position("asset", 0), R.string.audio_context_menu_ringtone);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(audio.screen.getString(R.string.write_settings_permission_request), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After cancelling, no activity may start and the ringtone stays unset.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.pump();
        assertNull(shadowOf(audio.screen).getNextStartedActivity());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));

        audio.chooseFromTrackMenu(audio.position("asset", 0), R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        audio.idleFor(0);
        // The positive button must open the system screen for changing write-settings access.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(audio.screen).getNextStartedActivity().getAction());
    }

    @Test
    public void trackThatCannotBeCopiedReportsTheError() throws Exception {
        allowWritingSettings(true);
        // The test expects the first remote track to fail, with a toast that names its title;
        // waitFor is used because the toast appears later.
        int remote = audio.position("remote", 0);
        audio.chooseFromTrackMenu(remote, R.string.audio_context_menu_notification_sound);
        String error = audio.screen.getString(R.string.unable_to_set_sound, audio.tracks("_track_titles").get(remote));
        audio.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }
}
