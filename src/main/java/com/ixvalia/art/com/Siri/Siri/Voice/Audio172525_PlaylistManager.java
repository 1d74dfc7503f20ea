/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a stored playlist
 * and checks its age. EXPAND rebuilds the current playlist from four string-array resources and
 * can then save it. SAVE writes the current playlist to a file. The static currentPlaylist carries
 * each result to the next job, so EXPAND and SAVE need an earlier LOAD, EXPAND or
 * setCurrentPlaylist call. Each step writes its status to shared preferences, where the static is*
 * helpers read it, and outcomes are sent as broadcasts; CANCEL is handled in onStartCommand on the
 * main thread, where it flags the running loader or expander.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through broadcasts.
 */
public class Audio172525_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers. A successful LOAD or EXPAND sets it, as does
     * setCurrentPlaylist, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. A new loader replaces it on every load and save, so a cancel
     * always reaches the latest one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only the CANCEL branch of onStartCommand sets this, and nothing here clears it. After that,
     * any LOAD or EXPAND this instance still handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to updateStatus. broadcastError copies it into the STATUS
     * extra, so updateStatus must be called before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio172525_PlaylistManager() {
        super("Audio172525_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the playlist stored under the given filename.
     * <p/>
     * Returns null if loading was cancelled or failed, the file was not found, or the
     * stored copy is older than maxAgeInMillisecs (when that is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist newPlaylist = null;

        // Stored in the field, not a local, so that onStartCommand and onDestroy can mark this
        // load as cancelled while it runs.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            try {
                // The time is taken before loading. If lastModified is later than this, the age is
                // negative, and that counts as stale.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the load was cancelled without failing, no status is written here, so it
                // stays LOADING and null is returned. The caller then sees the cancel through
                // isCancelled.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    final long last = playlistStore.lastModified;

                    final long playlistAge = now - last;

                    // A non-positive max age turns the check off. Example: with a max age of
                    // 86,400,000 and a file 90,000,000 ms old, the age is over the limit, so STALE
                    // is set and null is returned without reading the file.
                    if (maxAgeInMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {

                        updateStatus(PlaylistStatus.STALE);

                    } else {
                        // FRESH is set after read returns, even if read returns null.
                        newPlaylist = playlistStore.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is its subclass and would otherwise be handled as
                // ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Returns the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        // Returned when nothing has been stored yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // This must use the same preference file as updateStatus so that static callers see what
        // the service wrote.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager", ContextWrapper.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name. updateStatus stores only name(), so the stored value matches as long as
                // the enum constants keep their names.
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Lets callers supply the input for EXPAND or SAVE without running LOAD.
     */
    static void setCurrentPlaylist(Playlist currPlaylist) {
        Audio172525_PlaylistManager.currentPlaylist = currPlaylist;
    }

    /**
     * Save the specified playlist to local storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty argument gives ERROR_SAVING and an ERROR broadcast. The FILENAME extra
        // is left out when filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // onDestroy checks for SAVING and leaves the store alone, so a write in progress is not
        // cancelled.
        updateStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.write(this, filename);
            // The status is written before the broadcast, so a receiver that calls readStatus sees
            // SAVED.
            updateStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus called from another
     * component sees the new value as soon as this returns. The preference file name must match
     * the one in readStatus.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so call updateStatus first. FILENAME and
     * PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status, so it works without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, because an expand can finish with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During SAVING the store is not cancelled, so a write in progress can complete.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

        }

        // Cancelled only when the expander is pending or running; a finished expander is left as
        // it is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped with no status change.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is written before the filename is checked, so even a request that is
            // rejected replaces the previous status.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");
            // When the extra is missing the default is 86,400,000 ms, which is 24 hours. Pass zero
            // or a negative value to accept a file of any age.
            final long maxAge = intent.getLongExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

            // Checked after loading. An expander that an earlier EXPAND in this instance left
            // cancelled also counts here.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (loadedPlaylist != null) {

                if (loadedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before sending the broadcast, so receivers calling
                    // getCurrentPlaylist get the new playlist. The status stays FRESH.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else {
                // Reached for a null result without a cancel. The STATUS extra tells receivers the
                // reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }
            return;
        }

        if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.action.EXPAND".equals(action)) {

            updateStatus(PlaylistStatus.EXPANDING);

            // Copied into a local so that setCurrentPlaylist, if called during the job, cannot
            // change the playlist being expanded.
            final Playlist playlistToExpand = currentPlaylist;

            if (playlistToExpand == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String rootId = playlistToExpand.id;
            // All four resource ids default to 0. Callers must supply real string-array ids, or
            // getStringArray throws Resources.NotFoundException.
            final int fileIdsId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titleIdsId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descIdsId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int mimeIdsId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");

            // The save runs only if the flag is true and the filename is not empty. A null
            // filename with the flag set still passes this check, and savePlaylist then reports
            // ERROR_SAVING.
            final boolean saveAfterExpansion = !"".equals(filename) &&
                    intent.getBooleanExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist newExpandedPlaylist = null;

            // This is checked before expansion starts and again below. A cancel that arrives
            // later is seen through cancelled or expander.isCancelled below.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {

                final Resources resources = getResources();

                if (resources != null) {

                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                    if (expander != null) {

                        final String[] fileIds = resources.getStringArray(fileIdsId);
                        final String[] titleIds = resources.getStringArray(titleIdsId);
                        final String[] descIds = resources.getStringArray(descIdsId);
                        final String[] mimeIds = resources.getStringArray(mimeIdsId);

                        // Copies the playback settings so the expanded playlist keeps the sort,
                        // repeat, shuffle and loop settings of the original.
                        expander.sortOrder = playlistToExpand.sortOrder;
                        expander.repeatMode = playlistToExpand.repeatMode;
                        expander.shuffleMode = playlistToExpand.shuffleMode;
                        expander.loop = playlistToExpand.loop;

                        newExpandedPlaylist =
                                expander.expand(fileIds, titleIds, descIds, mimeIds).build();
                    }
                }
            }

            // Checked again after expand returns, which catches a cancel that arrived during
            // expansion.
            if (cancelled || (expander != null && expander.isCancelled())) {

                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, rootId);

            } else if (newExpandedPlaylist != null) {

                updateStatus(PlaylistStatus.EXPANDED);

                if (newExpandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers see the expanded playlist.
                    currentPlaylist = newExpandedPlaylist;
                    broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID", newExpandedPlaylist.id);
                    sendBroadcast(broadcastIntent);
                }

                // The save comes after the EXPANDED broadcast. The status then moves to SAVING,
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpansion) {
                    savePlaylist(newExpandedPlaylist, filename);
                }

            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, rootId);
            }
            return;
        }

        if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.action.SAVE".equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");
            // Saves the shared playlist. If none is set, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            return;
        }

        // onStartCommand has already acted on CANCEL before this intent is queued, so nothing is
        // left to do here.
        if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL reach
     * a job the worker thread is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which also cancels an active loader and expander.
                // The intent is still passed to super.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
