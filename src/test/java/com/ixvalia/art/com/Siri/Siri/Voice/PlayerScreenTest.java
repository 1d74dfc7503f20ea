/*
 * Base of the per-screen tests; each subclass passes in its activity class. Every test starts from
 * Host's AudioService and an opened screen. The click, tap, menu and choose helpers drain the
 * started services after each action, so playlist manager work and service commands are done
 * before the asserts run. Resource, asset, file and preference names are built from the screen's
 * simple class name, so each screen needs resources named that way. showsTags and
 * blinksWhilePaused let a subclass state where its screen behaves differently.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import shoutcast.ShoutcastServer;

/**
 * The jobs of a player screen, run through the screen's own code: its playlist, playback, shuffle
 * and repeat, refresh, rotation, track info, the three sounds and share.
 */
public abstract class PlayerScreenTest<A extends Activity> {
    /**
     * This value is stored as the artist tag of the first asset; only screens where showsTags is
     * true are expected to display it.
     */
    static final String TAG_ARTIST = "Tag artist";

    final Class<A> screenClass;
    /**
     * The simple class name is the prefix for the track title array, the playlist file, the
     * manager's actions and its preferences.
     */
    final String name;
    AudioService audio;
    /**
     * Set only by the stream status test; tearDown stops it so port 8000 is free again for the
     * next test.
     */
    ShoutcastServer server;
    A screen;

    PlayerScreenTest(Class<A> screenClass) {
        this.screenClass = screenClass;
        this.name = screenClass.getSimpleName();
    }

    /** True for the screens that show an asset's tags in its track info. */
    boolean showsTags() {
        return false;
    }

    /** False for the screen that blinks the elapsed time while playing instead. */
    boolean blinksWhilePaused() {
        return true;
    }

    @Before
    public void setUp() {
        // The service is started first so the screen binds to it when it opens. The transform keys
        // a file-descriptor data source only by its offset, so the source the screen builds from
        // an asset and the one registered in anAssetTracksInfoShowsItsTags compare equal.
        audio = Host.startAudioService();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        screen = open().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Each call creates a new activity instance and then runs the services that its onCreate
     * started, such as the playlist manager's EXPAND or LOAD. Callers that do not assign the
     * result keep using the old screen.
     */
    ActivityController<A> open() {
        ActivityController<A> controller = Robolectric.buildActivity(screenClass).setup();
        Host.runServices();
        return controller;
    }

    String[] titles() {
        // The array is looked up by name at run time; a missing array gives id 0, and
        // getStringArray then throws Resources.NotFoundException.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        Host.runServices();
    }

    void tap(int position) {
        list().getChildAt(position).performClick();
        Host.runServices();
    }

    void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        Host.runServices();
    }

    void choose(int group, int position) {
        // The position becomes the item id and the group selects the screen's action; the tests
        // use group 6 for track info and groups 1 to 3 for the three sound types.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.runServices();
    }

    static void playToEnd() {
        // Moves the main looper clock 10001 ms, one past the 10 s length Host gives every track,
        // so the completion callback fires; the services it starts are run afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 1));
        Host.runServices();
    }

    PlaylistStatus managerStatus() {
        // Reads STATUS from the per-screen preferences file; a missing key yields "UNKNOWN", which
        // valueOf accepts only if PlaylistStatus has such a constant.
        return PlaylistStatus.valueOf(screen.getSharedPreferences(
                "com.ixvalia.art.com.Siri.Siri.Voice." + name + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "UNKNOWN"));
    }

    @Test
    public void firstRunExpandsAndSavesThePlaylistLaterRunsLoadIt() {
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(titles()[0], ((TextView) list().getChildAt(0).findViewById(R.id.track_row_title)).getText());
        // On the first run no playlist file exists yet, so the manager expands the playlist and
        // then saves the JSON file checked next.
        assertTrue(Host.ran.contains(name + ".PlaylistManager.action.EXPAND"));
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, managerStatus());

