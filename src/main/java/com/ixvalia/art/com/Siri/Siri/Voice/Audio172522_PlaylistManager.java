/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one queued intent at a time, and reports each outcome as a
 * broadcast with the default category. Progress is kept both in the volatile status field and, as
 * a PlaylistStatus name, in private shared preferences, so the static helpers can report it from
 * any ContextWrapper. A loaded or expanded playlist is stored in the static currentPlaylist, which
 * expand and save requests read, so a load or setCurrentPlaylist must come first. Cancel requests
 * are handled in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio172522_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the status under the key "STATUS"; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager";

	/**
	 * CANCEL is acted on in onStartCommand before queuing; the other three actions are handled in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.action.CANCEL";

	/**
	 * ERROR carries the status name plus whichever of filename or playlist id the failing step
	 * knows; NOT_LOADED carries the status and filename.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.ERROR";

	/**
	 * FILENAME names the file to read on load and the file to write on save or on expand with
	 * SAVE_AFTER_EXPANDING set.
	 */
	private static final String EXTRA_FILENAME = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;

	/**
	 * Static, so a playlist loaded or expanded by one service instance stays readable by later
	 * requests and by other classes through the accessors.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

	/**
	 * These checks go through the stored status, not the instance field, so callers without a
	 * service instance can use them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s  == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s  == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s  == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audio172522_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audio172522_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can stop a load or
		// expand that is still running on the worker thread; the cancel intent is still passed on
		// and ignored in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();

	    	stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone; in any other status a reading or
		// writing loader is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, a file older than one day counts as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					// loadPlaylist leaves the status at LOADING when cancelled, so it is set here
					// before the error broadcast reads it.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								// Status is already FRESH from loadPlaylist, and currentPlaylist
								// is set before the broadcast so receivers can read the new
								// playlist.
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						} else {
							// The status here is whatever loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				} else {
					// A missing or empty filename fails at once without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = currentPlaylist;

				if (p != null) {
					final String PLAYLIST_ID = p.id;
					// Each resource id defaults to 0, which names no resource, so getStringArray
					// would throw Resources.NotFoundException; callers must supply all four.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still passes this check; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist pl = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander is kept in the field so a cancel or onDestroy can stop
							// it mid-expansion; it takes id and title here and the remaining
							// metadata from the current playlist.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = r.getStringArray(files_res_id);
								String[] titles = r.getStringArray(titles_res_id);
								String[] descriptions = r.getStringArray(descriptions_res_id);
								String[] track_types = r.getStringArray(track_types_res_id);
								expander.description = p.description;
								expander.info = p.info;
								expander.creator = p.creator;
								expander.image = p.image;
								pl = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					// A cancellation during expansion wins over any playlist it produced.
					if (expander != null && expander.isCancelled()) { // cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, PLAYLIST_ID);
					} else {
						if (pl != null) {
							// EXPANDED is broadcast before an optional save, which then moves the
							// status through SAVING to SAVED or ERROR_SAVING and sends its own
							// broadcast.
							setStatus(PlaylistStatus.EXPANDED);
							if (pl != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;
								i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								sendBroadcast(i);
							}
							if (saveExpandedPlaylist)
								savePlaylist(pl, savePlaylistFilename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, PLAYLIST_ID);
						}
					}
				} else {
					// Expanding needs a current playlist; without one, the error has neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// no action taken, see onStartCommand(Intent intent, int flags, int startId)
			}
		}
	}

	/**
	 * The field is set first, then commit writes synchronously, so readStatus sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The time is taken before open. A max age of 0 or less turns off the staleness check. A
	 * negative age, meaning the file was modified after now, counts as stale. Example: with a max
	 * age of 86,400,000 ms, a file modified 25 hours ago has an age of 90,000,000 ms, so it is
	 * STALE and is not read. If the loader is cancelled after open, null is returned and the status
	 * stays LOADING; if it has failed, null is returned and the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist pl = null;
		long now = 0;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
						pl = null;
					} else {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				pl = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				pl = null;
			}
		}
		return pl;
	}
	
	/**
	 * Replacing the loader field makes cancel and onDestroy target this write; success returns
	 * early, and every failure path falls through to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status name comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String PLAYLIST_ID) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (PLAYLIST_ID != null) i.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
		sendBroadcast(i);
	}
}
