/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, both by
 * direct calls and by start-service intents. The playlist is built straight from array resources,
 * or, when those resources are expandable, loaded or expanded by Audio172520_PlaylistManager,
 * which answers by broadcast and passes the result through its static current playlist.
 * AudioServiceReceiver turns service broadcasts into title, seek bar, button and blinking-clock
 * updates. onStart binds the service and registers the receivers, and onStop undoes both. Shuffle
 * and repeat modes live in shared preferences and are pushed to both the activity's playlist and
 * the service.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * Audio activity that shows the track playlist and controls playback through the audio service.
 */
public class Audio172520 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The activity's playlist, which can be swapped for the service's instance when the two match,
	 * or for the manager's loaded or expanded playlist. It stays null until onCreate builds it or
	 * a manager broadcast supplies it, so every use checks for null.
	 */
	private Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate fills it from ArtHelper.getDefaultTitleId, and it is
	 * passed to ArtHelper.getAppName for the fallback share text.
	 */
	int colorTheme = -1;
	/**
	 * Swatch colour from onToolbarSwatchReady, painted behind the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Tint for enabled controls and for shuffle and repeat when they are on. applyToolbarTheme can
	 * overwrite it from the toolbar theme or from a colour it is given.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators when they are off, derived from activeColor in
	 * applyToolbarTheme.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Request code waiting on a permission answer (1 ringtone, 2 notification, 3 alarm), or -1
	 * when nothing is pending. It lets the action resume once the settings screen or the
	 * permission dialog returns.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index the pending permission action applies to; it is reset to -1 together with
	 * pendingRequestCode.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStateTask cacheTask;
	/*
	 * Local members
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the scroll position stored under "listIndex" and to read the first fully
	 * visible row when saving it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Inflated when dialog 2 is first created. onPrepareDialog fills its children, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle. It is saved under "StatusText" and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Set only when needRefreshAction keeps the refresh entry in the menu. While it is null,
	 * showRefreshProgress records the request instead of showing the spinner.
	 */
	private MenuItem refreshMenuItem;
	private PlaylistLoadTask playlistHolder;
	/**
	 * Taken from the binder's serviceRef on connection and set to null in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * When true, the next service connection or refreshList starts track 0, and the flag is then
	 * cleared. onCreate sets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Records that refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it. It is saved across recreation.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps its refresh entry. Only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	/**
	 * serviceBound turns true on connection. bindRequested marks a bindService call that has not
	 * been undone, so onStart does not bind twice and onStop unbinds even if the connection never
	 * completed.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Ringtone, notification, alarm and share flags decide which entries onCreateTrackContextMenu
	 * adds and which actions onContextItemSelected carries out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * True puts the share action on the toolbar; false removes it from the menu.
	 */
	private boolean shareInMenu = true;
	/**
	 * Set from Playlist.isExpandable over the track type and file arrays. It decides between
	 * manager loading and a direct build, and whether the playlist is saved on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retained;
	/**
	 * Flips on each blinker tick to alternate the clock between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on first use by showToast and reused for later messages.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Saved scroll offset of the track-info dialog, reapplied after its description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track-info dialog, filled by showTrackInfo and saved across recreation. A null
	 * or empty field hides its section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Background fetch behind the progress dialog. It is cancelled when that dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable so onPrepareDialog can run the
	 * fetch again for a restored progress dialog.
	 */
	AudioItem pendingItem;
	/**
	 * True while the track-info dialog is open. The OK button and cancelling clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose metadata fetch failed. isNewErrorHtml compares against it,
	 * so that stream is not fetched again and its empty info is shown straight away.
	 */
	volatile String lastErrorHtml;

	/*
	 * 
	 * SERVICE CONNECTION FOR BINDING
	 * 
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		// On connection, adopts the service's playlist when it matches ours, or hands ours over
		// when the service has none or an empty one. It then brings the seek bar, blinker and
		// indicators in line with the service.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

			// Get the audio service from the binder
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;

			// Make sure we reflect the state of the audio service
			updateSeekBar();
			// A paused service on our playlist starts the blinker so the stopped clock flashes.
			if(isOurPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.start();
				}
			}

			if(playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if(svcPlaylist != null && svcPlaylist.size() != 0) {
					// On a match the service's instance replaces ours, so the list and the service
					// share one current index and player state from then on.
					if(playlist.matches(svcPlaylist)) {

						// If the playlists match, then use the audio service's copy
						playlist = svcPlaylist;
						// The retry count is reset and auto play turned off each time the activity
						// adopts or hands over a playlist.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {

					// If the service does not have a playlist yet or the playlist is empty, use our own
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// pendingRefresh waits for a bound service before starting track 0, and is cleared
				// once acted on.
				if(pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Both indicators show the stored preference modes, not the service's modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// Only serviceBound is cleared here; audioService and bindRequested keep their values.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};


	/*
	 * 
	 * CACHE SERVICE CONNECTION FOR BINDING
	 * 
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// As soon as the cache service is bound, it is asked to load its state from the named data
		// file.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

			// Get the cache service from the binder
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;

			cacheService.requestLoad("Audio172520_cache.dat");
		}

		// Clears the bound flag and playlistHolder when the cache service goes away.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			playlistHolder = null;
		}
	};


	/*
	 *
	 * TIME CLOCK BLINKER TICKER
	 * 
	 */
	private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
		// Each tick toggles the current-time view between visible and invisible, which makes the
		// clock flash while paused. The timing comes from RepeatingTimer.
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	
	/*
	 * 
	 * SEEK BAR UPDATER
	 * 
	 */
	private Runnable progressUpdater = new Runnable() {

		// Copies the service position to the seek bar and clock. It reposts itself one second
		// later only while the service is playing, so the loop ends on its own after a pause or
		// stop.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 reaches the bar unchanged, while the clock shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Rotation read in onCreate; it stays -1 if there is no default display.
	 */
	private int displayRotation = -1;
	
	/**
	 * Empty body, so the superclass implementation does not run when the user leaves.
	 */
	@Override
	protected void onUserLeaveHint() {}

	/*
	 * 
	 * ON CREATE
	 * 
	 */
	@Override
	public void onCreate(Bundle savedVisualState) {
		// Inflates the music controls, wires the buttons and list, and restores saved state. It
		// then builds the playlist from resources, starts a manager load, or waits for a load
		// already running.
		super.onCreate(savedVisualState);


		setToolbarTitle(R.string.Audio172520_activity_title);
		// With NO_ID as the inflated id, the inflated layout keeps its own id. If inflation
		// returns nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Every control is optional in the layout, so each lookup is checked for null before a
		// listener is set.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Improves performance by fixing size of view
		recyclerView.setHasFixedSize(true);

		// Using a linear layout
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Determine the color theme
		if(colorTheme == -1) {
			// Resolved only while still at the -1 default.
			colorTheme = ArtHelper.getDefaultTitleId(this);
		}

		boolean portraitStreams;
		// Reads back the keys written by onSaveInstanceState. A fresh start leaves all of them at
		// their defaults.
		if (savedVisualState != null) {
			showingTrackInfo = savedVisualState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedVisualState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedVisualState.getParcelable("GettingTrackInfo");
			// True when a track-info fetch was pending or the dialog was open. The load below then
			// passes a max age of 0 instead of 86,400,000 ms.
			portraitStreams = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedVisualState.getString("TrackInfoTitle");
			trackInfoAlbum = savedVisualState.getString("TrackInfoAlbum");
			trackInfoArtist = savedVisualState.getString("TrackInfoArtist");
			trackInfoYear = savedVisualState.getString("TrackInfoYear");
			trackInfoShoutcast = savedVisualState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedVisualState.getString("TrackInfoDescription");
			trackInfoScrollY = savedVisualState.getInt("TrackInfoScrollY", 0);
			statusText = savedVisualState.getString("StatusText");
			// Puts the saved title text back on screen right away.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedVisualState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedVisualState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedVisualState.getBoolean("PlaylistIsExpandable");
		} else {
			portraitStreams = false;
		}

		pendingRefresh = false;
		// When the manager is not already loading, the choice is made here. Expandable playlists
		// are handed to the manager, and other playlists are built synchronously from the four
		// resource arrays.
		if(!Audio172520_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio172520_track_types,
					R.array.Audio172520_track_files);
			if(playlistExpandable) {
				// Expandable playlists get the refresh menu entry.
				needRefreshAction = true;
				if(showingTrackInfo || portraitStreams) {
					startPlaylistLoad(0L);
				} else {
					// 86,400,000 ms is 24 hours, the max age passed to the manager for a normal
					// start.
					startPlaylistLoad(86400000L);
				}
			} else {
				// The playlist gets its fixed name, automatic source, stored modes and this class
				// name before build, the same fields expandPlaylist sets.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio172520/playlist_645972_633959_172520";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio172520_track_files,
						R.array.Audio172520_track_titles,
						R.array.Audio172520_track_descriptions,
						R.array.Audio172520_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				// Attaches the adapter and restores the saved scroll position.
				refreshList();
			}
		} else {
			// During a load already in flight, a fresh start still works out whether the playlist
			// is expandable, while a recreated activity keeps its restored values. The spinner is
			// shown only when the manager is expanding, not merely loading.
			if(savedVisualState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio172520_track_types,
						R.array.Audio172520_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean loadPlaylist = Audio172520_PlaylistManager.isExpanding(this);
			if(loadPlaylist) {
				showRefreshProgress();
			}
		}

		// Make volume keys do correct stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Start advertising
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the orientation of the display
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may return null, in which case displayRotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}		
		
		// Apply theme to items
		applyToolbarTheme(-1);

	}
	/*
	 * 
	 * ON SAVE INSTANCE STATE
	 * 
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the track-info dialog state and the refresh flags under the same keys onCreate
		// reads back.
		super.onSaveInstanceState(outState);
		
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is open. Otherwise the key is absent
		// and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		
	}
	/*
	 * 
	 * ON RESTORE INSTANCE STATE
	 * 
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restoring is done in onCreate; this only defers to the superclass, which restores
		// managed dialogs.
		super.onRestoreInstanceState(savedInstanceState);
	}
	/*
	 * 
	 * onBackPressed (just use default)
	 * 
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/*
	 * 
	 * ON CLICK
	 * 
	 */
	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view's id. Service actions do nothing until the service is
		// bound.
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				// Play first hands the activity's playlist to the service, then starts it with the
				// play action, the current index (0 without a playlist) and player type 0.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// When the service holds our playlist, previous and next go through the service.
				// Otherwise only the local current index moves and the list redraws to mark it.
				if(isOurPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isOurPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; the message is shown as a toast.
				if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch(loadRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	/*
	 * 
	 * ON CREATE OPTIONS MENU
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is forced onto the toolbar when shareInMenu is set and removed otherwise. Refresh
		// is kept only when needRefreshAction is set, and any spinner requested before the menu
		// existed is shown now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	/*
	 * 
	 * ON PREPARE OPTIONS MENU
	 * 
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the submenu entries that match the stored modes. Any
        // shuffle mode other than SEQUENTIAL checks "on", and unknown repeat modes check "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
	        SubMenu subMenu = item.getSubMenu();
	        if(subMenu != null) {
		        switch(loadShuffleMode()) {
		        	case SEQUENTIAL:
		        	{
		        		item = subMenu.findItem(R.id.shuffle_mode_off);
		        		if(item != null) {
		        			item.setChecked(true);
		        		}
		        		break;
		        	}
		        	default:
		        	case SHUFFLE:
		        	{
		        		item = subMenu.findItem(R.id.shuffle_mode_on);
		        		if(item != null) {
		        			item.setChecked(true);
		        		}
		        		break;
		        	}
		        }
	        }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
	        SubMenu subMenu = item.getSubMenu();
	        if(subMenu != null) {
	        	final int id;
		        switch(loadRepeatMode()) {
		        	default:
		        	case OFF:
		        		id = R.id.repeat_mode_off;
		        		break;
		        	case ONE_TRACK:
		        		id = R.id.repeat_mode_single;
		        		break;
		        	case ALL_TRACKS:
		        		id = R.id.repeat_mode_all;
		        		break;
		        }
	        	item = subMenu.findItem(id);
	        	if(item != null) {
	        		item.setChecked(true);
	        	}
	        }
        }
        
		return super.onPrepareOptionsMenu(menu);
	}
	/*
	 * 
	 * ON OPTIONS ITEM SELECTED
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays true unless a case clears it, and unhandled items go to the superclass.
		// The shuffle cases change the mode and still pass the item on.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share: {

				String detail = "";
				// Prefers the service's now-playing text plus the item uri when shareable. For
				// title "T" and a shareable uri "u", the result is listening_to formatted with T,
				// then a space and u. Without a prepared service, the playlist's current item is
				// described instead.
				if(audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0) {
						if(title.equals(getString(R.string.no_track)) == false) {
							detail = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						if(currentItem.isUrlShareable()) {
							if(detail.length() > 0) {
								detail = detail + " ";
							}
							detail = detail + currentItem.uri;
						}
					}
				} else if(playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if(currentIndex != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						detail = describeItem(currentItem);
					}
				}
				
				// With nothing to describe, the share text names the app.
				if(detail.length() == 0) {
					detail = getString(R.string.listening_to, ArtHelper.getAppName(this, colorTheme));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, detail);
				startActivity(sendIntent);
				break;
			}
			case R.id.stop: {

				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Saves the scroll position first, because the expanded playlist replaces the list
			// contents.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			// Each repeat choice applies only when a playlist exists; otherwise the item goes to
			// the superclass.
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			// This entry only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default: {
				
				handled = false;
			}
			
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}
	/*
	 * 
	 * ON CREATE DIALOG
	 * 
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info
		// is fetched. Other ids go to the superclass.
		Dialog dialog = null;
		switch(id) {
			case 2: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so saved state no longer
							// treats the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch, drops the pending item and removes the
						// dialog, so the next showDialog(3) builds it again. Nothing happens when
						// no task is running.
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	/*
	 * 
	 * ON PREPARE DIALOG
	 * 
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. For id 2 it fills the info sections; for id 3 it starts the
		// background fetch for pendingItem.
		super.onPrepareDialog(id, dialog);
		
		if(id == 2) {
			// Each of artist, album, year, stream metadata and description shows its heading,
			// divider and text when non-empty, and sets all three to GONE otherwise, so empty
			// fields take no space.
			if(showingTrackInfo && trackInfoView != null) {
	
				// Make sure the title is correct
				final TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null) {
					// A missing or empty title shows the track_has_no_title string.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
	
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the newly set description text has
						// been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Without a pending item, only a toast is posted.
			final AudioItem selectedAudio = pendingItem;
			if(selectedAudio != null) {
				// Live streams fetch stream metadata over the network unless this uri is the last
				// one that failed. Assets and files read their tags instead.
				if(selectedAudio.type.isLiveStream()) {
					if(isNewErrorHtml(selectedAudio.uri)) {
						// We are trying an URL with shoutcast info
						pendingItem = selectedAudio;
						// Success and failure both clear the task and post dialog removal and
						// showTrackInfo to the handler. Failure passes StreamInfo.empty() and
						// stores the uri in lastErrorHtml, so the next request for this stream
						// skips the fetch.
						MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
							@Override
							public void onMetadataFetched(MetadataFetchTask task, StreamInfo info) {
								if(info != null) {
									onTrackInfoReady(selectedAudio, info);
								} else {
									onTrackInfoError(selectedAudio, selectedAudio.uri);
								}
							}

							public void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
								infoTask = null;
								pendingItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Audio172520.this.showTrackInfo(item, info);
										}
									});
								}
							}

							public void onTrackInfoError(final AudioItem item, final String html) {
								infoTask = null;
								pendingItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(item, StreamInfo.empty());
											lastErrorHtml = html;
										}
									});
								}
							}};
						MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
						infoTask = metadataTask;
						metadataTask.execute(new String[]{selectedAudio.uri});
					} else {
						// We tried this before so just show what we have
						showTrackInfo(selectedAudio, StreamInfo.empty());
					}
				} else {
					pendingItem = selectedAudio;
					// On both outcomes the dialog is built from the item itself with null info;
					// the error path also shows a toast.
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfoRead(TrackInfoTask task, AudioItem tags) {
							if(tags != null) {
								onTrackInfoReady(selectedAudio, null);
							} else {
								onTrackInfoError(selectedAudio, null);
							}
						}

						public void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
							infoTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, null);
									}
								});
							}
						}

						public void onTrackInfoError(final AudioItem item, String message) {
							infoTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio172520.this, R.string.error_cant_get_track_info, Toast.LENGTH_LONG).show();
										Audio172520.this.showTrackInfo(item, null);
									}
								});
							}
						}};
					if(selectedAudio.isAsset()) {
						// This is a local asset
						AssetFetchTask assetTask = new AssetFetchTask(callback);
						infoTask = assetTask;
						try {
							// The asset path is prefixed by the playlist folder when one is set.
							// For folder "a" and uri "b.mp3", "a/b.mp3" is opened, and a null or
							// empty folder opens "b.mp3". An IOException from openFd is handled
							// like a failed read.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(playlist == null || playlist.folder == null || "".equals(playlist.folder) ? selectedAudio.uri : playlist.folder + "/" + selectedAudio.uri)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio172520.this, R.string.error_cant_get_track_info, Toast.LENGTH_LONG).show();
										Audio172520.this.showTrackInfo(selectedAudio, null);
									}
								});
							}
						}
					} else {
						// Non-asset items are read by uri on a FileFetchTask.
						FileFetchTask fileTask = new FileFetchTask(callback);
						infoTask = fileTask;
						fileTask.execute(new String[]{selectedAudio.uri});
					}
				}
			} else {
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio172520.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	/*
	 * 
	 * ON ACTIVITY RESULT
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes back from the write-settings screen opened by
		// requestWriteSettingsPermission. If access was granted, the stored request continues at
		// the storage-permission step; otherwise it is dropped.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/*
	 * 
	 * ON REQUEST PERMISSIONS RESULT
	 * 
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 are the storage requests from checkStoragePermission for ringtone,
		// notification and alarm, and a grant sets the pending track. The pending pair is cleared
		// afterwards in every case, including codes passed to the superclass.
		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/*
	 * 
	 * ON START
	 * 
	 */
	@Override
	protected void onStart() {
		// Binds to AudioService at most once per bind cycle, registers the three broadcast
		// receivers with CATEGORY_DEFAULT filters, then refreshes the seek bar. onStop reverses
		// each step.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service
		if(serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Put ourselves in the active receiver of audio state messages
		if(serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED");
			filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}
	/*
	 * 
	 * ON RESUME
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();

	}
	/*
	 * 
	 * ON RESTART
	 * 
	 */
	@Override
	protected void onRestart() {
		// On return to an expandable playlist, ads are refreshed and the manager's last status
		// decides what happens. EXPANDED expands again, SAVED reloads with the 24-hour age limit,
		// and other statuses do nothing.
		super.onRestart();


		if(playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio172520_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}

	}
	/*
	 * 
	 * ON PAUSE
	 * 
	 */
	@Override
	protected void onPause() {
		// Saves the scroll position, player state and current index each time the activity leaves
		// the foreground.
		super.onPause();
		saveListPosition();
		retained = false;

	}
	/*
	 * 
	 * ON STOP
	 * 
	 */
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless a save is already running, cancels the cache task,
		// unbinds and unregisters, and drops cached views so they are looked up again later.
		super.onStop();

		if(playlistExpandable) {
			if(!Audio172520_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds whenever bindService was called, even if the connection never completed.
		if(serviceBound || bindRequested) {
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// updateSeekBar writes the now-playing title only while titleView is null, so clearing it
		// makes the title refresh after a restart.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();

	}
	/*
	 * 
	 * ON DESTROY
	 * 
	 */
	@Override
	protected void onDestroy() {

		// Cancels any info fetch, stops the blinker and drops the service reference.
		super.onDestroy();
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;

	}
	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onTrackClick(int index) {
		if(index >= 0) {
			playTrack(index);
		}
		
	}
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

		// Each entry carries the playlist index as item id and the action as group id: 6 info, 1
		// ringtone (only with telephony), 2 notification, 3 alarm and 4 share. An invalid index or
		// missing playlist adds nothing.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/*
	 * 
	 * ON CONTEXT ITEM SELECTED
	 * 
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		
		// The item id is the playlist index set in onCreateTrackContextMenu. -1 means the item is not
		// one of ours and goes to the superclass.
		int index = item.getItemId();
		if(index != -1) {
			switch(item.getGroupId()) {
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
				case 1: {
					
					// Ringtone, notification and alarm need write-settings access first, then
					// storage permission. The group id doubles as request code 1, 2 or 3 for both
					// steps.
					if(ringtoneEnabled == true) {
						if(canWriteSettings()) {
							checkStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {

					if(notificationEnabled == true) {
						if(canWriteSettings()) {
							checkStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {

					if(alarmEnabled == true) {
						if(canWriteSettings()) {
							checkStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4: {

					if(shareEnabled == true) {
						// Builds the same describeItem text as the toolbar share, for the
						// long-pressed track instead of the current one.
						String detail = "";
						Intent sendIntent = null;
						if(playlist != null) {
							AudioItem selected = playlist.getItem(index);
							if(selected != null) {
								detail = describeItem(selected);
								if(detail.length() == 0) {
									detail = getString(R.string.listening_to, ArtHelper.getAppName(this, colorTheme));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, detail);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				case 6: {

					// With pendingItem set, opening dialog 3 makes onPrepareDialog start the
					// fetch.
					if(playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if(selected != null) {
							selected.type.isLiveStream();
							pendingItem = selected;
							showDialog(3);
						}
					}
					break;
				}
				// Groups 11 and 12 queue a download of a downloadable, non-live item, with and
				// without auto play. Without a bound cache service, the request is sent as an
				// intent instead.
				case 11: {

					if(playlist != null) {
						AudioItem selectedAudio = playlist.getItem(index);
						if(selectedAudio != null && selectedAudio.isDownloadable() && selectedAudio.type.isLiveStream() == false) {
							if(cacheService != null) {
								cacheService.startDownload(selectedAudio.uri, false, true);
							} else {
								Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", selectedAudio.uri);
								intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				case 12: {

					if(playlist != null) {
						AudioItem selectedAudio = playlist.getItem(index);
						if(selectedAudio != null && selectedAudio.isDownloadable() && selectedAudio.type.isLiveStream() == false) {
							if(cacheService != null) {
								cacheService.startDownload(selectedAudio.uri, false, false);
							} else {
								Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", selectedAudio.uri);
								intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling a download needs the bound cache service; otherwise nothing happens.
				case 13: {

					if(playlist != null) {
						if(cacheService != null) {
							AudioItem selectedAudio = playlist.getItem(index);
							if(selectedAudio != null) {
								cacheService.cancelDownload(selectedAudio.uri);
							}
						}
					}
					break;
				}
				case 14: {
					playTrack(index);
					break;
				}
				case 15: {
					playTrack(index);
					break;
				}
				// Pause (16) and stop (17) apply only when the index is the current track of the
				// service's matching playlist.
				case 16: {
					if(audioService != null && playlist != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if(isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							
							startService(new Intent(audioService.getPauseAction(), null, Audio172520.this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					if(audioService != null && playlist != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if(isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							
							startService(new Intent(audioService.getStopAction(), null, Audio172520.this, audioService.getClass()));
						}
					}
					break;
				}
				// For the playing track, rewinding seeks to 0 and zeroes its cached progress.
				// Other tracks only get their cached progress zeroed, and only when the cache
				// service is bound. The list redraws only if something changed.
				case 18: {
					if(audioService != null && playlist != null) {
						boolean updated = false;
						boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if(isCurrent) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							updated = true;
						} else if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							updated = true;
						}
						if(updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Removes the cached file directly through the bound cache service, or by intent
				// when it is not bound.
				case 19: {

					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							if(cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}

					}
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Label passed to the base class for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/*
	 * 
	 * Utility functions
	 * 
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		// Names of the parent activity classes come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		// A swatch of -1 means none; any other value tints the control bar. The icon colour is
		// applied either way, where -1 means the toolbar theme decides.
		if(swatch != -1) {

			toolbarColor = swatch;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(color);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	 * 
	 * Local utility functions
	 * 
	 */
	private void applyToolbarTheme(int color) {

		// For -1, takes the icon colour of the toolbar theme when one is set and otherwise keeps
		// the current activeColor. inactiveColor is then derived from activeColor. Shuffle and
		// repeat start inactive until the indicator updates retint them.
		if(color == -1) {

			// Use the toolbar theme if there is one
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {

			// Use the given active color
			activeColor = color;
		}

		// Derive the inactive color from the active color
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if(titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if(timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if(prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if(nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
		if(timeTotalTextView != null) {
			timeTotalTextView.setTextColor(activeColor);
		}

	}
	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the text still reaches
		// onSaveInstanceState.
		statusText = text;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}
	private void setCurrentTime(String text) {
		// The view is looked up on first use and kept; blinker ticks toggle this same field.
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void setTotalTime(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * Both buttons share onClick, which tells them apart by its which argument. onCancel covers
	 * dismissal with back or by touching outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create().show();
	}
	private void showToast(String message) {
		// One Toast is reused and given new text, rather than a new toast being made for each mode
		// change. Null or empty messages show nothing.
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	private String getRingtoneTypeName(int ringtoneType) {
		// Maps the three RingtoneManager types to display names and throws
		// IllegalArgumentException for any other type.
		String name;
		switch(ringtoneType) {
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
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {

		// Clears fetch state, then on the handler fills the dialog fields and opens dialog 2. With
		// stream info, the title gains the song title two line breaks below, and a metadata block
		// lists status, listeners, peak, maximum and bitrate. Artist, album and year are reset to
		// empty on each call.
		infoTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if(info != null && info != StreamInfo.empty()) {
						String lineEnding = System.getProperty("line.separator");
						if(info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								(info.serverStatus == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + lineEnding +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}
	private String describeItem(AudioItem item) {

		String detail = "";
		if(item != null && item.title != null && item.title.length() > 0) {
			detail = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			
			if(hasAlbum || hasArtist || hasYear) {
				detail += " (";
				if(hasAlbum) {
					detail += album;
					if(hasArtist) {
						detail += ", " + artist;
					}
					if(hasYear) {
						detail += ", " + year;
					}
				} else if(hasArtist) {
					detail += artist;
					if(hasYear) {
						detail += ", " + year;
					}
				} else if(hasYear) {
					detail += year;
				}
				detail += ")";
			}
			if(item.isUrlShareable()) {
				if(detail.length() > 0) {
					detail = detail + " ";
				}
				detail = detail + item.uri;
			}
		} else if(item != null && item.uri != null && item.uri.length() > 0) {
			detail = item.uri;
		}
		return getString(R.string.listening_to, detail);
	}

	private void refreshList() {

		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio172520));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			if(pendingRefresh && playlist != null && audioService != null) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private void checkStoragePermission(final int requestCode, final int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// No permission
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// We have had a denial so need to show a rationale
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio172520.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default:
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch(requestCode) {
			case 1: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	private boolean isOurPlaylistPlaying() {
		// True when the service holds a playlist matching ours, whether or not it is actually
		// playing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// none.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	private void saveListPosition() {
		// Stores the first fully visible row (0 when there is none) and, with a playlist, its
		// player state and current index in the activity's private preferences. commit writes
		// synchronously.
		if(layoutManager != null) {
			int listLocation = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listLocation == RecyclerView.NO_POSITION) {
				listLocation = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listLocation);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private boolean canWriteSettings() {
		// Below API 23 there is no runtime write-settings grant, so access is assumed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	private void startPlaylistLoad(long maxAgeMilliSecs) {
		// Asks the manager to load the saved JSON playlist within the given max age. The answer
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expansion.
		Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.action.LOAD", null, Audio172520.this, Audio172520_PlaylistManager.class);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio172520_playlist.json");
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);

	}
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// OK opens the system write-settings screen for this package with request code 50, which
		// onActivityResult picks up. Any other button, or cancelling, forgets the pending request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixvalia.art.com.Siri.Siri.Voice"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	private boolean isNewErrorHtml(String uri) {
		// Null counts as not new. Any uri other than the last failed one counts as new.
		return uri != null && !uri.equals(lastErrorHtml);
	}

	private void setAsRingtone(int index, int ringtoneType) {

		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {

			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(Audio172520.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio172520.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio172520.this, SetRingtoneService.class);
						intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio172520.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio172520.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio172520.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	private void savePlaylist() {
		// The playlist is handed to the manager through its static current playlist before the
		// save intent starts.
		Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.action.SAVE", null, this, Audio172520_PlaylistManager.class);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio172520_playlist.json");
		Audio172520_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		
	}
	private void expandPlaylist() {
		// Seeds the manager with a playlist carrying name, source, modes and owner, then asks it
		// to expand from the four resource arrays and save afterwards. The spinner stays until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio172520_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio172520/playlist_645972_633959_172520";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio172520_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID", R.array.Audio172520_track_files);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio172520_track_titles);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio172520_track_descriptions);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio172520_track_types);
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio172520_playlist.json");
		intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	private Playlist.ShuffleMode loadShuffleMode() {
		// Reads PLAYLIST_MODE with SEQUENTIAL as default. Enum.valueOf throws on an unknown stored
		// name rather than returning null, so the fallbacks below apply only when the preferences
		// object is missing.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences appPrefs = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
		if(appPrefs != null) {
			String name = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
			
		}
		if(shuffleMode == null) {	
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	private Playlist.RepeatMode loadRepeatMode() {
		// Same scheme as loadShuffleMode, reading REPEAT_MODE with OFF as default.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences appPrefs = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
		if(appPrefs != null) {
			String name = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE tints the button active; SEQUENTIAL and any other mode reset the icon and tint
		// it inactive.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Sets the mode on our playlist and on the service's playlist, shuffling ours when shuffle
		// is turned on. The mode is stored in preferences so loadShuffleMode returns it later.
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its order differs from ours. When both
			// are the same instance, the shuffle above already applied, so it is not shuffled
			// twice.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences appPrefs = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
		if(appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted active;
		// OFF and other modes are tinted inactive.
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			switch(repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Unlike shuffle, repeat goes to the service through setRepeatMode rather than onto its
		// playlist object, and is stored under REPEAT_MODE.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences appPrefs = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
		if(appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing our own playlist; in every other case play shows.
		boolean showPause = playing && isOurPlaylistPlaying();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private void playTrack(int index) {
		// Moves the current index, then, if the adapter has an item there and the service is
		// bound, hands the playlist over and starts the play action for that index. If the
		// connection is not yet up, it binds with the same intent; otherwise the seek bar
		// refreshes now.
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView lets updateSeekBar write the new track's title.
			titleView = null;
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	private void updateSeekBar() {
		// Looks the bar up on each call and enables it only for our playlist. A prepared service
		// sets max, position and both times, and starts the one-second updater while playing. The
		// listener seeks only on user drags.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isOurPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if(titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isOurPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	private void showRefreshProgress() {
		// Puts a spinner into the refresh action, or records the request in progressActive until
		// onCreateOptionsMenu supplies the item.
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else {
			// Start the progress once the refresh action is available
			progressActive = true;
		}
	}
	private void hideRefreshProgress() {
		// Also clears any deferred request, so a later menu creation does not show a spinner.
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		progressActive = false;
	}
	private boolean cachedFileExists(String uri) {
		// True only with a bound cache service, a non-empty uri and an existing file at the cache
		// path for that uri.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}
	/*
	 * Hands the given playlist to the audio service, carrying over the current track
	 * and player state from the playlist the service already has.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. resetComparison runs before the
		// comparisons below.
		if(audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.resetComparison();
				// If the service already holds our own playlist instance, only the player state is
				// carried over. A service playlist that does not match the new one leaves the
				// service untouched.
				if(!oldPlaylist.isSameInstance(playlist)) {
					if(!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					int newIndex = oldPlaylist.getCurrentIndex();
					// The service's index is kept unless it is -1 or points at a different item
					// than the one playing. In that case the playing item is searched in the new
					// list, first as a whole item, then by uri. An invalid result leaves the new
					// playlist's index unchanged.
					if(newIndex == -1 || AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()) == false) {

						// Find the current item of the service in the new playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							newIndex = newPlaylist.indexOf(audioItem);
							if(newIndex == -1) {

								// Fall back to matching the file name only
								newIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The new playlist takes the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/*
	 * 
	 * Local classes
	 * 
	 */
	final class CacheStateTask extends AsyncTask {
		
		/**
		 * Must be set before execute, because doInBackground reads its playlist and services.
		 */
		Audio172520 activity;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			
			if(activity.playlist != null && activity.cacheService != null) {
	
				boolean cacheUsable = CachePolicy.isStorageAvailable();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
				
				if(activity.audioService != null) {
					boolean isOurPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is not on our playlist, AudioItem.empty() is used as the
					// current item.
					AudioItem currentItem = isOurPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Checking isCancelled in the loop lets onStop's cancel end the walk early.
					for(int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							
							// First, update the cache state according to the current audio state
							if(activity.cacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if(cacheItem.downloaded && !(cacheUsable && activity.cachedFileExists(fromUri))) {
									activity.cacheService.setDownloaded(fromUri, false);
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									
									// Queued, then kick it off again
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isOurPlaylistPlaying || !isCurrent)) {
									// Not currently our playlist or the current item, but it is in progress, then stop it
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							if(isOurPlaylistPlaying && isCurrent) {
		
								// Now, if this is the current audio item then set the cache state accordingly
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are checked.
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String fromUri = item.uri;
							if(activity.cacheService.contains(fromUri) && activity.cacheService.getItem(fromUri).downloaded
									&& !(cacheUsable && activity.cachedFileExists(fromUri))) {
								activity.cacheService.setDownloaded(fromUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds our playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if(isOurPlaylistPlaying()) {
				if("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATE");
					intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws on a missing or unknown state string.
					switch(AudioService.PlaybackState.valueOf(state)) {
		    			// Preparing shows pause, stops the blinker with the clock visible, and
		    			// resets the clock to 0:00.
		    			case Preparing: {
		    				if(audioService != null) {
		    					setTrackTitle(audioService.getNowPlayingText());
		    				}
		    				updatePlayPauseButtons(true);
							if(blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
		    				break;
		    			}
		    			// The title is blanked on stop unless it already shows no_track.
		    			case Stopped: {
		    				if(seekBar == null) {
		    					seekBar = (SeekBar)findViewById(R.id.seekbar);
		    				}
		    				if(seekBar != null) {
		    					seekBar.setProgress(0);
		    				}
		    				setCurrentTime("0:00");
		    				updatePlayPauseButtons(false);
							if(blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
		    				if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
		    					setTrackTitle("");
		    				}
		    				break;
		    			}
		    			// updateSeekBar restarts the one-second progress loop for the new
		    			// playback.
		    			case Playing: {
		    				updateSeekBar();
		    				updatePlayPauseButtons(true);
							if(blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
		    				break;
		    			}
		    			// Paused shows play and starts the blinker so the clock flashes.
		    			case Paused: {
		    				updatePlayPauseButtons(false);
							if(blinker != null) {
								blinker.start();
							}
		    				break;
		    			}
		    			default: {
		    				break;
		    			}
		    		}
					// Every state change redraws the list.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						int seekPosition = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String playingText = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text is blanked while the service is
					// stopped, unless the title currently reads no_track.
					if(playingText == null || playingText.length() == 0) {
						playingText = getString(R.string.no_track);
					} else {
						if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
								playingText = "";
							}
						}
					}
					setTrackTitle(playingText);
				} else if("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED".equals(action)) {
				} else if("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR".equals(action)) {
					// A non-null error message replaces the title.
					String errorMessage = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						setTrackTitle(errorMessage);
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
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR".equals(action)) {
			}
		}		
	}
	/**
	 * doAutoplay is worked out against the old playlist before it is replaced: true when the
	 * service has none or holds a match.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Handle specific action for loading the playlist
				boolean doAutoplay = false;
				if(audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					doAutoplay = serviceList == null || serviceList.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				// The manager's static current playlist carries the result, and the stored modes
				// override whatever it was saved with.
				Playlist temp = Audio172520_PlaylistManager.getCurrentPlaylist();
				if(temp != null) {

					// Apply the saved repeat and shuffle modes to the new playlist
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synchronize the loaded playlist with the audio service
					syncServicePlaylist(playlist);
					
					// Put the new items into the recycler view
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					// Keep our new playlist
					savePlaylist();
					
					// Then try to synch again with the service
					if(doAutoplay) {
						// When doAutoplay is set, the service gets the new instance directly, even
						// if syncServicePlaylist returned early because the service's list did not
						// match.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// Restores the flashing clock if the service is paused on this playlist.
					if(audioService != null && isOurPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
		
				}
				
			} else if("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// If the playlist was not loaded, then expand the playlist
				expandPlaylist();
				
			} else if("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				{
					// Same steps as PLAYLIST_LOADED without the savePlaylist call, since
					// expandPlaylist asked the manager to save after expanding.
					boolean doAutoplay = false;
					if(audioService != null) {
						Playlist serviceList = audioService.getPlaylist();
						doAutoplay = serviceList == null || serviceList.matches(playlist);
					}
					Playlist.RepeatMode repeatMode = loadRepeatMode();
					Playlist.ShuffleMode shuffleMode = loadShuffleMode();
					
					Playlist temp = Audio172520_PlaylistManager.getCurrentPlaylist();
					if(temp != null) {

						// Apply the saved repeat and shuffle modes to the new playlist
						playlist = temp;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						// Synchronize the expanded playlist with the audio service
						syncServicePlaylist(playlist);
						
						// Put the new items into the recycler view
						refreshList();
						updateShuffleIndicator(loadShuffleMode());
						updateRepeatIndicator(loadRepeatMode());

						// Then try to synch again with the service
						if(doAutoplay) {
							audioService.setPlaylist(playlist);
							audioService.retryCount = 0;
						}
					}
				}
				// Runs whether or not the manager supplied a playlist.
				hideRefreshProgress();
				
			} else if("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.ixvalia.art.com.Siri.Siri.Voice.Audio172520.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the spinner, and valueOf throws on an unknown status.
				String status = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
