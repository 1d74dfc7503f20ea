/*
 * Runs an audio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps its own Playlist in step with the one
 * the service plays. The playlist is either built in place from resource arrays or obtained from
 * the playlist manager service, which loads, expands or saves it and answers through broadcasts
 * handled by PlaylistManagerReceiver. The lifecycle sets the order: onCreate builds views and asks
 * for the playlist, onStart binds the audio service and registers the receivers, and onStop saves,
 * unbinds and unregisters. Per-track context menus lead to ringtone setting through a chain of
 * permission requests, to sharing, to cache actions, and to a track-info flow that runs a fetch
 * task behind a progress dialog.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio172519 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean shouldLog = true;

	// Request codes for the ringtone permission requests
	private static final int PermissionRequestSetRingtone = 1;
	private static final int PermissionRequestSetNotification = 2;
	private static final int PermissionRequestSetAlarm = 3;
	/**
	 * Request code for the system write-settings screen started with startActivityForResult;
	 * onActivityResult matches it and, if writing is now allowed, resumes the ringtone request
	 * stored in pendingPermissionRequest and pendingPermissionTrack.
	 */
	private static final int RequestChangeWriteSettings = 50;

	// Dialog ids
	private static final int TrackInfoContentDialogId = 2;
	/**
	 * Ids for the two managed dialogs. TrackInfoDialogId is the indeterminate progress dialog
	 * whose onPrepareDialog starts the fetch task, and TrackInfoContentDialogId is the dialog that
	 * shows the fetched fields; the progress dialog is removed before the content dialog is shown.
	 */
	private static final int TrackInfoDialogId = 3;

	// One day
	private static final long CachedPlaylistStalenessThresholdMillisecs = 86400000L;

	/**
	 * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list
	 * scroll position and player state go instead to the activity's own getPreferences file, so
	 * the two sets of keys never share a file.
	 */
	private static final String PrefsName = "com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity";

	@Override
	protected boolean isParentReachable() {
		// The parent is reported as reachable only when the shared static checker says so for this
		// activity and the "material" key.
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Static, so one checker instance serves every instance of this activity, including ones
	 * recreated after a rotation.
	 */
	private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private TextView trackTitleView;
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;
	private int toolbarColor;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose information is being fetched. It is saved under GettingTrackInfo, and a non-null
	 * value on recreation makes onCreate treat the info dialog as still showing, which sets the
	 * playlist load age to zero.
	 */
	AudioItem pendingTrack;
	/**
	 * Holds -1 until onCreate resolves the default title id once; used as the app-name argument
	 * when a share text would otherwise be empty.
	 */
	int fallbackTitleId = -1;
	boolean showingTrackInfo;
	/**
	 * The one fetch task whose result is still wanted. Both callbacks compare the finishing task
	 * with this field and drop the result on mismatch, so clearing the field, or replacing it with
	 * a newer task, turns a late result into a no-op.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address of the last live stream whose metadata fetch returned null. It survives recreation
	 * through the LastBad7Html key and makes onPrepareDialog skip the network query for that same
	 * address, going straight to the info dialog with empty stream info.
	 */
	volatile String lastBadHtml;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean playlistExpandable;
	/**
	 * When true, the first of refreshList or onServiceConnected that finds both playlist and
	 * service ready starts track 0 and clears the flag, so playback starts once only.
	 */
	private boolean pendingPlaylistSync;
	private boolean retainingInstance;
	/**
	 * Both hold -1 when no ringtone request is outstanding; a request stores its code and track
	 * position here while it waits on a dialog, the settings screen or the permission prompt, and
	 * every exit path resets them to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu
	 * replays the spinner once refreshMenuItem is known, and onSaveInstanceState keeps the flag
	 * across recreation.
	 */
	private boolean refreshSpinnerPending;
	private CacheStatusTask cacheStatusTask;
	private PlaylistLoadTask cacheListener;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Read from PodcastPreferences on every onStart; STREAM is only the value before the first
	 * onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private Toast statusToast = null;
	/**
	 * Both tints are replaced in applyThemeColors whenever the toolbar theme attribute resolves or
	 * an explicit color is passed; primaryTint marks active controls and secondaryTint inactive
	 * mode indicators.
	 */
	private int primaryTint = -536870913;
	private int secondaryTint = -536870913;

	/**
	 * serviceConnected is true only between onServiceConnected and a disconnect or onStop;
	 * serviceBindRequested stops onStart or playTrackAt from binding twice while a bind is still
	 * pending.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private boolean timeBlinkVisible = false;
	private boolean refreshActionNeeded;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Created on the thread that builds the activity, so every Runnable posted here runs on the
	 * main thread, which the dialog and Toast code posted below needs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded once from the default display in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Receives the AudioService binder. On connect it takes the service reference, refreshes the
	 * controls, and reconciles the activity's playlist with the one the service already holds
	 * before touching mode indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object; get() must return a live
			// service here, since the code below calls it without a null check.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceConnected = true;

			// Update the user interface --after the service is connected--
			// because audioService needs to be assigned.
			updatePlaybackUi();

			// A paused service holding this playlist shows by blinking the elapsed time.
			if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays an equivalent playlist, the activity adopts
					// the service's instance so the track index and state changes made by either
					// side are seen by both. If the service holds a different non-empty playlist,
					// neither side changes.
					if (playlist.matches(servicePlaylist)) {
						// Keep the same instance as the service.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service doesn't have one yet.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// Deferred start requested before the service was connected; track 0 plays now and
				// the flag is cleared so it does not fire again.
				if (pendingPlaylistSync) {
					playTrackAt(0);
					pendingPlaylistSync = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};

	/**
	 * Binding for the cache service; on connect it asks the service to load its saved cache index
	 * before any cache lookups are made.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// The file name is specific to this activity, so each audio screen keeps its own cache
			// index.
			audioCacheService.requestLoad("Audio172519_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The load listener is dropped with the connection so nothing keeps the old service's
			// listener.
			cacheListener = null;
		}
	};

	/** Blinks the current time while playback is paused */
	private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the elapsed-time view between visible and invisible;
			// timeBlinkVisible holds which state the next tick applies. stopBlinking forces
			// VISIBLE again so playback never leaves it hidden.
			if (Audio172519.this.currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/** Repeatedly updates the user interface with the current elapsed time */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Pushes the service position into the seek bar and time text, then posts itself again
			// one second later while the service is playing. Once playback stops the chain ends,
			// and updatePlaybackUi restarts it when playing resumes.
			if (Audio172519.this.audioService != null) {
				if (Audio172519.this.seekBar != null) {
					int position = Audio172519.this.audioService.getPosition();
					if (position != -1) {
						Audio172519.this.seekBar.setProgress(position);
						Audio172519.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio172519.this.seekBar.setProgress(position);
						Audio172519.this.setCurrentTimeText("0:00");
					}
					if (Audio172519.this.audioService.isPlaying()) {
						// Rescheduling only while playing keeps a paused or stopped track from
						// polling the service every second.
						Audio172519.this.seekBar.postDelayed(Audio172519.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/** Synchronize the cache status with what we know about the playlist */
	final class CacheStatusTask extends AsyncTask {

		/**
		 * Activity the task reads from and refreshes; it must be set before execute, since
		 * doInBackground dereferences it at once.
		 */
		Audio172519 owner;

		/**
		 * Runs off the main thread and reconciles each track's cache record with the file system
		 * and the live playback state, returning TRUE if any record changed. When the playlist or
		 * the cache service is missing nothing is checked and FALSE is returned.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Storage availability and the auto-download setting are read once per run, so
				// every track in one pass is judged against the same snapshot.
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					// For each track in the list,
					//   if it's cached but the file doesn't exist,
					//        update the cache state
					//   if it's queued for download and downloading is allowed,
					//        start the download
					//   if it's the current track,
					//        update the cache state using the playback state
					//   if it's not the current track and is playing or streaming
					//        set the cache state to stopped.
					boolean servicePlayingThis = owner.playlist.matches(owner.audioService.getPlaylist());
					// sameTrack only matters when servicePlayingThis is true: the STOPPED fix-up
					// already fires for any track once the service plays another playlist, and the
					// state mapping below requires servicePlayingThis.
					AudioItem curItem =
							servicePlayingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.playlist.size();
					changed = false;
					// The loop checks isCancelled on each track so a cancel(true) from onStop ends
					// the pass early; the tracks already processed keep their updates.
					for (int i = 0;
						 i < n && !isCancelled();
						 i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean sameTrack = item.isSameAs(curItem);
							if (owner.audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
								// A record marked downloaded is cleared when storage is
								// unavailable or the cached file is gone. For example, a track
								// whose cache file was deleted outside the app becomes
								// not-downloaded on the next pass and the list redraws.
								if (cacheItem.downloaded && !(storageAvailable && owner.cachedFileExists(fromUri))) {
									owner.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks are started only when auto-download is allowed and
								// the track is a downloadable non-live item; the two false
								// arguments are passed to startDownload unchanged.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.startDownload(
												item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
										&& (!servicePlayingThis || !sameTrack)) {
									// This has been stopped already maybe by a different playlist.
									// Fix up the cached state to reflect that it's not playing anymore.
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Only the track the service is on gets its state written from the
							// player: STREAMING or PLAYING while playing, depending on
							// isStreaming, and PAUSED while paused; a stopped service leaves the
							// record as it is.
							if (servicePlayingThis && sameTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(
												fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.audioCacheService.setStatus(
												fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(
											fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// CacheService is available but the audio service is not.
					// For each track in the list,
					//   if it's cached but the file doesn't exist,
					//        update the cache state
					int n = owner.playlist.size();
					// Without the audio service no playback state is known, so this branch only
					// clears records whose cached file is missing or whose storage is unavailable.
					changed = false;
					for (int i = 0;
						 i < n && !isCancelled();
						 i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (owner.audioCacheService.contains(fromUri)
									&& owner.audioCacheService.getItem(fromUri).downloaded
									&& !(storageAvailable && owner.cachedFileExists(fromUri))) {
								owner.audioCacheService.setDownloaded(fromUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// The result is boxed so onPostExecute can cast it back to Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the whole list only when the pass was not cancelled
		 * and some record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so the answer is true; from M on
	 * it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Answers true when no TelephonyManager is returned, and otherwise false only for a phone type
	 * of NONE, as on Wi-Fi-only devices.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Puts the indeterminate progress layout into the refresh action. Without a menu item yet it
	 * only sets refreshSpinnerPending, which onCreateOptionsMenu replays.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(
					refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	/**
	 * Clears the action view if the item exists and always clears the pending flag, so a spinner
	 * requested earlier is not replayed later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinnerPending = false;
	}

	/**
	 * Starts the blinker, which toggles the elapsed-time view on each timer tick.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blinker and forces the time view visible, so the blink never ends in the hidden
	 * state. Both steps are skipped while the time view has not been looked up yet.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeros the seek bar, looking it up first if onStop dropped the reference, and shows 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Redraws both indicator icons from the saved shuffle and repeat preferences rather than from
	 * the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/** Update user interface button status and seekbar etc. */
	private void updatePlaybackUi() {

		// Update the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is looked up again on every call because onStop drops the reference. It
		// stays disabled unless the service holds this playlist.
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				// Duration, position and the total time are read only once the player is prepared;
				// until then the bar just shows zero.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed only when the cached view reference is null, which is
					// the case right after playTrackAt or onStop clears it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekMillisecs = audioService.getPosition();
					if (seekMillisecs != -1) {
						seekBar.setProgress(seekMillisecs);
						setCurrentTimeText(TimeFormatter.format(seekMillisecs));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Track total time
					int durationMillisecs = audioService.getDuration();
					if (durationMillisecs != -1) {
						setTotalTimeText(TimeFormatter.format(durationMillisecs));
					} else {
						setTotalTimeText("0:00");
					}

					// Update the seek bar progress
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater chain while audio is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Respond to user changes to the seek bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags act. A drag seeks the service only when it holds this
					// playlist, but the time text follows the thumb either way, so the readout
					// moves even for a playlist the service is not playing.
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio172519.this.audioService != null) {
							if (isPlaylistPlaying()) {
								Audio172519.this.audioService.seekTo(progress);
							}
							Audio172519.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A service on another playlist, or none at all, leaves the bar disabled so a drag
				// cannot seek the wrong track.
				seekBar.setEnabled(false);
			}
		}
	}

	/** Fill in the track information from the stream metadata */
	private void fillStreamTrackInfo(AudioItem track, StreamInfo info) {
		// The platform separator joins the lines of the info text, so line breaks match the
		// device.
		String newLine = System.getProperty("line.separator");
		// StreamInfo.empty() is compared by reference, so only that shared placeholder, or null,
		// takes the fallback that shows just the item title.
		if (info != null && info != StreamInfo.empty()) {

			// Show what we know about the track
			if (info.getSongTitle().length() > 0) {
				// The stream's song title goes under the item title after a blank line; for an
				// item "Radio A" with song "Song B" the title becomes "Radio A", blank line, "Song
				// B".
				this.trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
			} else {
				this.trackInfoTitle = track.title;
			}

			// Create shoutcast stream information
			this.trackInfoShoutcast =
					((info.serverStatus != 0)
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))

					+ newLine

					+ getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners)

					+ newLine

					+ getString(R.string.metadata_peak_listeners, info.peakListeners)

					+ newLine

					+ getString(R.string.metadata_max_listeners, info.maxListeners)

					+ newLine

					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			this.trackInfoTitle = track.title;
			this.trackInfoShoutcast = "";
		}

		// Unused fields
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";

		// Default description is in audio item
		this.trackInfoDescription = track.description;
	}

	// Show metadata for a track
	private void showTrackInfo(final AudioItem track, final StreamInfo info) {

		// Clearing the task and pending track first makes any later callback from the same fetch a
		// no-op and stops a recreated activity from fetching again.
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			// Posting moves the dialog work onto the main thread, since the fetch callback may
			// arrive on another thread.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Clean up the dialog
					removeDialog(TrackInfoDialogId);

					fillStreamTrackInfo(track, info);

					// Revert to top of text
					Audio172519.this.trackInfoScrollY = 0;

					// Show the track information
					Audio172519.this.showingTrackInfo = true;
					// Shows the content dialog after its fields are filled, because
					// onPrepareDialog copies them into the views when it opens.
					showDialog(TrackInfoContentDialogId);

					Audio172519.this.isNewBadHtml(track.uri);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order: controls inflated and click listeners set, list and layout manager created,
		// saved state restored, then the playlist either requested from the manager or built at
		// once from resources.
		super.onCreate(savedInstanceState);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio172519_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ids the inflated layout already has, so the play, pause and time
			// views stay findable by their own ids.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Assign onClickListener to handle clicks on this button
		if (playButton == null) {
			// The field may already hold a button found earlier, so the lookup only runs when it
			// is null.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Assign onClickListener to handle clicks on this button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Assign onClickListener to handle clicks on this button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Assign onClickListener to handle clicks on this button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Assign onClickListener to handle clicks on this button
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		// Assign onClickListener to handle clicks on this button
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// RecyclerView setup
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// No null check here: the layout must contain the recycler, or onCreate throws.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the -1 sentinel shows it has not been set.
		if (fallbackTitleId == -1) {
			fallbackTitleId = ArtHelper.getDefaultTitleId(this);
		}

		// Restore saved data
		boolean showingTrackInfo;
		// Restores the info-dialog fields, the status text and the refresh flags from the keys
		// written in onSaveInstanceState; the status text goes back into the title view at once.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Check for a track we were still waiting on if we had shutdown.
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track means a fetch was cut off by the restart, so the local flag
			// counts as showing info even if the saved boolean was false.
			if (this.pendingTrack != null) {
				// Still waiting for the same info we were waiting for before.
				showingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore playback info
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			// The refresh flags come back so onCreateOptionsMenu can show or remove the refresh
			// action and replay the spinner.
			this.refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		// Cleared on every creation, so a deferred start never carries over from a previous
		// instance.
		this.pendingPlaylistSync = false;

		boolean playlistIsAlreadyLoadedOrExpanding =
				Audio172519_PlaylistManager.isLoadingOrExpanding(this);
		// If the manager is not already working on this playlist, an expandable playlist is
		// requested from the manager, while a static one is built here from the resource arrays
		// and shown at once.
		if (!playlistIsAlreadyLoadedOrExpanding) {
			this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio172519_track_types,
							R.array.Audio172519_track_files);

			if (this.playlistExpandable) {
				this.refreshActionNeeded = true;

				// A fresh launch shows no info, so the maximum age is one day; with the info
				// dialog showing or a fetch pending after a restart, zero is passed instead.
				long maxAgeMillis =
						(!this.showingTrackInfo && !showingTrackInfo)
								? CachedPlaylistStalenessThresholdMillisecs
								: 0L;
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {
				// The playlist is static so let's set it up manually.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio172519/playlist_645972_633959_172519";
				Playlist.PlaylistExpander loaded = expander.fromResources(
						this,
						R.array.Audio172519_track_files,
						R.array.Audio172519_track_titles,
						R.array.Audio172519_track_descriptions,
						R.array.Audio172519_track_types);
				// The built playlist starts in the saved shuffle and repeat modes and records this
				// class as its owner.
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				// A static playlist is shown at once; refreshList creates the adapter for it.
				this.playlist = loaded.build();
				refreshList();
			}
		} else {
			// The playlist is being/has been loaded/expanded by the PlaylistManager.
			// When it's done it will send a broadcast.
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the expandable state is still
				// computed so the refresh action appears; after recreation the saved flags already
				// hold it.
				this.refreshActionNeeded =
						this.playlistExpandable =
								Playlist.isExpandable(this, R.array.Audio172519_track_types,
										R.array.Audio172519_track_files);
			}

			// Shows the spinner again when the manager is still expanding the playlist, for
			// example after a rotation.
			if (Audio172519_PlaylistManager.isExpanding(this)) {
				// Show "in progress" in case we hadn't yet.
				showRefreshProgress();
			}
		}

		// Hardware volume keys now adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation time is kept in lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// Minus one asks applyThemeColors to take the tint from the toolbar theme;
		// onToolbarSwatchReady later calls it again with a sampled color.
		applyThemeColors(-1);
	}

	/** Ask the playlist manager to load the saved playlist */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {

		// Set up the intent
		Intent intent = new Intent(
				"com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.action.LOAD",
				null, this,
				Audio172519_PlaylistManager.class);

		// Add the parameters as extras to the intent
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME",
				"Audio172519_playlist.json");
		// The age limit goes to the manager as a long; onCreate passes zero or one day, and
		// onRestart always one day.
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

		// Load the playlist by sending the intent
		startService(intent);

		// When we're back, it will notify us
		// by broadcasting an intent.
	}

	/** Save the playlist to a file */
	private void savePlaylist() {

		// Set up the intent
		Intent intent = new Intent(
				"com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.action.SAVE",
				null, this,
				Audio172519_PlaylistManager.class);

		// Add the parameters as extras to the intent
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME",
				"Audio172519_playlist.json");

		// Hand the playlist to the playlist manager
		Audio172519_PlaylistManager.setCurrentPlaylist(this.playlist);

		// The playlist travels through the manager's static setCurrentPlaylist, not the intent, so
		// it is set before the service is started.
		startService(intent);
	}

	/** Expand the playlist */
	private void expandPlaylist() {

		// Set up the intent
		Intent intent = new Intent(
				"com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio172519_PlaylistManager.class);

		// Configure the playlist expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The expander has the same name, source, modes and owner as the static build in onCreate;
		// it is built empty and handed over, and the manager fills it from the resource ids below.
		expander.name = "Audio172519/playlist_645972_633959_172519";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Hand the new playlist off to the playlist manager service
		Audio172519_PlaylistManager.setCurrentPlaylist(expander.build());

		// Add the parameters as extras to the intent
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio172519_track_files);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio172519_track_titles);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio172519_track_descriptions);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio172519_track_types);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME",
				"Audio172519_playlist.json");
		// Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler below, unlike
		// the PLAYLIST_LOADED one, does not call savePlaylist itself.
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		// Expand the playlist by sending the intent
		startService(intent);

		// Signal the user that we're expanding.
		showRefreshProgress();
	}

	/** Update the recycler view when the playlist is loaded. */
	private void refreshList() {

		// The adapter is created once with this activity as context, click listener and
		// context-menu listener; later calls only swap its playlist.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						this.playlist,
						R.layout.audio_list_row_audio172519));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// Scroll to the first visible item
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Scrolls to the first fully visible row that savePlaybackState last stored, or to row
			// 0 when none was stored.
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start the playlist if the service is ready, unless the
			// paused service already has this playlist loaded.
			if (this.pendingPlaylistSync && this.playlist != null && this.audioService != null) {

				// A deferred start plays track 0 when the service is stopped, or paused on another
				// playlist. A service paused on this same playlist is left alone, so the user can
				// resume where they were. The flag is then cleared either way.
				boolean servicePlaylistMatches = this.playlist.matches(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !servicePlaylistMatches)) {
					playTrackAt(0);
				}

				this.pendingPlaylistSync = false;
			}
		}
	}

	/** Check whether the cached file for a track exists */
	private boolean cachedFileExists(String fromUri) {
		// False for a missing cache service or an empty address; otherwise it checks whether the
		// cache service's path for that address exists on disk.
		return this.audioCacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(this.audioCacheService.getPath(fromUri)).exists();
	}

	/** Play the item at the position */
	private void playTrackAt(int position) {
		// Moves the playlist's current index first, then plays through the adapter's item at that
		// position. Without an adapter, item or service only the index moves.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		// Play the track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// recyclerView is used without a null check; onCreate fails before this if it is missing.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// Send the intent to play the track
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the title view forces updatePlaybackUi to fill the title from the service
			// again.
			this.trackTitleView = null;
			// Without a live connection the same play intent is used to bind, and
			// onServiceConnected refreshes the controls later.
			if (!this.serviceConnected) {
				this.serviceBindRequested = true;
				bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Update the user interface now
				// because we already have the service connected.
				updatePlaybackUi();
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a click on a row that is no longer bound, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Group ids select the action in onContextItemSelected and the item id carries the track
		// position. The ringtone entry is added only on devices with telephony, and items for an
		// invalid position add nothing.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateTrackContextMenu; -1 means the item did
		// not come from a track menu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneMenuEnabled) {
					// Each ringtone type goes straight to the storage-permission step when
					// settings are writable, and otherwise first through the write-settings
					// dialog.
					if (canWriteSettings()) {
						requestStoragePermissionForRingtone(PermissionRequestSetRingtone, position);
					} else {
						requestWriteSettingsPermission(PermissionRequestSetRingtone, position);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForRingtone(PermissionRequestSetNotification, position);
					} else {
						requestWriteSettingsPermission(PermissionRequestSetNotification, position);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForRingtone(PermissionRequestSetAlarm, position);
					} else {
						requestWriteSettingsPermission(PermissionRequestSetAlarm, position);
					}
				}
				break;
			case 4:
				if (this.shareMenuEnabled) {
					// The share text comes from describeTrack, or from the app name when it is
					// empty; a missing track or playlist shows an error toast and starts nothing.
					Intent sendIntent;
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(position);
						if (track != null) {
							String description = describeTrack(track);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										ArtHelper.getAppName(this, this.fallbackTitleId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						sendIntent = null;
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						// The track is stored before showDialog so onPrepareDialog of the progress
						// dialog can start fetching its information.
						this.pendingTrack = track;
						showDialog(TrackInfoDialogId);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					// Downloads only downloadable non-live tracks; the last argument and the
					// AUTOPLAY extra are both true here and false in group 12.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(track.uri, false, true);
							// With the cache service bound the download is started directly and
							// this break leaves the switch; otherwise the intent below starts the
							// cache service to do it.
							break;
						}
						Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", track.uri);
						intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(track.uri, false, false);
							break;
						}
						Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", track.uri);
						intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						this.audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:
				playTrackAt(position);
				break;
			case 15:
				playTrackAt(position);
				break;
			case 16:
				// Pause and stop act only on the track the service is currently playing from this
				// playlist.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			case 18:
				if (this.audioService != null && this.playlist != null) {
					// Restarting seeks the player to zero when the track is current, and in every
					// case with a cache service resets its stored progress to zero; the list
					// redraws only when something changed.
					boolean changed;
					if (this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						if (this.audioCacheService != null) {
							// Deletes through the bound service when possible, otherwise through a
							// DELETE intent to the cache service.
							this.audioCacheService.deleteFile(track.uri);
							break;
						}
						Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", track.uri);
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the event as consumed, even when its checks did nothing.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read again on each start so a change made in the preferences elsewhere takes effect when
		// the screen returns.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service when needed; the flag stops a second
		// bind before the first connects.
		if (!this.serviceConnected && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The three receivers exist only from onStart to onStop, so broadcasts sent while the
		// screen is stopped are missed and state is re-read through updatePlaybackUi.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		// Playlist manager receiver
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.broadcast.PLAYLIST_SAVED");

			intentFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(
						this.playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls from whatever service state is known; before the connection
		// arrives this just disables the seek bar.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the current playlist (but not while the manager is saving or expanding).
		if (this.playlistExpandable &&
				!Audio172519_PlaylistManager.isSavingOrExpanding(this)) {
			// Backs up the expandable playlist through the manager, but not while the manager is
			// itself saving or expanding.
			savePlaylist();
		}

		// Cancel queries to the cache service.
		if (this.cacheStatusTask != null) {
			// The cache reconciliation task is cancelled on stop and its reference dropped.
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}

		// Any requested bind is undone, connected or not. Both flags are cleared so onStart binds again.
		if (this.serviceBindRequested || this.serviceConnected) {
			unbindService(this.audioConnection);
			this.serviceConnected = false;
			this.serviceBindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			unregisterReceiver(
					this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Views cached in fields are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		// We don't have our spinner anymore.
		hideRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-fetched: an expanded one is expanded again, a saved one
		// reloaded with the one-day age limit; other statuses do nothing.
		if (this.playlistExpandable) {

			AdLoader.refresh();

			PlaylistStatus status =
					Audio172519_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(CachedPlaylistStalenessThresholdMillisecs);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);

		// The share item is forced into the toolbar when room allows, with its icon; otherwise it
		// is removed.
		if (this.showShareAction) {
			MenuItem recent = menu.findItem(R.id.share);
			if (recent != null) {
				recent.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (recent != null) {
					recent.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					recent.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and any spinner requested before
		// the menu existed is shown now.
		if (this.refreshActionNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinnerPending) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the saved modes each time the menu opens, so it
		// reflects changes made with the indicator buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				// A mode other than the three known values checks the OFF entry.
				switch (getRepeatMode()) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Handle clicks on the overflow menu items */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Items left with result false are passed on to the base class.
		switch (item.getItemId()) {
			case R.id.share: {
				String description = "";
				// With a prepared service the text uses the now-playing title, skipped when it
				// equals the no-track string, plus the current item's address if shareable. For
				// example, title "Song" with a shareable address gives the listening text for
				// "Song", a space, then the address.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals(
							getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem curItem = this.audioService.getCurrentItem();
					if (curItem != null && curItem.isUrlShareable()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += curItem.uri;
					}
				} else if (this.playlist != null &&
						this.playlist.getCurrentIndex() != -1) {
					// Without a prepared service the playlist's current track is described
					// instead, when one is selected.
					description = describeTrack(this.playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to,
							ArtHelper.getAppName(this, this.fallbackTitleId));
				}

				// Create the intent
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);

				// Start the intent to create the share dialog and send this message.
				startActivity(sendIntent);

				result = true;
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getStopAction(),
							null, this,
							this.audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.refresh:
				// The scroll position and player state are saved before expanding, so refreshList
				// can scroll back after the new playlist arrives.
				savePlaybackState(); // Remember where we are.
				expandPlaylist();
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			// This entry always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Sets the mode on the activity's playlist and reshuffles it when switching to SHUFFLE, then
	 * applies the mode to the service's playlist, redraws the indicator and stores the mode name
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist =
				(this.audioService != null) ? this.audioService.getPlaylist() : null;
		// The service's playlist is shuffled only when hasSameOrder reports that its order differs
		// from the activity's playlist; with no activity playlist it is always shuffled.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Make sure this is actually different
				boolean isDifferent = true;
				if (this.playlist != null) {
					isDifferent = ! servicePlaylist.hasSameOrder(this.playlist);
				}
				if (isDifferent) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save settings
		SharedPreferences prefs =
				getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
		// commit writes synchronously, so the mode is stored before getShuffleMode next reads it.
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		// Only the indicator buttons pass a message; the menu handlers pass null and show no
		// toast.
		if (message != null && message.length() > 0) {
			showToastIfSet(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, redraws the indicator and stores the
	 * mode name under REPEAT_MODE, which getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Save settings
		SharedPreferences prefs =
			getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToastIfSet(message);
		}
	}

	/**
	 * A value of -1 takes the icon color from the toolbar theme; any other value is used as is.
	 * The secondary tint is derived from the primary through the theme's inactive color, or equals
	 * the primary when the theme attribute does not resolve.
	 */
	private void applyThemeColors(int toolbarColor) {

		// Retrieve a toolbar color if we didn't already have one
		if (toolbarColor == -1) {
			// Wasn't specified so we just use the theme's color.
			int themeToolbarResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeToolbarResourceId != 0) {
				primaryTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeToolbarResourceId));
			}
		} else {
			primaryTint = toolbarColor;
		}
		secondaryTint = primaryTint;

		int themeToolbarResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeToolbarResourceId != 0) {
			secondaryTint = ThemeUtils.getInactiveIconColor(
					ThemeUtils.getThemedContext(this, themeToolbarResourceId), primaryTint);
		}

		// Play, pause, previous, next and both time texts use the primary tint; the shuffle and
		// repeat indicators get the secondary tint until their update methods retint them by mode.
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryTint);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(primaryTint);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(primaryTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {

		// Keep this color for the music controls background.
		if (toolbarColor != -1) {
			// A color of -1 leaves the controls background unchanged.
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(this.toolbarColor);
			}
		}

		// The toolbar text color becomes the tint for the controls, so they match the toolbar.
		applyThemeColors(toolbarTextColor);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener that tells them apart by which; dismissing the dialog by
		// back or outside touch goes to the cancel listener.
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/** User taps the play/pause etc. image buttons */
	@Override
	public void onClick(View v) {

		// Play, pause and stop are sent to the service as intents; previous and next go to the
		// service only when it plays this playlist, and otherwise move the local index.
		if (v != null) {
			 int id = v.getId();

			if (id == R.id.play) {
				// Play or resume the track
				if (this.audioService != null) {
					// The service is handed this playlist before the play intent, which names the
					// playlist's current index, or 0 with no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;

					// Send the intent to play the track
					Intent intent = new Intent(
							this.audioService.getPlayAction(),
							null, this,
							this.audioService.getClass());
					intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", (this.playlist != null) ?
							this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				// Pause the track
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getPauseAction(),
							null, this,
							this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Stop the track
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getStopAction(),
							null, this,
							this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Go to prev track
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
							this.audioService.getPreviousAction(),
							null, this,
							this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					// With the service on another playlist the change stays local: the index moves
					// and the list redraws, and nothing plays.
					this.playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Go to next track
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
							this.audioService.getNextAction(),
							null, this,
							this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE from the saved mode and shows a toast for
				// the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon in the primary tint; every other mode resets the shuffle icon
	 * and uses the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		// Tint the button
		ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			switch (mode) {
				case SEQUENTIAL:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					buttonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
	 * primary tint; OFF and any other value show the plain icon in the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		// Tint the button
		ImageView buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			switch (mode) {
				case OFF:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					buttonView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					buttonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					buttonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible when both exist: pause only while audio plays from
	 * this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean playingCurrentTrack = isPlaying && isPlaylistPlaying();

		// Play button
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingCurrentTrack) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingCurrentTrack) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist matches
	 * it; it says nothing about whether audio is actually running.
	 */
	private boolean isPlaylistPlaying() {
		return (this.audioService != null) && (this.playlist != null) &&
				this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * True for any non-null address other than the one whose last metadata fetch failed.
	 */
	private boolean isNewBadHtml(String fromUri) {
		return fromUri != null && ! fromUri.equals(this.lastBadHtml);
	}

	/**
	 * One Toast object is reused, so a new message replaces the one shown instead of queuing
	 * behind it.
	 */
	private void showToastIfSet(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, a non-live track, and
	 * telephony for the ringtone type; each failure shows a toast, otherwise SetRingtoneService is
	 * started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsRingtoneType(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Set the ringtone
			if (this.playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ?
						this.playlist.getItem(position) : null;
				if (item != null) {
					// Live streams cannot be set as any sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
						type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						// Set the ringtone in the background using a service
						Intent i = new Intent(Audio172519.this, SetRingtoneService.class);
						i.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						i.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_TYPE", type);

						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this, getString(
							R.string.unable_to_set_no_external_storage,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Each request code maps to its RingtoneManager type and runs only when the first result
		// is a grant; a denial does nothing. Other codes go to the base class.
		switch (requestCode) {
			case PermissionRequestSetRingtone: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtoneType(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PermissionRequestSetNotification: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtoneType(this.pendingPermissionTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PermissionRequestSetAlarm: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtoneType(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared whatever the result, ending the flow.
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen the stored request continues with the
		// storage-permission step if writing is now allowed; otherwise it is dropped.
		switch (requestCode) {
			case RequestChangeWriteSettings:
				if (canWriteSettings()) {
					if (this.pendingPermissionRequest != -1 &&
							this.pendingPermissionTrack != -1) {
						requestStoragePermissionForRingtone(this.pendingPermissionRequest,
								this.pendingPermissionTrack);
					}
				} else {
					this.pendingPermissionRequest = -1;
					this.pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Request Android write settings permission.
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		// Stores the request before the explanation dialog, since the settings screen and
		// onActivityResult resume from these fields.
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionTrack = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixvalia.art.com.Siri.Siri.Voice"));
								startActivityForResult(intent, RequestChangeWriteSettings);
								break;
							default:
								Audio172519.this.pendingPermissionRequest = -1;
								Audio172519.this.pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio172519.this.pendingPermissionRequest = -1;
						Audio172519.this.pendingPermissionTrack = -1;
					}
				});
	}

	// Request Android write external storage permission.
	private void requestStoragePermissionForRingtone(final int requestCode, final int position) {
		// With storage permission missing, a rationale dialog or the system prompt follows, and
		// onRequestPermissionsResult continues from there; with it granted the sound is set at
		// once and the pending fields reset.
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the platform says so, typically after an
			// earlier denial; its OK button asks with the stored request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need the permission
				showPermissionDialog(
							getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio172519.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio172519.this.pendingPermissionRequest);
										break;
									default:
										Audio172519.this.pendingPermissionRequest = -1;
										Audio172519.this.pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio172519.this.pendingPermissionRequest = -1;
								Audio172519.this.pendingPermissionTrack = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case PermissionRequestSetRingtone: {
					setTrackAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PermissionRequestSetNotification: {
					setTrackAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PermissionRequestSetAlarm: {
					setTrackAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			this.pendingPermissionRequest = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	@Override
	protected void onPause() {
		// The scroll position and player state are saved on every pause, even when the activity is
		// only partly hidden.
		super.onPause();

		// Save the current playback state
		savePlaybackState();

		this.retainingInstance = false;
	}

	/** Save playlist state and position */
	private void savePlaybackState() {
		// Stores the first fully visible row under listIndex and the playlist's player state name
		// and current index under playerState and currentTrack, in the activity's own preferences;
		// nothing is written before the layout manager exists.
		SharedPreferences prefs;
		SharedPreferences.Editor edit;
		if (this.layoutManager != null) {

			// Determine the index at the top of the list
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// During a fling or with an empty list no row may be fully visible; zero is stored
			// then.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				edit = prefs.edit();
				if (edit != null) {
					// Save the scroll position in the list
					edit.putInt("listIndex", index);

					// Save the playlist state
					if (this.playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save user interface state etc.
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys onCreate restores: the pending track, the failed metadata address, the
		// info dialog fields and scroll, the refresh flags and the status text.
		super.onSaveInstanceState(savedInstanceState);

		// Remember if this app was still waiting on track information.
		if (this.pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

		// Save whether we're still showing track information.
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null) {

			// Save scroll data in the scroll view
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		// Save refresh status because we will have to restore it
		// in onCreateOptionsMenu.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
		// Without these flags a recreated activity would lose the refresh action or its spinner
		// until the manager reported again.
		savedInstanceState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// Save playback info
		savedInstanceState.putString("StatusText", this.statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case TrackInfoContentDialogId: {
				// The content view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its subviews.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				result = builder.setCancelable(true).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dlgInterface, int i) {
								// Closing the dialog by OK or by cancel clears the flag, so it is
								// not reopened after recreation.
								Audio172519.this.showingTrackInfo = false;
							}
						})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio172519.this.showingTrackInfo = false;
							}
						}).create();
				break;
			}

			case TrackInfoDialogId: {
				// Create and set up the progress dialog
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and clears the task and
				// pending track, so a late result is ignored; nothing happens if no task is
				// running.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio172519.this.trackInfoTask != null) {
							Audio172519.this.trackInfoTask.cancel(true);
							Audio172519.this.trackInfoTask = null;
							Audio172519.this.pendingTrack = null;
							removeDialog(TrackInfoDialogId);
						}
					}
				});
				break;
			}
			default: {
				result = super.onCreateDialog(id);
			}
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The content dialog fills its views from the trackInfo fields; the progress dialog
		// instead starts the fetch for pendingTrack.
		if (id == TrackInfoContentDialogId) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				// Set the text box contents
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or null title shows the no-title string.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream info and description each show their heading,
				// divider and text only when the field is non-empty, and are GONE otherwise.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionLabel = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll waits until the new text is laid out, so the
							// restored offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {

									// Scroll to previous position in text
									scrollView.scrollTo(0, Audio172519.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TrackInfoDialogId) {
			// Live streams get a network metadata fetch; other tracks have their tags read from an
			// asset or a file. The running task is stored in trackInfoTask so its callback can
			// prove it is still wanted.
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {

					// Only query the stream metadata if the last query for this address didn't fail.
					if (isNewBadHtml(track.uri)) {
						this.pendingTrack = track;
						TrackInfoMetadataCallback callback =
								new TrackInfoMetadataCallback(track);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						this.trackInfoTask = task;
						task.execute(track.uri);
					} else {
						// A stream whose last query failed skips the fetch and shows the dialog
						// with empty stream info.
						showTrackInfo(track, StreamInfo.empty());
					}
				} else {
					// Read the track's tags
					this.pendingTrack = track;
					TrackInfoTagsCallback callback =
							new TrackInfoTagsCallback(track);
					if (track.isAsset()) {
						AssetFetchTask task = new AssetFetchTask(callback);
						this.trackInfoTask = task;
						try {
							String assetName = track.uri;
							String folder = (this.playlist != null) ? this.playlist.folder : null;
							// Assets are opened under the playlist folder when one is set: folder
							// "music" with name "a.mp3" opens "music/a.mp3", and an empty or null
							// folder opens "a.mp3".
							String assetPath = folder != null && !"".equals(folder)
									? folder + "/" + assetName : assetName;
							task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							// If the asset cannot be opened, the task and track are cleared and
							// the failure toast is posted instead.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new TrackInfoFailureRunnable(track));
							}
						}
					} else {
						// Other tracks are read by address with the file task.
						FileFetchTask task = new FileFetchTask(callback);
						this.trackInfoTask = task;
						task.execute(track.uri);
					}
				}
			} else {
				// Without a pending track, for example after a fetch finished before a recreation,
				// the progress dialog is removed with a no-information toast.
				if (this.handler != null) {
					this.handler.post(new TrackInfoEmptyRunnable());
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any fetch, stops the blinker and drops the service reference so later callbacks
		// find no service.
		super.onDestroy();

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrack = null;
		this.blinker.stop();
		this.audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** Receives the stream metadata of a track */
	private final class TrackInfoMetadataCallback implements MetadataFetchTask.Callback {
		private final AudioItem track;

		TrackInfoMetadataCallback(AudioItem trackItem) {
			this.track = trackItem;
		}

		/**
		 * Ignores results from a task other than the current one; a null result records the
		 * address in lastBadHtml so it is not queried again, and posts the failure toast.
		 */
		@Override
		public void onMetadataFetched(MetadataFetchTask task, StreamInfo result) {
			if (task == Audio172519.this.trackInfoTask) {
				if (result != null) {
					showTrackInfo(this.track, result);
				} else {
					// Remember the address so it isn't queried again.
					Audio172519.this.lastBadHtml = this.track.uri;
					// Clearing these first makes any repeat callback from the same task a no-op.
					Audio172519.this.trackInfoTask = null;
					Audio172519.this.pendingTrack = null;
					if (Audio172519.this.handler != null) {
						Audio172519.this.handler.post(new TrackInfoFailureRunnable(this.track));
					}
				}
			}
		}
	}

	/** Receives the tags read from an asset or file */
	private final class TrackInfoTagsCallback implements TrackInfoTask.Callback {
		private final AudioItem track;

		TrackInfoTagsCallback(AudioItem trackItem) {
			this.track = trackItem;
		}

		/**
		 * A current task's tags fill the content dialog on the main thread; null tags post the
		 * failure toast.
		 */
		@Override
		public void onTrackInfoRead(TrackInfoTask task, final AudioItem info) {
			if (task != Audio172519.this.trackInfoTask) {
				return;
			}
			// Cleared before the handler checks, so no later result from this task is accepted
			// even when nothing is shown.
			Audio172519.this.trackInfoTask = null;
			Audio172519.this.pendingTrack = null;
			if (Audio172519.this.handler == null) {
				return;
			}
			if (info != null) {
				Audio172519.this.handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TrackInfoDialogId);
						// The tag title wins when non-empty, otherwise the playlist title is kept;
						// the stream text is cleared and the description comes from the playlist
						// item.
						Audio172519.this.trackInfoTitle =
								info.title != null && info.title.length() > 0 ? info.title : track.title;
						Audio172519.this.trackInfoArtist = info.artist;
						Audio172519.this.trackInfoAlbum = info.album;
						Audio172519.this.trackInfoYear = info.year;
						Audio172519.this.trackInfoShoutcast = "";
						Audio172519.this.trackInfoDescription = track.description;
						Audio172519.this.trackInfoScrollY = 0;
						Audio172519.this.showingTrackInfo = true;
						showDialog(TrackInfoContentDialogId);
					}
				});
			} else {
				Audio172519.this.handler.post(new TrackInfoFailureRunnable(this.track));
			}
		}
	}

	/**
	 * Removes the progress dialog, clears the fetch state and names the track in a toast, using
	 * its title, else its address, else the no-title string.
	 */
	private final class TrackInfoFailureRunnable implements Runnable {
		private final AudioItem track;

		TrackInfoFailureRunnable(AudioItem t) {
			this.track = t;
		}

		@Override
		public void run() {
			removeDialog(TrackInfoDialogId);
			Audio172519.this.trackInfoTask = null;
			Audio172519.this.pendingTrack = null;
			if (this.track != null) {
				String trackTitle;
				if (this.track.title != null && this.track.title.length() > 0) {
					trackTitle = this.track.title;
				} else if (this.track.uri != null && this.track.uri.length() > 0) {
					trackTitle = this.track.uri;
				} else {
					trackTitle = getString(R.string.track_has_no_title);
				}
				String message =
						getString(
								R.string.there_is_no_information_available_for_track, trackTitle);
				Toast.makeText(Audio172519.this, message, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Removes the progress dialog and shows the generic no-information toast, without naming a
	 * track.
	 */
	private final class TrackInfoEmptyRunnable implements Runnable {

		@Override
		public void run() {
			removeDialog(TrackInfoDialogId);
			Toast.makeText(
					Audio172519.this,
					R.string.there_is_no_information_available_for_selected_track,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the share text: the title, then artist, album and year in parentheses, then the
	 * address if shareable, all wrapped in the listening string. Without a title the address alone
	 * is used.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			description = item.title;

			// Add artist, album, year info if available
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean includesArtist = artist != null && artist.length() > 0;
			boolean includesAlbum = album != null && album.length() > 0;
			boolean includesYear = year != null && year.length() > 0;
			// Only the present parts appear, comma-separated: title "T", artist "A", no album,
			// year "Y" gives "T (A, Y)".
			if (includesArtist || includesAlbum || includesYear) {
				description += " (";
				if (includesArtist) {
					description += artist;
					if (includesAlbum) {
						description += ", " + album;
					}
					if (includesYear) {
						description += ", " + year;
					}
				} else if (includesAlbum) {
					description += album;
					if (includesYear) {
						description += ", " + year;
					}
				} else if (includesYear) {
					description += year;
				}
				description += ")";
			}

			// Add the address of the track.
			if (item.isUrlShareable()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			description = item.uri;
		}
		// The result is always the listening string, even with an empty description.
		description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service plays this
	 * playlist; broadcasts for other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlaylistPlaying()) {
				if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED".equals(action)) {
					String curState = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATE");
					intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
					// valueOf needs the STATE extra to name a PlaybackState constant exactly.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(curState);
					switch (state) {
						// Preparing shows the new title, the pause button and 0:00; Stopped resets
						// the bar and clears the title; Playing refreshes all controls; Paused
						// shows play and starts the blink.
						case Preparing:
							if (Audio172519.this.audioService != null) {
								setTrackTitle(Audio172519.this.audioService.getNowPlayingText());
							}
							// Update user interface buttons
							updatePlayPauseButtons(true);
							stopBlinking();
							// Restart seek bar position at zero and update current time readout
							if (Audio172519.this.seekBar != null) {
								Audio172519.this.seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();

							// Update user interface buttons
							updatePlayPauseButtons(false);
							stopBlinking();
							// The title is cleared on stop unless it already shows the no-track
							// string.
							if (Audio172519.this.statusText != null && !Audio172519.this.statusText
									.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							Audio172519.this.updatePlaybackUi();

							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							// Update user interface buttons
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Every state change redraws the list, since rows show the playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek position extra defaults to 0 when absent.
					if (Audio172519.this.seekBar != null) {
						// Get the seek position
						int millisecsPosition = intent.getIntExtra(
								"com.ixvalia.art.com.Siri.Siri.Voice.extra.SEEK_POSITION", 0);

						Audio172519.this.seekBar.setProgress(millisecsPosition);
						setCurrentTimeText(TimeFormatter.format(millisecsPosition));
					}
				} else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String message = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. Non-empty text is blanked while the
					// service is stopped unless the current status already reads no-track.
					if (message == null || message.length() == 0) {
						message = getString(R.string.no_track);
					} else {
						if (Audio172519.this.audioService != null &&
								Audio172519.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (Audio172519.this.statusText != null &&
								!Audio172519.this.statusText.equals(
									getString(R.string.no_track))) {
								message = "";
							}
						}
					}
					setTrackTitle(message);
				} else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR".equals(action)) {
					// A playback error message replaces the title.
					String errorMessage = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies: a loaded or expanded playlist replaces the current one and is
	 * synced with the service, a missing saved playlist triggers an expand, and an expand error
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Remember if the service references the current playlist
				// before we lose the reference.
				boolean serviceHasPlaylist =
						Audio172519.this.audioService != null &&
								(Audio172519.this.audioService.getPlaylist() == null ||
										Audio172519.this.audioService.getPlaylist().matches(Audio172519.this.playlist));

				// Modes are read from preferences before the swap and stamped on the incoming
				// playlist, so it keeps the user's settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist curPlaylist =
						Audio172519_PlaylistManager.getCurrentPlaylist();
				if (curPlaylist != null) {
					Audio172519.this.playlist = curPlaylist;
					Audio172519.this.playlist.repeatMode = repeatMode;
					Audio172519.this.playlist.shuffleMode = shuffleMode;

					// The sync moves the new playlist's index to the track the service is on
					// before the list redraws and before the service gets the playlist.
					Audio172519.this.syncServicePlaylistForTrack(
						Audio172519.this.playlist);
					refreshList();
					updateModeIndicators();

					// Make sure the loaded playlist is backed up in case this gets destroyed.
					savePlaylist();

					// If the service was using the playlist, give it the loaded one.
					if (serviceHasPlaylist) {
						// serviceHasPlaylist was computed before the swap, so a service on the old
						// playlist, or with none, receives the new one.
						Audio172519.this.audioService.setPlaylist(
							Audio172519.this.playlist);
						Audio172519.this.audioService.retryCount = 0;
					}

					// Update the user interface buttons
					updatePlaybackUi();
					// A paused service on this playlist shows the blinking time again after the
					// reload.
					if (Audio172519.this.audioService != null && isPlaylistPlaying() &&
						Audio172519.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the playlist from its source.
				expandPlaylist();
			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Remember if the service references the current playlist
				// before we lose the reference.
				boolean serviceHasPlaylist =
						Audio172519.this.audioService != null &&
								(Audio172519.this.audioService.getPlaylist() == null ||
										Audio172519.this.audioService.getPlaylist().matches(
												Audio172519.this.playlist));

				// Same replacement as the loaded case, except no save is requested here; the
				// spinner is hidden even when the manager returned no playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist curPlaylist =
						Audio172519_PlaylistManager.getCurrentPlaylist();
				if (curPlaylist != null) {
					Audio172519.this.playlist = curPlaylist;
					Audio172519.this.playlist.repeatMode = repeatMode;
					Audio172519.this.playlist.shuffleMode = shuffleMode;

					Audio172519.this.syncServicePlaylistForTrack(
						Audio172519.this.playlist);
					refreshList();
					updateModeIndicators();

					// If the service was using the playlist, give it the expanded one.
					if (serviceHasPlaylist) {
						// As above, a service that used the old playlist, or had none, receives
						// the expanded one.
						Audio172519.this.audioService.setPlaylist(
								Audio172519.this.playlist);
						Audio172519.this.audioService.retryCount = 0;
					}
				}

				// Expanding finished. No need to show that we are working anymore.
				hideRefreshProgress();
			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172519.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING changes the UI; other statuses are ignored.
				String statusStr =
						intent.getStringExtra(
								"com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING: {
							Audio172519.this.hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Synchronize the service's playlist with the playlist from the PlaylistManager */
	private void syncServicePlaylistForTrack(Playlist playlist) {

		// Aligns the new playlist with what the service is playing, then hands it over. A service
		// playlist that is a different instance and does not match leaves everything unchanged,
		// not even handed over.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.resetComparison();

				// Callers have already stored the new playlist in this.playlist, so this checks
				// whether the service already holds that very object.
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}

					// Find the service's current track in the new playlist.
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is kept when its item is still the item playing.
					// Otherwise the playing item is searched for in the new playlist, first as a
					// whole and then by address; for example, a track renamed but at the same
					// address is still found through indexOfUri.
					if (newTrackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(newTrackIndex),
									this.audioService.getCurrentItem())) {
						AudioItem curItem = this.audioService.getCurrentItem();
						if (curItem != null) {
							newTrackIndex = playlist.indexOf(curItem);
							if (newTrackIndex == -1) {
								// Maybe the title changed but the address is the same
								newTrackIndex = playlist.indexOfUri(curItem.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}

					// An index that is still -1 or out of range leaves the new playlist's position
					// as it was.
					if (playlist.isValidIndex(newTrackIndex)) {
						playlist.setCurrentIndex(newTrackIndex);
					}
				}

				// Restore the state
				playlist.playerState = this.audioService.getState();
			}

			// Sync the service with the contents of the new or existing playlist.
			this.audioService.setPlaylist(playlist);
			// The service then holds this exact instance and its retry count starts at zero.
			this.audioService.retryCount = 0;
		}
	}

	/** Set the now playing text */
	private void setTrackTitle(String curTitle) {
		// The text is kept in statusText even when the view is not found, so it survives into
		// onSaveInstanceState.
		this.statusText = curTitle;
		if (this.trackTitleView == null) {

			// Find the title view
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(curTitle);
		}
	}

	/** Set the current audio playback time */
	private void setCurrentTimeText(String timeString) {
		// The view is looked up once and cached; onStop does not clear this field.
		if (this.currentTimeView == null) {

			// Find the time view
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/** Set the total audio track time */
	private void setTotalTimeText(String timeString) {
		// Cached like the current-time view; the total time only changes when updatePlaybackUi
		// runs with a prepared player.
		if (this.totalTimeView == null) {

			// Find the time view
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}

	// Settings values
	private Playlist.RepeatMode getRepeatMode() {
		// The REPEAT_MODE preference wins, with OFF as its default. The playlist, service and OFF
		// fallbacks apply only when no preferences object is returned; a stored name that matches
		// no constant makes valueOf throw.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PrefsName, MODE_PRIVATE);
		if (prefs != null) {
			mode =
					Playlist.RepeatMode.valueOf(
							prefs.getString("REPEAT_MODE",
									Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PrefsName, MODE_PRIVATE);
		if (prefs != null) {
			mode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString("PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
}
