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
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import shoutcast.ShoutcastServer;

/** The long-press menu of Audio172517's tracks: track info, the three sounds, share. */
@RunWith(RobolectricTestRunner.class)
public class Audio172517MenuTest {
    AudioService audio;
    ShoutcastServer server;
    Audio172517 screen;

    @Before
    public void setUp() {
        audio = Host.startAudioService();
        screen = Audio172517Test.open().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.runServices();
    }

    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    Dialog trackInfo(int position) {
        Dialog before = ShadowDialog.getLatestDialog();
        choose(6, position);
        Host.await(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAssetTracksInfoShowsItsTitleAndDescription() {
        Dialog info = trackInfo(0);
        assertEquals("Morning voice", shown(info, R.id.title_text));
        assertEquals("A short placeholder tone.", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void theStreamsInfoShowsTheServersStatus() throws Exception {
        server = new ShoutcastServer(8000);
        server.start();
        Dialog info = trackInfo(2);
        assertEquals("Live voice\n\nPlaceholder tone", shown(info, R.id.title_text));
        assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 64 kbps",
                shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusIsRememberedAndNotAskedAgain() {
        Dialog info = trackInfo(2);
        assertEquals(screen.getString(R.string.error_could_not_get_metadata), ShadowToast.getTextOfLatestToast());
        assertEquals("Live voice", shown(info, R.id.title_text));
        assertEquals(screen.lastHtml, screen.getString(R.string.live_stream_url));

        info.dismiss();
        ShadowToast.reset();
        choose(6, 2);
        assertTrue("shown at once, without a fetch", ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    void allowSettingsAndStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void eachSoundTypeIsSet() {
        allowSettingsAndStorage();
        int[] groups = { 1, 2, 3 };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < 3; i++) {
            choose(groups[i], i == 2 ? 1 : i);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
        assertTrue(Host.ran.contains("SetRingtoneService"));
    }

    @Test
    public void theSoundAsksForTheSettingsThenTheStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(2, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] { PackageManager.PERMISSION_GRANTED });
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefused() {
        allowSettingsAndStorage();
        choose(1, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(false, Host.ran.contains("SetRingtoneService"));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Siri Siri Voice", share.getStringExtra(Intent.EXTRA_TEXT));

        Audio172517Test.tap(screen, 1);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Evening voice", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(4, 2);
        assertEquals("Listening to Live voice " + screen.getString(R.string.live_stream_url),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
