/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a broadcast. Each step records a status in a field and in private shared preferences,
 * so other components can query it through the static getStatus helpers. onHandleIntent dispatches
 * on the action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a
 * new playlist from four string-array resources plus the current playlist's metadata, and SAVE
 * writes the current playlist. A successful load or expand is kept in a static field that EXPAND
 * and SAVE read. CANCEL takes effect in onStartCommand, which sets flags that the worker checks.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180785_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the single "STATUS" key, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager";
    public static final String ACTION_LOAD = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86400000 ms is 24 hours, the age limit used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String EXTRA_STATUS = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.ERROR";
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them to cancel work on the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and not cleared anywhere in this class, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance within the process; LOAD and EXPAND replace
     * it on success, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio180785_PlaylistManager() {
        super("Audio180785_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the header loads and its age is within the limit. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status left at LOADING
     * when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader per call replaces the field, so a CANCEL or onDestroy reaches the load in
        // progress.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent reading the header does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();

                try {
                    storage.load(this, filename);
                    // If the header read was cancelled, the status stays LOADING and null is
                    // returned; if it failed, the status becomes ERROR_LOADING.
                    if (!storage.isCancelled() && !storage.hasFailed()) {
                        // For example, with the default limit of 86400000 and a file modified 25
                        // hours ago, the age is 90000000, which exceeds the limit, so the status
                        // becomes STALE. A modification time in the future gives a negative age
                        // and is also treated as stale.
                        long playlistAgeMillis = now - storage.lastModified;
                        // A non-positive maximum age accepts playlists of any age
                        if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            // The full read happens only after the age check passes, so a stale
                            // file is never fully read.
                            playlist = storage.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else if (!storage.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is a subclass of IOException, so this inner catch must
                    // come first to report a missing file as NOT_FOUND rather than ERROR_LOADING;
                    // it also covers the read call.
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
            } catch (IOException e) {
                // Any other IOException from load or read ends the load with ERROR_LOADING and a
                // null result.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context without a service instance. It
     * returns UNKNOWN when nothing is stored yet, and valueOf accepts the stored text because
     * setStatus writes enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new loader and writes it, then broadcasts
     * SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field like a load, but onDestroy skips it while status is SAVING, so a
            // write in progress is not marked cancelled.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            } else {
                try {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then committed to preferences; commit writes synchronously, so
     * the stored value is in place before the worker goes on to broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes its EXTRA_STATUS from the status field, so callers must call setStatus before this;
     * each caller in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * EXPANDING stays stored until expansion ends; isLoading and isSaving below also count it, so
     * during an expand all three helpers return true.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only while it is reading or writing and the status is not
        // SAVING.
        if (status != PlaylistStatus.SAVING && (storage != null && (storage.isReading() || storage.isWriting()))) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expander that has already finished is left alone.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        Intent broadcastIntent;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so getStatus reports loading
                // as soon as the worker picks up the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result. The expander field may still hold one
                    // from an earlier EXPAND in this instance, and its cancelled state also counts
                    // here.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // A null result without cancellation means loadPlaylist already stored
                        // STALE, NOT_FOUND or ERROR_LOADING, and that status goes out so receivers
                        // can tell which.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist; the status stays FRESH.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured here so both error broadcasts below can name the playlist.
                    String playlistId = currentPlaylist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename still passes, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in the field so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The metadata is copied from the current playlist, so the
                                // expanded playlist keeps the same artist, album, genre and
                                // artwork.
                                playlistExpander.artist = currentPlaylist.artist;
                                playlistExpander.album = currentPlaylist.album;
                                playlistExpander.genre = currentPlaylist.genre;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expand
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This replaces the current playlist before the broadcast, so a later
                            // SAVE or EXPAND works on the expanded version.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist stores ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes
            // effect while earlier intents are still queued or running, not after them.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // has no further effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
