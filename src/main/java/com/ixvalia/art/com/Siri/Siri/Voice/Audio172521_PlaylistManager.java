/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and handles CANCEL earlier in onStartCommand so it can reach work already running. The loaded
 * playlist is kept in a static field, so one request can use a playlist set by an earlier one:
 * EXPAND and SAVE work on what LOAD or EXPAND left there. Each step records its progress through
 * setStatus, which updates the volatile field and a private SharedPreferences entry. The static
 * isExpanding, isLoadingOrExpanding and isSavingOrExpanding helpers read that entry, so callers
 * with only a Context can check progress without a service instance. Every outcome is reported by
 * a broadcast with CATEGORY_DEFAULT; error broadcasts carry the current status name.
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

/**
 * Service that loads, expands and saves playlists.
 * 
 */
public class Audio172521_PlaylistManager extends IntentService {
	/**
	 * The name passed to super names the IntentService worker thread that runs onHandleIntent.
	 */
	public Audio172521_PlaylistManager() {
		super("Audio172521_PlaylistManager");
	}

	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The current status, also stored in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Used to cancel a load operation in progress.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * Used to cancel an expand operation in progress.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Flag set when a cancel action has been received.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Gets the currently loaded playlist.
	 * 
	 * @return Returns the playlist loaded into memory.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance for as long as the process lives,
		// and any code in the package can read it.
		return Audio172521_PlaylistManager.currentPlaylist;
	}

	/**
	 * Determine if a playlist is in the process of being expanded.
	 * 
	 * @return Returns true if the current status is EXPANDING, and false for all
	 *         other statuses.
	 */
	static boolean isExpanding(ContextWrapper c) {
		// Reads the persisted status, not the instance field, so it also works when no service
		// instance is running.
		return PlaylistStatus.EXPANDING == readStatus(c);
	}

	/**
	 * Determine if a playlist is in the process of being loaded.
	 * 
	 * @return Returns true if the current status is LOADING or EXPANDING, and
	 *         false for all other statuses.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		// The status is read once so both comparisons test the same value.
		PlaylistStatus status = readStatus(c);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Determine if a playlist is in the process of being saved.
	 * 
	 * @return Returns true if the current status is SAVING or EXPANDING, and
	 *         false for all other statuses.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Returns UNKNOWN when the preferences are missing or have no STATUS key; a stored string that
	 * is not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		// The file name and the "STATUS" key must match those in setStatus, or readers will only
		// ever see UNKNOWN.
		SharedPreferences prefs = c.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}

	/**
	 * Sets the currently loaded playlist.
	 * 
	 * @param playlist The playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio172521_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param filename Name of the file to load the playlist from.
	 * @param defaultStaleLimitMillisec Age in milliseconds beyond which the
	 *            playlist is considered stale and won't be loaded. If <= 0, the
	 *            playlist will always be loaded, even if old.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadFromFile(String filename, long defaultStaleLimitMillisec) {
		Playlist loadedPlaylist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from another
		// thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load runs, so the playlist's age is measured from when
				// loading started.
				long nowMillisec = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the default 24-hour limit: a file modified 2 hours ago is
					// 7,200,000 ms old, which is at most 86,400,000, so it is read and status
					// becomes FRESH. A lastModified in the future gives a negative age and counts
					// as stale unless the limit is zero or less.
					long playlistAgeMillisec = nowMillisec - loader.lastModified;
					if (defaultStaleLimitMillisec <= 0L
							|| (playlistAgeMillisec >= 0L && playlistAgeMillisec <= defaultStaleLimitMillisec)) {
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private void saveToFile(Playlist playlist, String filename) {
		// A null filename still goes to sendErrorBroadcast, which then simply leaves out the
		// FILENAME extra.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by a writer wrapping the playlist, so onDestroy and
			// CANCEL act on this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					// SAVED is stored before the broadcast, so a receiver that calls readStatus
					// sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so destroying the service does not
		// cancel a write; otherwise a reading or writing loader is marked CANCELLED by setting its
		// state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Cancel loading in progress
			if (loader.isReading() || loader.isWriting()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// An expander that is running or pending is cancelled; a finished one is left as it is.
		if (expander != null) {
			// Cancel expanding in progress
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so even a bad request briefly
				// shows as loading.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long defaultMaxAgeMillisec = intent.getLongExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS",
						(1000 * 60 * 60 * 24));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					// Attempt to load the playlist from the given filename
					Playlist playlist = loadFromFile(filename, defaultMaxAgeMillisec);
					// Cancellation is checked first, so a playlist that loadFromFile returned
					// despite a cancel is thrown away. Because the expander field is also checked,
					// an expander cancelled by an earlier EXPAND on this instance also counts
					// here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so a receiver that
							// calls getCurrentPlaylist gets the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra holds whatever loadFromFile left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist already in memory; with none, the final else branch
				// reports ERROR_EXPANDING with no filename or id.
				Playlist oldPlaylist = Audio172521_PlaylistManager.getCurrentPlaylist();
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					final String originalPlaylistId = oldPlaylist.id;
					// Callers must supply all four array resource ids; the default 0 is not a
					// valid resource id, and getStringArray throws Resources.NotFoundException for
					// it.
					final int fileListId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleListId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionListId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesListId = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");
					// Only an empty filename fails this check; a null filename passes, and
					// saveToFile then reports ERROR_SAVING.
					final boolean isSaveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// The cancel flag is checked before any resource work starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so CANCEL or onDestroy can stop it; the new
							// playlist keeps the old id and title, and the source fields are
							// copied next.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(fileListId);
								String[] titles = res.getStringArray(titleListId);
								String[] descriptions = res.getStringArray(descriptionListId);
								String[] trackTypes = res.getStringArray(trackTypesListId);

								expander.sourceName = oldPlaylist.sourceName;
								expander.sourceUrl = oldPlaylist.sourceUrl;
								expander.sourceType = oldPlaylist.sourceType;
								expander.sourceExtra = oldPlaylist.sourceExtra;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins even if build returned a playlist, and the current
					// playlist is then left unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, originalPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before broadcasting, as in LOAD.
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast; saveToFile moves the stored
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if (isSaveAfterExpanding) {
							saveToFile(newPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the in-memory playlist; saveToFile sets SAVING again and reports
				// ERROR_SAVING if no playlist is loaded.
				saveToFile(getCurrentPlaylist(), intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME"));
			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
		// reach loader and expander while the worker thread is busy with them.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelled is only ever set to true, so any later request still handled by this
				// instance counts as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then repeats the cancellation for
				// anything still running.
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent, which does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The STATUS extra is always set; the FILENAME and PLAYLIST_ID extras are added only when
	 * non-null, so receivers must handle either one being absent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus value) {
		// The field is set first, so broadcasts built right after this call use the new status
		// name.
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit writes synchronously, so the value is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
}
