/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each phase's status both in a field and in private SharedPreferences, where other
 * components read it through getStatus and the is... helpers. A loaded or expanded playlist is
 * kept in a static field, so a later EXPAND or SAVE intent works on whatever the previous LOAD or
 * EXPAND left there. Every outcome ends in a broadcast: a success action carrying the filename or
 * playlist id, or the ERROR action carrying the current status name. CANCEL is seen in
 * onStartCommand on the main thread, where it sets a flag, cancels the active loader or expander
 * and stops the service; the worker checks those flags after its long steps.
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
 * An {@link android.app.IntentService} that asynchronously loads, expands and saves playlists.
 * Each completed task broadcasts its result.
 * <p/>
 * To start an action, pass an {@link android.content.Intent} to {@link android.content.Context#startService}.
 * <p/>
 * To cancel all actions, pass an {@link android.content.Intent} with the CANCEL action to
 * {@link android.content.Context#startService}; it is handled in {@link #onStartCommand}.
 *
 * @see Playlist
 */
public class Audio172517_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; LOAD writes it, EXPAND reads and replaces
	 * it, and SAVE reads it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Copy of the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast report its name, and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every loadPlaylist and savePlaylist call; volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent and never cleared here, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * Reads the {@link PlaylistStatus} of the last launched {@link Audio172517_PlaylistManager} action
	 * from SharedPreferences.
	 *
	 * @return The stored status if it is set, otherwise {@link PlaylistStatus#UNKNOWN}
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when the key is absent; setStatus only ever stores enum names, so
		// valueOf can parse any value it wrote.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs!=null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Checks if the stored status is {@link PlaylistStatus#LOADING}
	 * or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the stored status is {@link PlaylistStatus#SAVING}
	 * or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	public Audio172517_PlaylistManager() {
		super("Audio172517_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// When status is SAVING, the loader is writing for a save and is left alone, so destroying
		// the service does not mark the save cancelled; otherwise a reading or writing loader is
		// marked CANCELLED.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions using {@link Intent#getAction()}.
	 * The CANCEL action is handled in {@link #onStartCommand}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService can pass a null intent when the service is restarted, so null is simply
		// ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.action.LOAD".equals(action)) {

				// Stored before any work, so isLoadingOrExpanding returns true for pollers while
				// this request runs.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename =
						intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");

				// defaults to one day
				final long maxAgeMillisecs =
						intent.getLongExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// With no filename the request fails at once; broadcastError omits the FILENAME
				// extra when it is null.
				if (playlistFilename == null || "".equals(playlistFilename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);

				} else {

					Playlist playlist =
							loadPlaylist(playlistFilename, maxAgeMillisecs);


					// Cancellation is checked before the result, so a playlist read before the
					// CANCEL arrived is discarded. The expander check also picks up a cancelled
					// expander left by an earlier EXPAND in this instance.
					if (cancelled || (loader!=null && loader.isCancelled()) ||
							(expander!=null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);

					} else if (playlist != null) {

						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(
									"com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so a receiver calling getLoadedPlaylist
							// on receipt gets this playlist; the status stays FRESH as set by
							// loadPlaylist.
							Audio172517_PlaylistManager.setLoadedPlaylist(playlist);

							intent1.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME",
									playlistFilename);
							sendBroadcast(intent1);
						}

					} else {

						// Reached when loadPlaylist returned null without a cancel; the STATUS
						// extra carries whatever it set, for example STALE for a file older than
						// the max age, or NOT_FOUND.
						Intent intent1 = new Intent();
						intent1.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS", status.name());
						intent1.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", playlistFilename);
						sendBroadcast(intent1);

					}
				}

			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				String basePlaylistId = null;

				// EXPAND needs a playlist already in the static field from a prior LOAD or EXPAND;
				// without one it ends at the ERROR_EXPANDING branch with no extras.
				Playlist playlistBase = Audio172517_PlaylistManager.getLoadedPlaylist();

				if (playlistBase != null) {

					basePlaylistId = playlistBase.id;

					final int files = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions = intent.getIntExtra(
							"com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypes = intent.getIntExtra(
							"com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");

					// Saving afterwards needs SAVE_AFTER_EXPANDING true and a non-empty filename;
					// a null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(
									"com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlistExpanded = null;

					// A CANCEL received before expansion starts ends the request here, with the
					// base playlist id in the error broadcast.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistBase.id);
						return;

					} else if (playlistBase != null) {

						final Resources res = getResources();

						if (res != null) {

							// The expander starts from the base id and title; type, version, group
							// and sortOrder are copied onto it below before expand is called.
							expander = new Playlist.PlaylistExpander(
									playlistBase.id, playlistBase.title);

							if (expander!=null) {

								// The four arrays are passed to expand in the order filenames,
								// titles, descriptions, types.
								final String[] filenames = res.getStringArray(files);
								final String[] trackTitles = res.getStringArray(titles);
								final String[] trackDescriptions = res.getStringArray(descriptions);
								final String[] tracksTypes = res.getStringArray(trackTypes);

								expander.type = playlistBase.type;
								expander.version = playlistBase.version;
								expander.group = playlistBase.group;
								expander.sortOrder = playlistBase.sortOrder;

								playlistExpanded =
										expander.expand(
												filenames, trackTitles,
												trackDescriptions, tracksTypes).build();
							}
						}

					}

					// Checked before the result, so a cancel during expand wins over a built
					// playlist.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlistExpanded != null) {

						// The static playlist is replaced before the PLAYLIST_EXPANDED broadcast,
						// so receivers read the expanded one.
						setStatus(PlaylistStatus.EXPANDED);

						if (playlistExpanded != null) {
							Intent intent1 = new Intent();
							intent1.setAction(
									"com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							Audio172517_PlaylistManager.setLoadedPlaylist(playlistExpanded);

							intent1.putExtra(
									"com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);

							sendBroadcast(intent1);
						}

						// The save runs on the same worker thread after the broadcast, so status
						// then moves to SAVING and on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {

							savePlaylist(playlistExpanded, filename);

						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String playlistFilename =
						intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME");

				// Whatever the static field holds is written; with nothing loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio172517_PlaylistManager.getLoadedPlaylist(), playlistFilename);

			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches a request still running on the worker; the intent is then passed to super,
			// queued, and ignored by onHandleIntent.
			if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// loader and expander.
				stopSelf();

			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only on the FRESH path; every other path returns null and leaves the
	 * reason in status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long lastModifiedMillisecs = 0;
		long playlistAgeMillisecs = 0;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load, so age is start time minus lastModified. Example:
				// max age 86400000 and a file modified 90000000 ms earlier gives age 90000000,
				// over the limit, so STALE and null. A lastModified in the future gives a negative
				// age, also STALE; a max age of 0 or less skips the check.
				playlistAgeMillisecs = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				// If cancelled, null is returned and the status stays LOADING; a failure sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					lastModifiedMillisecs = loader.lastModified;

					playlistAgeMillisecs = playlistAgeMillisecs - lastModifiedMillisecs;

					if (maxAgeMillisecs > 0 &&
							(playlistAgeMillisecs < 0 ||
									playlistAgeMillisecs > maxAgeMillisecs)) {

						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException notFound) {
				// Caught before IOException because FileNotFoundException is a subclass; in the
				// other order a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {

		// Null playlist, null filename or empty filename each give ERROR_SAVING and an error
		// broadcast.
		if (playlist==null || playlistFilename==null || "".equals(playlistFilename))  {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces the field, so a CANCEL during the save
			// acts on this writer.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {
					loader.write(this, playlistFilename);

					// SAVED and the success broadcast follow only when write returns without an
					// exception.
					setStatus(PlaylistStatus.SAVED);

					Intent intent1 = new Intent();

					intent1.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", playlistFilename);

					sendBroadcast(intent1);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}

			}
		}
	}

	/**
	 * Saves a status to a SharedPreferences key for inquiries from activities.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcasts on this thread report the new status; commit writes
		// synchronously, so getStatus sees the value once this returns.
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedEditor = sharedPrefs.edit();
			if (sharedEditor != null) {
				sharedEditor.putString("STATUS", status.name());
				sharedEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when non-null,
	 * so receivers must treat both as optional.
	 */
	private void broadcastError(String playlistFilename, String basePlaylistId) {
		Intent intent1 = new Intent();
		intent1.setAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.ERROR");
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		intent1.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS", status.name());

		if (playlistFilename != null) {
			intent1.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (basePlaylistId != null) {
			intent1.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID", basePlaylistId);
		}
		sendBroadcast(intent1);
	}
}