        // Cleared so that the checks below see only what the second open starts; because the saved
        // file now exists, that open uses LOAD and not EXPAND.
        Host.ran.clear();
        screen = open().get();
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(Host.ran.contains(name + ".PlaylistManager.action.LOAD"));
        assertFalse(Host.ran.contains(name + ".PlaylistManager.action.EXPAND"));
    }

    @Test
    public void aSavedPlaylistThatReadsEmptyIsReportedAsALoadError() throws Exception {
        // Overwrites the playlist file with zero bytes. The next open must broadcast
        // PLAYLIST_NOT_LOADED with status ERROR_LOADING and still show all 3 tracks.
        screen.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE).close();
        screen = open().get();
        Intent notLoaded = Host.lastBroadcast(Host.P + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // The status extra key carries no screen name, unlike the broadcast action itself.
        assertEquals("ERROR_LOADING",
                notLoaded.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS"));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackPlaysIt() {
        tap(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles()[1], audio.getCurrentItem().title);
        assertEquals(titles()[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theControlsDriveTheServiceAndTheViewsFollow() {
        click(R.id.play);
        assertEquals(titles()[0], audio.getCurrentItem().title);
        // 10000 ms of track length is shown as "0:10".
        assertEquals("0:10", text(R.id.time_total));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats this as a drag by the user and seeks to 5000 ms,
        // which is shown as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        Host.idle();
        assertTrue(audio.getPosition() >= 5000);
        assertEquals("0:05", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int pausedAt = audio.getPosition();
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Compared with >= because playback may move on between the pause reading and the check.
        assertTrue("resumes where it paused", audio.getPosition() >= pausedAt);

        click(R.id.next);
        assertEquals(titles()[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles()[0], audio.getCurrentItem().title);

        // Stop is reached through the options menu; afterwards the elapsed time resets to "0:00".
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeWhatPlaysNextAndPersist() {
        // The first click of the repeat indicator gives one-track repeat, so an ended track 0
        // plays again. The second click gives all-track repeat, so the end of the last track,
        // index 2, wraps to 0.
        click(R.id.indicator_repeat);
        tap(0);
        playToEnd();
        assertEquals("one track repeats", 0, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());

        click(R.id.indicator_repeat);
        tap(2);
        playToEnd();
        assertEquals("all tracks start over", 0, audio.getPlaylist().getCurrentIndex());

        click(R.id.indicator_shuffle);
        boolean[] played = new boolean[3];
        for (int i = 0; i < 3; i++) {
            // The current index is marked before each end, so three ends record three tracks and
            // shuffle must visit all of them.
            played[audio.getPlaylist().getCurrentIndex()] = true;
            playToEnd();
        }
        assertTrue("shuffle plays every track once a round", played[0] && played[1] && played[2]);

        // A new screen is opened but not assigned. The mode is read from the shared AudioActivity
        // preferences rather than a per-screen file, and the service's playlist must still hold
        // both modes.
        open();
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Host.ran.clear();
        menu(R.id.refresh);
        // EXPAND must be the first service started by refresh, and the status it leaves must be
        // SAVED.
        assertEquals(name + ".PlaylistManager.action.EXPAND", Host.ran.get(0));
        assertEquals(PlaylistStatus.SAVED, managerStatus());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void theScreenKeepsItsStateAcrossRotation() {
        // The test opens its own controller so that it can recreate that screen.
        ActivityController<A> controller = open();
        screen = controller.get();
        tap(1);
        // recreate destroys and rebuilds the activity as a rotation does; screen is fetched again
        // because the old instance is gone.
        controller.recreate();
        Host.runServices();
        screen = controller.get();
        assertEquals(titles()[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(audio.getPlaylist().isCurrentIndex(1));
    }

    /** True when the elapsed time hides on one of the next two blinker ticks. */
    boolean blinks() {
        // Samples visibility after each of two 500 ms steps, so only a hide still in effect at one
        // of those two moments counts.
        boolean hidden = false;
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    @Test
    public void theTimeBlinksWhilePausedAndStopsWithTheScreen() {
        ActivityController<A> controller = open();
        screen = controller.get();
        click(R.id.play);
        if (blinksWhilePaused()) {
            // Screens that blink while playing are left playing; the others are paused first.
            click(R.id.pause);
        }
        assertTrue(blinks());
        // Once destroyed, the screen must stop its blinker; otherwise the view would still hide on
        // later ticks.
        controller.pause().stop().destroy();
        assertFalse("a closed screen stops blinking", blinks());
    }

    @Test
    public void aScreenWhoseServiceWentAwayBindsAgainWhenItReturns() {
        ActivityController<A> controller = open();
        List<ServiceConnection> bound = shadowOf(Host.app()).getBoundServiceConnections();
        // The last bound connection is the one the newly opened screen made.
        ServiceConnection connection = bound.get(bound.size() - 1);
        // Simulates the service going away while the screen holds the connection; stopping must
        // still unbind it, and restart and resume must bind the same connection again.
        connection.onServiceDisconnected(new ComponentName(Host.app(), AudioService.class));
        controller.pause().stop();
        assertTrue(shadowOf(Host.app()).getUnboundServiceConnections().contains(connection));
        controller.restart().resume();
        // The bind is only recorded after queued main-thread work has run.
        Host.idle();
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().contains(connection));
    }

    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden field, so the asserts can tell a hidden field apart from one
        // that shows empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Asks for a track's info and waits until the fetch has ended, with the info shown or a toast;
     * returns the last dialog.
     */
    Dialog trackInfo(int position) {
        // Resetting the toasts keeps a toast from an earlier request from ending the wait too
        // early.
        ShadowToast.reset();
        choose(6, position);
        // The wait ends when the latest dialog is no longer the progress dialog, meaning the fetch
        // has finished, or when a toast reports a failure; Host.await throws after its retries run
        // out.
        Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || ShadowToast.shownToastCount() > 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAssetTracksInfoShowsItsTags() throws Exception {
        // substring(5) drops the first five characters of the screen's simple name to form the
        // last folder of the asset path.
        String asset = name + "/playlist_645972_633959_" + name.substring(5) + "/track_1.wav";
        try (AssetFileDescriptor afd = screen.getAssets().openFd(asset)) {
            // Registers the artist for this exact descriptor, offset and length, so reading the
            // same asset through the retriever returns it.
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, TAG_ARTIST);
        }
        Dialog info = trackInfo(0);
        assertEquals(titles()[0], shown(info, R.id.title_text));
        assertEquals("A short placeholder tone.", shown(info, R.id.description_text));
        assertEquals(showsTags() ? TAG_ARTIST : null, shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void theStreamsInfoShowsTheServersStatus() throws Exception {
        // The server listens on port 8000, and its status must be formatted line by line into the
        // stream's info dialog.
        server = new ShoutcastServer(8000);
        server.start();
        Dialog info = trackInfo(2);
        assertEquals("Live voice\n\nPlaceholder tone", shown(info, R.id.title_text));
        assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 64 kbps",
                shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusIsRememberedAndNotAskedAgain() throws Exception {
        // With nothing listening on port 8000, this first request gets no status, and the screen
        // must remember that for the stream.
        trackInfo(2);
        ShadowDialog.getLatestDialog().dismiss();
        // A server that takes the connection and never answers: asking it would hang the fetch.
        try (ServerSocket silent = new ServerSocket(8000, 50, InetAddress.getByName("127.0.0.1"))) {
            // The second request must open the dialog at once from memory, with the server text
            // hidden; asking the silent socket again would block the fetch.
            choose(6, 2);
            Host.idle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue("shown at once, without a fetch", info.isShowing());
            assertTrue(shown(info, R.id.title_text).startsWith("Live voice"));
            assertNull(shown(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void eachSoundTypeIsSet() {
        // Mounted storage and the write permission are set up before any choice, so setting a
        // sound runs with storage that is available and writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int group = 1; group <= 3; group++) {
            // Groups 1 to 3 map to ringtone, notification and alarm through types[group - 1]; the
            // alarm uses track 1 and the others use track 0.
            choose(group, group == 3 ? 1 : 0);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
        }
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        // With nothing played yet, the shared text falls back to a fixed phrase.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Siri Siri Voice", share.getStringExtra(Intent.EXTRA_TEXT));

        tap(1);
        menu(R.id.share);
        assertEquals("Listening to " + titles()[1], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 at position 2 targets the stream, whose shared text adds the stream URL resource
        // after the title.
        choose(4, 2);
        assertEquals("Listening to Live voice " + screen.getString(R.string.live_stream_url),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
