/*
 * Drives Audio180783_PlaylistManager through intents for its LOAD, EXPAND, SAVE and CANCEL
 * actions. Each test checks the last broadcast, the reported status and the playlist the manager
 * holds statically. Before each test the static playlist is cleared and a three-track list is
 * written to the file the intents name, so LOAD has something to read.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio180783_PlaylistManager, which has no screen, driven by its actions. */
@RunWith(RobolectricTestRunner.class)
public class Audio180783PlaylistManagerTest {
    /**
     * Action and broadcast names are built on A and extra keys on X, so both prefixes must match
     * the manager's own string constants exactly.
     */
    static final String A = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.";
    static final String X = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.";
    static final String FILE = "Audio180783_playlist.json";

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so it is cleared here to keep one test's list from
        // leaking into the next.
        Audio180783_PlaylistManager.setCurrentPlaylist(null);
        new Playlist.PlaylistLoader(PlaylistTest.threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL))
                .write(Host.app(), FILE);
    }

    static Intent action(String name) {
        Intent intent = new Intent(A + "action." + name, null, Host.app(), Audio180783_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", FILE);
        return intent;
    }

    static void start(Intent intent) {
        Host.app().startService(intent);
        // startService only queues the intent; runServices makes the manager handle it before the
        // assertions run.
        Host.runServices();
    }

    static String lastBroadcast() {
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // Strips the prefix so that a broadcast reads as, for example, PLAYLIST_LOADED.
        return sent.get(sent.size() - 1).getAction().replace(A + "broadcast.", "");
    }

    @Test
    public void loadReadsTheSavedPlaylist() {
        start(action("LOAD"));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Audio180783_PlaylistManager.getStatus(Host.app()));
        assertEquals(3, Audio180783_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void expandAddsTheArraysTracksToTheLoadedPlaylistAndSavesIt() {
        start(action("LOAD"));
        Intent expand = action("EXPAND");
        // The four arrays give the tracks' files, titles, descriptions and types; EXPAND runs on
        // the list that LOAD has already read.
        expand.putExtra(X + "FILES_RES_ID", R.array.Audio172517_track_files);
        expand.putExtra(X + "TITLES_RES_ID", R.array.Audio172517_track_titles);
        expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio172517_track_descriptions);
        expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio172517_track_types);
        expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        start(expand);
        Playlist expanded = Audio180783_PlaylistManager.getCurrentPlaylist();
        // Expansion keeps the loaded list's id rather than starting a new list, and the titles
        // from the Audio172517 arrays appear in it.
        assertEquals("the loaded list's id", "Test/list", expanded.id);
        assertEquals("Morning voice", expanded.getItem(0).title);
        assertEquals(PlaylistStatus.SAVED, Audio180783_PlaylistManager.getStatus(Host.app()));

        // Reloading from disk shows that SAVE_AFTER_EXPANDING wrote the expanded list, not the
        // original three tracks.
        start(action("LOAD"));
        assertEquals("the saved file is the expanded list", "Live voice",
                Audio180783_PlaylistManager.getCurrentPlaylist().getItem(2).title);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // Deleting the file first means its presence afterwards can only come from SAVE.
        new File(Host.app().getFilesDir(), FILE).delete();
        Audio180783_PlaylistManager.setCurrentPlaylist(
                PlaylistTest.threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL));
        start(action("SAVE"));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertTrue(new File(Host.app().getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelStopsTheLoadsThatFollow() throws Exception {
        // The service is built directly so CANCEL and LOAD arrive in a fixed order. onStartCommand
        // records the cancel, then onHandleIntent runs LOAD on the test thread.
        Audio180783_PlaylistManager manager = Robolectric.buildService(Audio180783_PlaylistManager.class).create().get();
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(action("LOAD"));
        Host.idle();
        // A load after a cancel ends as CANCELLED_LOADING and broadcasts ERROR instead of
        // PLAYLIST_LOADED.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio180783_PlaylistManager.getStatus(Host.app()));
        assertEquals("ERROR", lastBroadcast());
    }
}
