/*
 * Runs playlist load, save and expand jobs one intent at a time on a background worker thread,
 * keeping a single shared playlist in a static field. Each job moves a status value through states
 * such as LOADING, FRESH, SAVED or ERROR_EXPANDING. That status is written to private preferences
 * so other components can read it through the static status queries without binding to the
 * service. Results are announced by broadcasts carrying filename, playlist id or status extras. A
 * cancel intent is handled on the main thread in onStartCommand and stops the loader or expander
 * that a running job holds in a field.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio172523_PlaylistManager extends IntentService {
	/**
	 * Process-wide playlist shared with callers through getPlaylist and setPlaylist; a successful
	 * load or expand replaces it before its broadcast goes out.
	 */
	private static Playlist sPlaylist = null;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile; it
	 * is never reset, so later jobs on this instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields, not locals, so onStartCommand and onDestroy can cancel the job that the
	 * worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio172523_PlaylistManager() {
		super("Audio172523_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return sPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a file write already under way is allowed to
		// finish.
		if ( status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isReading() || loader.isWriting()) ) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( expander != null
				&&  (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread ahead of the intent queue, which is what lets a cancel reach a
		// job already running in onHandleIntent.
		if ( intent != null
				&& ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored string must be a PlaylistStatus
	 * constant name or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs
			= context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, status.name()));
		}
		return status;
	}
	
	/**
	 * Updates the field used by broadcastError, then commits synchronously, so a receiver calling
	 * getStatus after a later broadcast sees this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs
			= this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which failure or cancellation happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        sendBroadcast(broadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// Expands the shared playlist into a new one from four string-array resources, then
		// optionally saves it.
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String filenameExtra = null;
			Playlist newPlaylist = null;
			Playlist playlist = Audio172523_PlaylistManager.getPlaylist();
			boolean saveAfterExpanding = false;

			String playlistId = "";
			if (playlist != null) {
				playlistId = playlist.id;
		
				// Each missing resource id defaults to 0, so callers must supply all four for
				// getStringArray to find real arrays.
				final int filesResId
					= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId
					= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId
					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filenameExtra = intent.getStringExtra(EXTRA_FILENAME);
				// The save flag is read unless the filename is exactly empty; a null filename
				// still lets it be read, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filenameExtra)) {
					saveAfterExpanding
						= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
	
				// A cancel that arrived before expansion started ends the job without building
				// anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					Resources metadata = getResources();
					if (metadata != null) {
						expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title);
						if (expander != null) {
							files = metadata.getStringArray(filesResId);
							titles = metadata.getStringArray(titlesResId);
							descriptions = metadata.getStringArray(descriptionsResId);
							trackTypes = metadata.getStringArray(trackTypesResId);
							// The new playlist keeps the creator, language, genre and artwork of
							// the one being expanded.
							expander.creator
								= playlist.creator;
							expander.language
								= playlist.language;
							expander.genre
								= playlist.genre;
							expander.artwork
								= playlist.artwork;
							newPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
			} else {
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Cancellation is checked before the result, so a cancelled expansion never replaces
			// the shared playlist even if it built one.
			if (expander != null
					&& expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				playlist = newPlaylist;
				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is assigned before sendBroadcast so receivers calling
					// getPlaylist get the expanded one.
					sPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		            sendBroadcast(broadcast);
				}
				// Saving after expanding moves status from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filenameExtra);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever shared playlist exists; a null playlist is reported as ERROR_SAVING.
			savePlaylist(Audio172523_PlaylistManager.getPlaylist(), filename);
		} else if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename
				= intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs
				= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Any cancellation wins over a loaded result, so the shared playlist is left
			// unchanged.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					sPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
		            sendBroadcast(broadcast);
				}
			} else {
				// A null result, for example a STALE or NOT_FOUND file, is reported with the
				// status set by loadPlaylist.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(broadcast);
			}
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Returns the playlist only when the file loads and is young enough; otherwise returns null
	 * with status telling why.
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The reference time is taken before loading, so time spent reading does not count
				// toward the file's age.
				final long lastModifiedBeforeLoad = System.currentTimeMillis();
				loader.load(this, filename);
				// loading was interrupted
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled()
							? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: with the default maximum of 86400000, a file modified 2 hours earlier
				// gives an age of 7200000 and is read as FRESH, while one modified 25 hours
				// earlier gives 90000000 and is STALE.
				final long playlistAge = lastModifiedBeforeLoad - loader.lastModified;
				// A maximum of zero or less turns the age check off; a negative age, a
				// modification time after the reference time, also counts as stale.
				if (maxAgeMillisecs > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it only reports ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if (playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so onDestroy sees this writer, which it leaves alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Lets callers provide the playlist that a later save or expand intent works on.
	 */
	static void setPlaylist(final Playlist playlist) {
		Audio172523_PlaylistManager.sPlaylist = playlist;
	}//END OF METHOD setPlaylist.
	


	/**
	 * Intent extra keys shared by requests and result broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID
			= "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID";


	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	public static final String EXTRA_FILES_RES_ID
			= "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID";


	public static final String EXTRA_TITLES_RES_ID
			= "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID";


	public static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID";


	public static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	public static final String EXTRA_FILENAME
			= "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME";


	public static final String EXTRA_MAX_AGE_MILLISECS
			= "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS";


	public static final String EXTRA_STATUS
			= "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS";


	/**
	 * Actions accepted by onHandleIntent and onStartCommand.
	 */
	public static final String ACTION_SAVE
			= "com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.action.SAVE";


	public static final String ACTION_LOAD
			= "com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.action.LOAD";


	public static final String ACTION_EXPAND
			= "com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.action.EXPAND";


	public static final String ACTION_CANCEL
			= "com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.action.CANCEL";


	/**
	 * Actions of the result broadcasts, each sent with the default category.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED
			= "com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	
	public static final String BROADCAST_PLAYLIST_SAVED
			= "com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_SAVED";

	
	public static final String BROADCAST_PLAYLIST_LOADED
			= "com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_LOADED";

	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
			= "com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	
	public static final String BROADCAST_ERROR
			= "com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.ERROR";


	/**
	 * Name of the private preferences file and key holding the status name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS
			="com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager";

	private static final String STATUS = "STATUS";

}//END OF CLASS Audio172523_PlaylistManager.
