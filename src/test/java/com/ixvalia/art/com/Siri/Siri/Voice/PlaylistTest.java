/*
 * Checks Playlist by itself, using threeTracks: two assets and a live stream. The tests cover
 * advance and previous under each repeat mode, shuffle order, index lookups and a JSON round trip.
 * The last test runs Audio172517_PlaylistManager through Host with LOAD intents and checks the
 * status it records for files of different ages.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's extra keys; load stores FILENAME and MAX_AGE_MILLISECS under it.
     */
    static final String M = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.";

    static Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/list", "Test");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.expand(new String[] { "a.wav", "b.wav", "http://host/c" },
                new String[] { "A", "B", "C" }, new String[] { "a", "b", "c" },
                new String[] { "asset", "asset", "stream" }).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // A new playlist has no current track, and a manual advance from there starts at index 0.
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("from no track the first plays", 0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With repeat OFF, the end of the last track returns false and leaves the index at 2.
        assertFalse("the list ends", off.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse("nothing before the first", off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on END_OF_TRACK; a MANUAL advance from 1 still moves on to 2.
        assertTrue(one.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals("an ended track plays again", 1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("next moves on all the same", 2, one.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps in both directions: from 2 to 0 on the end of a track, and from 0 back
        // to 2 on previous.
        assertTrue(all.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals("the list starts over", 0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals("back from the first is the last", 2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
        // Shuffle is random, so 20 rounds make an order that passes only by luck unlikely.
        for (int round = 0; round < 20; round++) {
            Playlist list = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
            list.setCurrentIndex(1);
            // After shuffling, the current track 1 stays current and the other two follow once
            // each; with repeat OFF, advance then returns false, so exactly 3 indexes are
            // collected.
            list.shuffle();
            Set<Integer> played = new HashSet<>();
            played.add(list.getCurrentIndex());
            while (list.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
                assertTrue("no track twice", played.add(list.getCurrentIndex()));
            }
            assertEquals(3, played.size());
            // Going back to SEQUENTIAL follows list order again: a manual advance from 0 gives 1.
            list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            list.setCurrentIndex(0);
            list.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals("sequential again follows the list", 1, list.getCurrentIndex());
        }
    }

    @Test
    public void indexChecks() {
        Playlist list = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Valid indexes run from 0 to size - 1, here 0 to 2; getItem returns null outside that
        // range.
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isValidIndex(3));
        assertTrue(list.isValidIndex(2));
        assertNull(list.getItem(3));
        assertNull(list.getCurrentItem());
        assertFalse("no track is current at -1", list.isCurrentIndex(-1));
        assertEquals(2, list.indexOfUri("http://host/c"));
        // indexOf compares whole items, title included, while indexOfUri matches the address
        // alone, so a retitled "a.wav" is found only by indexOfUri.
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        AudioItem renamed = new AudioItem("a.wav", "other title", null, AudioItem.Type.ASSET);
        assertEquals("a retitled track is another item", -1, list.indexOf(renamed));
        assertEquals("but the same address", 0, list.indexOfUri(renamed.uri));
    }

    @Test
    public void jsonRoundTripKeepsTracksModesOrderAndMetadata() throws Exception {
        Playlist list = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        list.setCurrentIndex(2);
        list.getItem(0).artist = "Artist";
        list.genre = "Voices";
        list.playerState = AudioService.PlaybackState.Paused;
        Playlist back = Playlist.fromJson(list.toJson());
        // matches compares content, while isSameInstance tells the copy apart from the original.
        assertTrue(back.matches(list));
        assertFalse(back.isSameInstance(list));
        assertTrue(back.hasSameOrder(list));
        assertEquals(3, back.size());
        assertEquals(2, back.getCurrentIndex());
        assertEquals("Artist", back.getItem(0).artist);
        assertTrue(back.getItem(2).type.isLiveStream());
        assertEquals("Voices", back.genre);
        assertEquals("Test/list", back.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, back.playerState);
    }

    /**
     * Builds an explicit LOAD intent for Audio172517_PlaylistManager; maxAge is in milliseconds.
     */
    static Intent load(long maxAge) {
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.action.LOAD", null,
                Host.app(), Audio172517_PlaylistManager.class);
        intent.putExtra(M + "FILENAME", "Audio172517_playlist.json");
        intent.putExtra(M + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void aStaleOrFutureFileIsNotLoaded() throws Exception {
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(
                threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        // The loader writes the playlist into the app's files directory, which stamps the file
        // with the current time.
        writer.write(Host.app(), "Audio172517_playlist.json");
        File file = new File(Host.app().getFilesDir(), "Audio172517_playlist.json");
        // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms.
        long day = 24 * 60 * 60 * 1000L;

        Host.app().startService(load(day));
        Host.runServices();
        assertEquals(PlaylistStatus.FRESH, Audio172517_PlaylistManager.getStatus(Host.app()));

        // Two stamps are tried: one day and a minute in the past, and a minute in the future. Both
        // must give STALE, so a file dated ahead of now does not count as fresh.
        for (long modified : new long[] { System.currentTimeMillis() - day - 60000, System.currentTimeMillis() + 60000 }) {
            file.setLastModified(modified);
            Host.app().startService(load(day));
            Host.runServices();
            assertEquals(PlaylistStatus.STALE, Audio172517_PlaylistManager.getStatus(Host.app()));
        }
        // A maximum age of 0 turns the age check off, so the file still dated in the future now
        // loads as FRESH.
        Host.app().startService(load(0));
        Host.runServices();
        assertEquals("an age of 0 takes any file", PlaylistStatus.FRESH, Audio172517_PlaylistManager.getStatus(Host.app()));
    }
}
