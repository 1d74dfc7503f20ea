/*
 * Runs as a background intent service that loads a saved playlist from a file, expands the current
 * playlist with tracks from string array resources, or saves it, depending on the intent action.
 * Each step records a PlaylistStatus in a volatile field and in shared preferences, so the static
 * helpers getStatus, isLoading, isSaving and isExpanding can report progress from any context.
 * Outcomes go out as broadcasts with the default category (loaded, not loaded, expanded, saved or
 * error), carrying filename, status or playlist id extras. The loaded or expanded playlist is kept
 * in a static field shared across instances. A CANCEL intent is acted on in onStartCommand by
 * setting a flag and cancelling the active loader or expander.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180783_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value given to setStatus; it is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and loader in use, kept so that onStartCommand and onDestroy can cancel them
     * from the main thread; each load or save puts a new loader here.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Once set, this stays set for the life of the instance, so any LOAD or EXPAND handled
     * afterwards ends with a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance; successful LOAD and EXPAND replace it,
     * and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Audio180783_PlaylistManager() {
        // The name passed to the superclass labels the worker thread that runs onHandleIntent.
        super("Audio180783_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or the store reports cancelled or
     * failed after open. A maxAgeMillis of zero or less turns off the age check. For example,
     * with the default 86400000 and a file modified 90000000 ms ago, the status becomes STALE and
     * nothing is read. A negative elapsed time, meaning a modification time in the future, also
     * counts as stale when a max age is set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The new loader replaces any earlier one, so a CANCEL arriving now marks this load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before the open, so a slow open makes the file look slightly
                // younger than it is.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A CANCEL can arrive while open runs. Returning here skips the read and leaves
                // the status as it was, unless the store failed, which counts as ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long elapsedTime = currentTime - playlistStore.lastModified;

                // If a max age is given and has passed, mark as stale and don't read the playlist
                if ((maxAgeMillis <= 0 || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMillis)))) {
                    // Playlist file exists and is not stale, read and return it
                    playlist = playlistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is an expected outcome: the playlist stays null, and
                // onHandleIntent sends PLAYLIST_NOT_LOADED with status NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null unless the read ran; the persisted status tells the caller which path was taken.
        return playlist;
    }

    /**
     * Reads the value persisted by setStatus and returns UNKNOWN when none has been written yet;
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager", MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            String sn = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sn);
        }

        return status;
    }

    /**
     * EXPAND and SAVE act on whatever playlist is set here or by an earlier LOAD or EXPAND; with
     * none, EXPAND reports ERROR_EXPANDING and SAVE reports ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null name or an empty name fails at once; when the name is null the
        // error broadcast has no filename extra.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set here even though the SAVE action sets it too, because EXPAND calls this
        // method directly.
        setStatus(PlaylistStatus.SAVING);
        // Holding the writer here lets a CANCEL mark it, while onDestroy leaves it running as long
        // as the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.write(this, filename);

            // SAVED is stored before the broadcast, so a receiver that calls getStatus already
            // sees the final value.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each transition is written with commit, which returns only after storing, so a status read
     * right after any broadcast already reflects it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status so that the static helpers can read it.
        SharedPreferences sp = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the error status first; the filename and playlist id
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is cancelled unless a save is under way, so a write can
        // finish; a running or pending expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String playlistId;
        Playlist playlist;

        final String action = intent.getAction();

        // 1. Load a saved playlist.
        if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is 86400000 ms, one day; zero or less turns the
            // age check off in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // The name is checked before any file access; a null name produces an error broadcast
            // without a filename extra.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);
            // The load may have been cancelled in the meantime.
            if (cancelled || ((playlistStore != null) && playlistStore.isCancelled() ||
                              (playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Notify listeners that the playlist has been loaded.
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistLoadedIntent);
                }
            } else {
                // Notify listeners that no playlist could be loaded.
                Intent lookedForExistingPlaylistIntent = new Intent();
                lookedForExistingPlaylistIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                lookedForExistingPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra carries the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
                lookedForExistingPlaylistIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS", status.name());
                lookedForExistingPlaylistIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(lookedForExistingPlaylistIntent);
            }
        // 2. Expand playlist.
        } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;

            playlist = getCurrentPlaylist();
            if (playlist != null) {
                playlistId = playlist.id;

                // Build up a playlist from the file, title, description and track type arrays.

                Resources resources;
                // Each id defaults to 0, which names no resource, so getStringArray would throw
                // Resources.NotFoundException for a missing extra.
                int filesResId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");
                // A null filename also passes this test, so saveAfterExpanding can be true with no
                // name; savePlaylist then reports ERROR_SAVING.
                if (!("".equals(filename))) {
                    saveAfterExpanding = intent.getBooleanExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // A CANCEL that arrived before expansion began ends here, and currentPlaylist is
                // left unchanged.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    if ((resources = getResources()) != null) {
                        // The expander starts from the playlist's id and title, and the four
                        // fields copied below carry its settings into the built playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (playlistExpander != null) {
                            String[] fileUris = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy properties from the existing playlist
                            playlistExpander.sourceType = playlist.sourceType;
                            playlistExpander.sortOrder = playlist.sortOrder;
                            playlistExpander.displayMode = playlist.displayMode;
                            playlistExpander.shuffled = playlist.shuffled;

                            // Only the local variable changes here; currentPlaylist is replaced
                            // only after the cancel check below passes.
                            playlist = playlistExpander.expand(fileUris, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // The expansion may have been cancelled in the meantime.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, as in LOAD, so receivers see the expanded
                        // playlist.
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(playlistExpandedIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist, the error broadcast carries neither a filename nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        // 3. Save the current playlist.
        } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.action.SAVE".equals(action)) {
            // A null currentPlaylist or a missing name makes savePlaylist report ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (("com.ixvalia.art.com.Siri.Siri.Voice.Audio180783.PlaylistManager.action.CANCEL".equals(intent.getAction())))) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            this.stopSelf();
        }

        // The CANCEL intent is still passed on to the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
