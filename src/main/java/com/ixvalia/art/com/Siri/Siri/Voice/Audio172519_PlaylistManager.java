/*
 * Runs playlist work (load from a file, expand from resource arrays, save to a file) on the
 * IntentService worker thread, choosing the step by the intent action in onHandleIntent. Each step
 * records its progress through setStatus, which writes the volatile field and SharedPreferences,
 * so the static getStatus and is… helpers can report it to any Context without binding. A loaded
 * or expanded playlist goes into the static currentPlaylist, which EXPAND and SAVE read, so one of
 * those, or setCurrentPlaylist, must come first. Outcomes are announced as broadcasts. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the flow running on the worker.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio172519_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance for as long as the process lives. Only a
     * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Each load or save keeps its loader here so a cancel can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio172519_PlaylistManager() {
        super("Audio172519_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the loader neither failed nor was cancelled and the file is young
     * enough. A maxAgeMillis of 0 or less turns off the age check. Example with the one-day
     * default of 86,400,000 ms: a file modified 90,000,000 ms before now gives an age above the
     * limit, so the status becomes STALE and the result is null. A negative age, meaning a
     * timestamp after now, also counts as stale while the check is on.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Captured before load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled but not failed load sets no status here, leaving LOADING;
                // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.lastModified;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else { // too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none was ever stored. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS,
                                                               PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is written through a new loader, and success gives SAVED plus a
     * PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist current, String filename) {
        if (current == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(current);
            if (storage == null) {
                return;
            }

            try {
                storage.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the status is stored before the next step runs.
     * broadcastError reads the status field, so it has to be called after this.
     */
    private void setStatus(PlaylistStatus modus) {
        status = modus;

        SharedPreferences settings = getSharedPreferences(SHARED_PREFS,
                                                          Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, modus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as the reason. The filename and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BASE + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A load or write in progress is marked CANCELLED unless the status is SAVING, so a running
     * save is left alone. A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // stop the loading if it's running
            if (storage != null) {
                if (storage.isReading() || storage.isWriting()) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // stop the expanding from doing anything more
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the age limit is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                              ONE_DAY_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel beats a result: even a playlist that loaded is dropped, and
                    // currentPlaylist stays unchanged.
                    if (cancelRequested
                            || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            // Broadcast that the playlist was loaded
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // In the LOAD branch this is the only place currentPlaylist is
                            // replaced.
                            currentPlaylist = newPlaylist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent2);
                        }
                    }
                    else {
                        // Broadcast that the playlist was unable to be loaded
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure, for example NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent2);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist. Without one, the else branch below
                // reports ERROR_EXPANDING with no filename or id.
                Playlist reducedPlaylist = currentPlaylist;
                String playlistID = null;
                if (reducedPlaylist != null) {
                    playlistID = reducedPlaylist.id;
                    // Retrieve from resid any strings, etc.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the extra to be true and the filename not to be the empty string. A
                    // null filename passes this test, because "".equals(null) is false, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                              false) && !("".equals(filename));
                    if (cancelRequested) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, reducedPlaylist.id);
                    } else if (reducedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(reducedPlaylist.id,
                                                                     reducedPlaylist.title);
                            if (expander != null) {
                                // The four arrays are read from resources and passed together to
                                // expand. getStringArray throws Resources.NotFoundException for an
                                // ID that does not exist.
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Carries the current playlist's metadata over to the expanded
                                // one.
                                expander.description = reducedPlaylist.description;
                                expander.category = reducedPlaylist.category;
                                expander.author = reducedPlaylist.author;
                                expander.artwork = reducedPlaylist.artwork;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                                      .build();

                            }
                        }
                    }

                    // Checked before the result, so a cancel during expansion discards any
                    // playlist it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            // Broadcast that the playlist was expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Saving comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else if (!cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING, so this mainly marks the state
                // before the filename is read.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread when the intent arrives, before IntentService queues it, so a
     * CANCEL takes effect while an earlier intent is still being processed. super still queues the
     * CANCEL, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                // stop the loading
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // stop the expanding from doing anything more
                if (expander != null) {
                    expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation of the loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intent actions and the preferences name are built on ACTION_BASE, and extras on
     * PACKAGE_BASE. Senders and receivers must use these exact strings.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    private static final String ACTION_BASE = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.";
    private static final String PACKAGE_BASE = "com.ixvalia.art.com.Siri.Siri.Voice.";
    private static final String SHARED_PREFS = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String EXTRA_STATUS = PACKAGE_BASE + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = PACKAGE_BASE + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_BASE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_BASE + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_BASE + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_BASE + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_BASE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_BASE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_BASE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
