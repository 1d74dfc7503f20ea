package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread. Results are reported through broadcasts, and the
 * current status of the service is kept in shared preferences so that it can be read through the static helpers.
 * Loading and expanding can be cancelled by starting the service with the CANCEL action.
 */
public class Audio180784_PlaylistManager extends IntentService {
    /**
     * The playlist currently held in memory.
     */
    private static Playlist currentPlaylist;
    /**
     * The expander used by the current or last expand request.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set once a CANCEL action has been received.
     */
    private volatile boolean cancelled;
    /**
     * The current status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader used by the current or last load or save request.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * IntentService handles one intent at a time on a single worker thread, so LOAD, EXPAND and
     * SAVE never overlap. The name only labels that thread.
     */
    public Audio180784_PlaylistManager() {
        super("Audio180784_PlaylistManager");
    }

    /**
     * Returns the playlist currently held in memory, or <code>null</code>.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives any one service instance and is shared by
        // every caller in the same process.
        return currentPlaylist;
    }

    /**
     * Reads the playlist saved under the given file name. Returns <code>null</code> when the read was cancelled or failed,
     * when the file is missing (status <code>NOT_FOUND</code>), when it cannot be read (status <code>ERROR_LOADING</code>)
     * or when the saved copy is older than <code>maxAge</code> (status <code>STALE</code>); a non-positive
     * <code>maxAge</code> accepts a copy of any age.
     *
     * @param fileName the name of the playlist file
     * @param maxAge the greatest accepted age of the saved copy in milliseconds
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before the file, so the age is measured from the start of the
                // request, not from the end of the read.
                long currentTime = System.currentTimeMillis();
                storage.load(this, fileName);
                // A read that is cancelled leaves the status unchanged, so the caller still sees
                // LOADING; one that fails without throwing sets ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: a copy saved 25 hours ago, checked against the default maxAge of
                    // 86400000 ms, has an age of 90000000 ms and is STALE.
                    long age = currentTime - storage.lastModified;
                    // A negative age, from a saved time ahead of the clock, counts as STALE unless
                    // maxAge is non-positive.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = storage.read( this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to tell a missing file apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status stored in shared preferences, or <code>UNKNOWN</code> if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // This reads the persisted value, not the service field, so it works from any component
        // even when no service instance exists. It also returns whatever status a previous process
        // left behind.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences serviceSettings = contextWrapper.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager", MODE_PRIVATE);
        // A stored name that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if (serviceSettings != null && serviceSettings.contains("STATUS"))
            status = PlaylistStatus.valueOf(serviceSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Sets the playlist held in memory.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the given file and broadcasts <code>PLAYLIST_SAVED</code>. If an argument is missing or
     * the write fails, the status is set to <code>ERROR_SAVING</code> and an error is broadcast.
     *
     * @param playlist the playlist to save
     * @param fileName the name of the file to write
     */
    private void savePlaylist( Playlist playlist, String fileName) {
        // An empty file name is rejected like a missing one, and the empty name is still put in
        // the error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so that onStartCommand and onDestroy act on this writer.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.write(this, fileName);
                    // SAVED is stored before the broadcast, so receivers that call readStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(sendIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Sets the status of this service and stores it in shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and the stored copy feeds the static readers. commit()
        // writes synchronously, so the stored status is current before the next step runs.
        this.status = status;
        SharedPreferences serviceSettings = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager", MODE_PRIVATE);
        if (serviceSettings != null) {
            SharedPreferences.Editor serviceSettingsEditor = serviceSettings.edit();
            if (serviceSettingsEditor != null) {
                serviceSettingsEditor.putString("STATUS", status.name());
                serviceSettingsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status and, where given, the file name and playlist id.
     */
    private void broadcastError(String fileName, String entryId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status field, so setStatus must be called before this method.
        sendIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            sendIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", fileName);
        if (entryId != null)
            sendIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID", entryId);
        sendBroadcast(sendIntent);
    }

    /**
     * Returns <code>true</code> if the stored status is <code>EXPANDING</code>.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns <code>true</code> if the stored status is <code>LOADING</code> or <code>EXPANDING</code>.
     *
     * @param contextWrapper a <code>ContextWrapper</code> instance
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns <code>true</code> if the stored status is <code>SAVING</code> or <code>EXPANDING</code>.
     *
     * @param contextWrapper a <code>ContextWrapper</code> instance
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On shutdown, a load or expand that is still running is marked cancelled. A write is left
        // alone while the status is SAVING.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting()))
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions and broadcasts the outcome of each.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOADING is set first, so isLoadingOrExpanding reports true for the whole request.
            if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");
                // default maximum age: one day
                long maxAge = intent.getLongExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty file name fails at once, without touching storage.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Any cancellation counts here: the CANCEL flag, the loader's state, or the
                    // expander from the last expand request. Each turns the outcome into
                    // CANCELLED_LOADING.
                    if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new one. The status stays FRESH.
                            setCurrentPlaylist(playlist);
                            sendIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(sendIntent);
                        }
                    } else {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, ERROR_LOADING or STALE. It is still
                        // LOADING when the read stopped without an exception.
                        sendIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS", status.name());
                        sendIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(sendIntent);
                    }
                }
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist held in memory, so a LOAD or setCurrentPlaylist
                // must come first in the same process.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();

                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept so that error broadcasts can name the playlist even when no
                    // expanded playlist is built.
                    String currentPlaylistId = current.id;
                    Playlist expandedPlaylist = null;
                    // All four array ids must be supplied. The default 0 is not a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId =  intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =  intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =  intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId =  intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String saveAsFileName = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpand = false;
                    // A null file name also passes this test, so the flag is read and savePlaylist
                    // then reports ERROR_SAVING. Only an empty name turns saving off.
                    if (!"".equals(saveAsFileName)) {
                        saveAfterExpand = intent.getBooleanExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                        // A CANCEL that has already been received skips the expansion entirely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, current.id);
                            expandedPlaylist = null;
                            return;
                        } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is assigned to the field before the work starts, so
                            // onStartCommand and onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.description = current.description;
                                expander.category = current.category;
                                expander.author = current.author;
                                expander.version = current.version;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();

                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancel during expansion wins
                    // even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers read the new playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            sendIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(sendIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                            savePlaylist(expandedPlaylist, saveAsFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist( getCurrentPlaylist(), intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // another intent is still being handled.
        if (intent != null && "com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf() without an id stops the service even when intents are still queued.
            // onDestroy then cancels any loader or expander still running.
            stopSelf();
        }
        // Passing the intent to super queues it for onHandleIntent. A CANCEL intent arrives there
        // too and is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

}
