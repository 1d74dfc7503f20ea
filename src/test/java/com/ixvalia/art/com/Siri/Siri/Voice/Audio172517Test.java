package com.ixvalia.art.com.Siri.Siri.Voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio172517Test {
    AudioService audio;

    @Before
    public void setUp() {
        audio = Host.startAudioService();
    }

    static ActivityController<Audio172517> open() {
        ActivityController<Audio172517> screen = Robolectric.buildActivity(Audio172517.class).setup();
        Host.runServices();
        return screen;
    }

    static String text(Audio172517 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Audio172517 screen, int id) {
        screen.findViewById(id).performClick();
        Host.runServices();
    }

    static void tap(Audio172517 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(position).performClick();
        Host.runServices();
    }

    static void playToEnd() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 1));
        Host.runServices();
    }

    @Test
    public void firstRunExpandsAndSavesThePlaylistLaterRunsLoadIt() {
        Audio172517 screen = open().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning voice", ((TextView) list.getChildAt(0).findViewById(R.id.track_row_title)).getText());
        assertTrue(Host.ran.contains("Audio172517.PlaylistManager.action.EXPAND"));
        assertTrue(new File(screen.getFilesDir(), "Audio172517_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio172517_PlaylistManager.getStatus(screen));

        Host.ran.clear();
        Audio172517 later = open().get();
        assertEquals(3, ((RecyclerView) later.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(Host.ran.contains("Audio172517.PlaylistManager.action.LOAD"));
        assertFalse(Host.ran.contains("Audio172517.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void tappingATrackPlaysIt() {
        Audio172517 screen = open().get();
        tap(screen, 1);
        assertTrue(audio.isPlaying());
        assertEquals("Evening voice", audio.getCurrentItem().title);
        assertEquals("Evening voice", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theControlsDriveTheServiceAndTheViewsFollow() {
        Audio172517 screen = open().get();
        click(screen, R.id.play);
        assertEquals("Morning voice", audio.getCurrentItem().title);
        assertEquals("0:10", text(screen, R.id.time_total));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        Host.idle();
        assertEquals(5000, audio.getPosition());
        assertEquals("0:05", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int pausedAt = audio.getPosition();
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue("resumes where it paused", audio.getPosition() >= pausedAt && pausedAt >= 5000);

        click(screen, R.id.next);
        assertEquals("Evening voice", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Morning voice", audio.getCurrentItem().title);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.runServices();
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeWhatPlaysNextAndPersist() {
        Audio172517 screen = open().get();
        click(screen, R.id.indicator_repeat);
        tap(screen, 0);
        playToEnd();
        assertEquals("one track repeats", 0, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());

        click(screen, R.id.indicator_repeat);
        tap(screen, 2);
        playToEnd();
        assertEquals("all tracks start over", 0, audio.getPlaylist().getCurrentIndex());

        click(screen, R.id.indicator_shuffle);
        boolean[] played = new boolean[3];
        for (int i = 0; i < 3; i++) {
            played[audio.getPlaylist().getCurrentIndex()] = true;
            playToEnd();
        }
        assertTrue("shuffle plays every track once a round", played[0] && played[1] && played[2]);

        Audio172517 later = open().get();
        assertEquals("SHUFFLE", later.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Audio172517 screen = open().get();
        Host.ran.clear();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.runServices();
        assertEquals("Audio172517.PlaylistManager.action.EXPAND", Host.ran.get(0));
        assertEquals(PlaylistStatus.SAVED, Audio172517_PlaylistManager.getStatus(screen));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void theScreenKeepsItsStateAcrossRotation() {
        ActivityController<Audio172517> controller = open();
        tap(controller.get(), 1);
        controller.recreate();
        Host.runServices();
        Audio172517 screen = controller.get();
        assertEquals("Evening voice", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(audio.getPlaylist().isCurrentIndex(1));
    }
}
