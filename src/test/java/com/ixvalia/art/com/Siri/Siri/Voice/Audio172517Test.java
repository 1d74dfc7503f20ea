/*
 * Runs the shared PlayerScreenTest checks against Audio172517 and adds tests for its error paths.
 * These cover a stream with no status line, retries of a track that fails to prepare, and using a
 * track as a system sound. That last step needs the write-settings grant and then storage
 * permission before the sound is written. Refusals for live streams and missing storage must never
 * reach SetRingtoneService.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio172517's jobs, and the error paths of its track info and sound setting. */
@RunWith(RobolectricTestRunner.class)
public class Audio172517Test extends PlayerScreenTest<Audio172517> {
    public Audio172517Test() {
        super(Audio172517.class);
    }

    @Test
    public void aStreamWithoutStatusShowsTheErrorToast() {
        trackInfo(2);
        // The expected toast is read from the same string resource, so the check holds in any
        // locale.
        assertEquals(screen.getString(R.string.error_could_not_get_metadata), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts the TRACK_CHANGED broadcasts sent so far; tests subtract an earlier count so only the
     * broadcasts from one action are measured.
     */
    static long trackStarts() {
        return shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> (Host.P + "broadcast.TRACK_CHANGED").equals(i.getAction())).count();
    }

    @Test
    public void theNextTrackAfterOneThatFailedGetsItsOwnRetries() {
        // With no media info, every prepare fails, so each track keeps failing until its retries
        // run out.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        long before = trackStarts();
        tap(0);
        // first counts the attempts for the tapped track; more than one means at least one retry
        // happened.
        long first = trackStarts() - before;
        assertTrue("the failing track is retried", first > 1);
        click(R.id.next);
        // The next track must get exactly as many attempts as the first. With first = 3, the total
        // grows to 6 and 6 - 3 = 3, which shows the retry count starts again for each track.
        assertEquals(first, trackStarts() - before - first);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this package, which decides whether the app may change
     * the system sounds.
     */
    void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void theSoundAsksForTheSettingsThenTheStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starting with the grant refused makes the screen explain it in a dialog, whose positive
        // button opens the settings screen.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The grant is switched on before the result arrives, so the screen finds it allowed and
        // moves on to asking for storage.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // No notification sound is set yet, while storage permission is still pending.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // The permission is granted on the app before the callback, so any check the screen makes
        // agrees with the result array.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // The sound is written by a service, so queued services must run before the default
        // notification URI is set.
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This choice lands on a live stream, which cannot become a ringtone; the toast names the
        // sound type.
        choose(1, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the alarm-sound request is refused with its own toast.
        choose(3, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal reaches the service that writes the sound.
        assertEquals(false, Host.ran.contains("SetRingtoneService"));
    }
}
