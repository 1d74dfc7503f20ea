/*
 * Runs playlist work on the IntentService worker thread. Each queued intent loads a playlist file,
 * expands the loaded playlist with string-array resources, or saves the current playlist, and the
 * outcome goes out as broadcasts. A load or expand result is kept in the static currentPlaylist,
 * which later expand and save requests read, so those need an earlier successful load or a
 * setCurrentPlaylist call. Each status change goes into a volatile field and into private shared
 * preferences under "STATUS", where the static readStatus and is* helpers read it. A cancel intent
 * is handled in onStartCommand on the main thread, which flags the loader, expander and cancelled
 * field that the worker checks.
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

public class Audio172520_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance, because IntentService stops itself when its
     * queue empties. A new instance still sees this playlist. It is written by a successful load
     * or expand and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes it on the worker thread. Its name is sent in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load and save. It is kept in a field so the main thread can set its state
     * to CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced on each expand. The cancel path and onDestroy call cancel on it, and both the load
     * and the expand paths read isCancelled from it afterwards.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent. The load and expand paths read it after their work.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when it is fresh enough, and otherwise returns null with a
     * status giving the reason. FRESH means returned, STALE means too old, NOT_FOUND comes from
     * FileNotFoundException, and ERROR_LOADING comes from a failed loader or an IOException. A
     * loader that ends cancelled without failing sets no status here, so LOADING remains for the
     * caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long cacheExpirationAgeMillis) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The age is measured from this moment before load starts, so a slow load does not
                // make the file look older.
                long startTime = System.currentTimeMillis();

                // Runs before read because the freshness check needs lastModified from this step,
                // and read is skipped entirely for stale files.
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check to see if the playlist is up-to-date.
                    // If cacheExpirationAgeMillis is 0 or less, don't perform
                    // an up-to-date check.
                    long timeSinceLastMod = startTime - loader.lastModified;

                    // If there is a cache expiration age and the playlist
                    // wasn't modified since before the cache expiration age,
                    // don't return the loaded playlist, because it's stale.
                    if (cacheExpirationAgeMillis <= 0
                            || (timeSinceLastMod >= 0
                                    && timeSinceLastMod <= cacheExpirationAgeMillis)) {
                        // Example with the default one-day limit of 86,400,000 ms: a file modified
                        // two hours before start gives 7,200,000 and is read as FRESH, and one
                        // modified 25 hours before gives 90,000,000 and is STALE. A lastModified
                        // later than startTime gives a negative difference, which also counts as
                        // STALE unless the limit is 0 or less.
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status setStatus last committed, from the preferences file named by TAG, so any
     * component with a ContextWrapper can query it without a service instance. Returns UNKNOWN
     * when the key was never written. The stored text is turned back with valueOf, so it must
     * match an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                TAG, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String status_name = PlaylistStatus.UNKNOWN.name();
            if (sharedPref.contains("STATUS")) {
                status_name = sharedPref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(status_name);
            }
        }
        return status;
    }

    /**
     * Lets other classes in the package seed the playlist that expand and save operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader and broadcasts BROADCAST_PLAYLIST_SAVED with the
     * filename on success. A null playlist, a null filename or an empty filename sets ERROR_SAVING
     * and sends an error broadcast instead, as does an IOException during write. Called from both
     * the save path and the expand-then-save path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING also makes onDestroy leave this loader alone instead of marking it cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Notify listeners that the current playlist was saved.
            Intent broadcastIntent = new Intent();
            broadcastIntent
                    .setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step. commit writes synchronously, so a readStatus
     * call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;

        // Save the status to the shared preferences.
        SharedPreferences sharedPref = getSharedPreferences(
                TAG, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", new_status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must run first for receivers to see the right
     * reason. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the stored status, not the field, so they reflect the last committed
     * state even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio172520_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio172520_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread. A read or write still in progress is marked CANCELLED unless
        // the status is SAVING, in which case a save continues. A pending or running expand is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order. A load ends with one
        // broadcast. An expand also ends with one, plus the save's broadcast when saving after
        // expanding. A cancel intent reaches here only after onStartCommand has acted on it, so it
        // does nothing here.
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                playlist = null;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, and a value of 0 or less turns the
                // freshness check off.
                long cacheExpirationAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, CACHE_EXPIRATION_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, cacheExpirationAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If the user cancelled while loading the
                // playlist, set the status to CANCELLED_LOADING
                // and do not return it.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Any cancel source wins over a loaded playlist: the cancelled flag, the
                    // loader's state or the expander field's state.
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // On success the status stays FRESH from loadPlaylist. The not-loaded
                    // broadcast reports whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    if (playlist != null) {
                        // Notify listeners that the playlist was loaded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver that calls
                            // getCurrentPlaylist already sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Notify listeners that the playlist was not loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Attempt to expand the parsed playlist into the full
                // data structure, using the string array resources
                // named in the intent.

                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Expand works on whatever load or setCurrentPlaylist left. With nothing there, it
                // fails at once with ERROR_EXPANDING and no extras.
                Playlist parsedPlaylist = getCurrentPlaylist();
                if (parsedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front for the error broadcasts sent after expanding.
                String playlistId = parsedPlaylist.id;
                String filename = null;
                boolean saveAfterExpanding = false;
                int filesResourceId = 0;
                int titlesResourceId = 0;
                int descriptionsResourceId = 0;
                int trackTypesResourceId = 0;

                // Each missing resource id extra defaults to 0.
                filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResourceId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResourceId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get the filename if it needs to be saved after the
                // loaded playlist is expanded.
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test because "".equals(null) is false, and
                // savePlaylist then reports ERROR_SAVING for it. Only an empty string turns the
                // save off.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before expanding starts skips the expander and reports
                // CANCELLED_EXPANDING with the playlist id.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parsedPlaylist.id);
                    return;
                } else {
                    if (parsedPlaylist == null) {
                        playlist = null;
                    } else {
                        // Expand the playlist.
                        Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // A new expander per request, seeded with the parsed playlist's id and
                            // title. The four arrays are passed in the order files, titles,
                            // descriptions, track types.
                            expander = new Playlist.PlaylistExpander(
                                    parsedPlaylist.id, parsedPlaylist.title);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                String[] fileList = res
                                        .getStringArray(filesResourceId);
                                String[] titleList = res
                                        .getStringArray(titlesResourceId);
                                String[] descriptionList = res
                                        .getStringArray(descriptionsResourceId);
                                String[] trackTypeList = res
                                        .getStringArray(trackTypesResourceId);
                                // Metadata not given to the constructor is copied across so the
                                // built playlist keeps it.
                                expander.category = parsedPlaylist.category;
                                expander.language = parsedPlaylist.language;
                                expander.genre = parsedPlaylist.genre;
                                expander.version = parsedPlaylist.version;
                                playlist = expander.expand(fileList, titleList,
                                        descriptionList, trackTypeList).build();
                            }
                        }
                    }
                }

                // If the user cancelled while expanding the
                // playlist, set the status to CANCELLED_EXPANDING
                // and do not return it.
                if (expander != null && expander.isCancelled()) {
                    // Checked after expand returns because a cancel from the main thread can land
                    // while expand runs. Any result is then dropped.
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        // Notify listeners that the playlist was expanded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the parsed playlist with the expanded one before listeners are
                        // told.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // If the playlist needs to be saved, do it now,
                    // still on the background service thread.
                    if (saveAfterExpanding) {
                        // Saves the expanded playlist under the intent's filename. savePlaylist
                        // then moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when getResources or the expander was null, or when expand built
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Attempt save the playlist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. savePlaylist sets SAVING again and treats
                // a null playlist or filename as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. The worker handles one intent at a
     * time, so a queued cancel would only be seen after the current work ends. The cancel intent
     * is still passed on to IntentService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel any ongoing processes.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // One day.
    private static final long CACHE_EXPIRATION_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    // Prefix of the actions and broadcasts; also the shared preferences name.
    private final static String TAG = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager";
    // Prefix of the intent extras.
    private final static String EXTRA_TAG = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager";

    /**
     * Actions use TAG as prefix, while the extras below use EXTRA_TAG, a different prefix. Callers
     * must use these constants rather than rebuild the names.
     */
    private final static String ACTION_LOAD = TAG + ".action.LOAD";
    private final static String ACTION_EXPAND = TAG + ".action.EXPAND";
    private static final String ACTION_SAVE = TAG + ".action.SAVE";
    private static final String ACTION_CANCEL = TAG + ".action.CANCEL";

    private static final String EXTRA_STATUS = EXTRA_TAG + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_TAG + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_TAG + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_TAG
            + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_TAG
            + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_TAG
            + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_TAG
            + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_TAG
            + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_TAG
            + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Package-private so receivers in this package can register for the outcomes. Each broadcast
     * this class sends carries CATEGORY_DEFAULT.
     */
    final static String BROADCAST_PLAYLIST_LOADED = TAG
            + ".broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = TAG
            + ".broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = TAG
            + ".broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = TAG
            + ".broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    final static String BROADCAST_ERROR = TAG + ".broadcast.ERROR";
}
