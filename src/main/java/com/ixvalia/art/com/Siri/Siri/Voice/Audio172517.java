/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and navigation commands to AudioService, both through Intents and
 * through a bound reference. Audio172517_PlaylistManager loads, expands and saves the playlist: it
 * passes playlists in both directions through a static loaded-playlist slot and reports results as
 * broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver mirrors playback state
 * into the seek bar, time labels and play/pause buttons. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so service-dependent paths check
 * audioService for null. Shuffle and repeat modes live in shared preferences and are copied to
 * both the local playlist and the service's playlist.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener. PlaylistAdapter rows therefore call back into
 * onTrackClick and onCreateTrackContextMenu here, and the menu items they build come back through
 * onContextItemSelected.
 */
public class Audio172517 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * The first three codes serve as context-menu group ids and as runtime permission request
     * codes. onContextItemSelected and onRequestPermissionsResult both switch on the same values,
     * so these must stay distinct from each other, from the share and info groups, and from the
     * literal groups 11 to 19.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;
    private static final int MENU_PLAYLIST_ITEM_SHARE = 4;
    private static final int MENU_PLAYLIST_SHOW_TRACK_INFO = 6;

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog flow.
     * DIALOG_GETTING_TRACK_INFO shows a spinner while a fetch task runs, and
     * DIALOG_SHOW_TRACK_INFO then shows the collected fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so all instances share one checker; isParentReachable asks it whether up-navigation
     * has a parent screen.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private boolean retainingInstance;

    private int swatchColor;
    /**
     * Starting tints used until applyThemeColors replaces them with the theme or toolbar swatch
     * colors; there inactiveTint is derived from activeTint.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * onCreateDialog inflates this for DIALOG_SHOW_TRACK_INFO, and onPrepareDialog fills it from
     * the trackInfo strings below. Those strings, the scroll offset and showingTrackInfo are saved
     * in onSaveInstanceState, so the dialog can be rebuilt with the same content after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY = 0;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled. It is saved
     * with the instance state so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Holds the URI of the last live stream whose metadata fetch returned null.
     * differsFromLastHtml compares against it so that stream is shown with empty info instead of
     * being fetched again. It is volatile, so a write from one thread is seen by others.
     */
    volatile String lastHtml;
    /**
     * Track whose details are being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to pick the fetch.
     * It is cleared when the result is shown, the fetch is cancelled, opening an asset fails, or
     * the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * -1 means not resolved yet; onCreate fills it from ArtHelper.getDefaultTitleId. Share text
     * falls back to the app name looked up with it when no track summary is available.
     */
    int fallbackTitleRes = -1;

    /**
     * -1 means no permission round trip is in progress. The pair carries the chosen action and
     * track across the write-settings screen and the runtime permission dialog. The cancel, deny
     * and completion paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when the menu has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshItem is known.
     */
    private boolean progressIndicatorActive;

    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and restored
     * from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes through the manager service's load and expand actions rather
     * than being built straight from resources; onRestart and onStop only act for such playlists.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshPlaylistView or the service connection to start track 0 once both a playlist and
     * the service are present; each clears it after use.
     */
    private boolean pendingRefresh;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistLoadTask playlistTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. onStop unbinds when either is set, so a bind still in flight is
     * released too.
     */
    private boolean bindRequested;
    private boolean serviceBound;
    private boolean cacheBound;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggled by each blinker tick to decide whether the current-time label is shown on the next
     * tick.
     */
    private boolean blinkVisible = false;
    private String statusText;

    private CacheSyncTask cacheSyncTask;

    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
     * and the fetch error paths post through it to do their dialog and toast work there.
     */
    private final Handler handler = new Handler();

    /**
     * True only when the service is connected, a playlist is loaded and the service's playlist
     * matches this one by Playlist.matches. Most control paths use it to decide whether a command
     * goes to the service or only changes the local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Treats a missing TelephonyManager as having phone service. A device that reports
     * PHONE_TYPE_NONE loses the ringtone menu entry, and setAsRingtone refuses TYPE_RINGTONE on
     * it.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item does not exist yet, this only records the request. Once the spinner is
     * attached, the flag is cleared so onCreateOptionsMenu does not attach it a second time.
     */
    private void showRefreshProgress() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressIndicatorActive = false;
        } else {
            progressIndicatorActive = true;
        }
    }

    /**
     * Clears the pending request even when there is no menu item, so a later onCreateOptionsMenu
     * does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressIndicatorActive = false;
    }

    /**
     * Stores the text in statusText first, so it is saved in onSaveInstanceState even when the
     * view is not found yet. The view is looked up lazily and cached; playTrack and onStop drop
     * the cache, forcing a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Re-finds the seek bar on every call. When the service plays this playlist, it enables the
     * bar, copies the duration and position, and shows 0:00 when the service reports -1. It starts
     * progressUpdater if audio is playing. Otherwise the bar is disabled, so a drag cannot seek a
     * different playlist.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only while no title view is cached.
                    // playTrack and onStop null that cache, so the first update after them
                    // refreshes the now-playing text.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // The service reports -1 when the position is unknown; the bar and label then
                    // show zero.
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if(dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // progressUpdater reposts itself every 1000 ms only while the service reports
                    // playing, so this starts the loop and pausing ends it.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek. setProgress calls from the service updates arrive with
                // fromTouch false and are ignored, so updating the bar does not echo back as a
                // seek. The time label follows the drag even if another playlist has since taken
                // over the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if(fromTouch && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A true flag is downgraded when the service is playing some other playlist, so this screen
     * offers Play in that case. When both buttons exist, exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the row savePlaylistState stored under listIndex, or to 0 when nothing was stored.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio172517);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // scroll to previous position
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // With pendingRefresh set, track 0 starts if the service is stopped, or if it is
            // paused on a different playlist. A service paused on this same playlist is left
            // alone. The flag is cleared either way, so the request fires at most once.
            if(pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAge in milliseconds.
     * The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0
     * when track info was showing or being fetched and 24*60*60*1000 = 86,400,000 (one day)
     * otherwise; onRestart passes the one-day value.
     */
    private void loadPlaylistIfStale(long maxAge) {

        Intent loadIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.action.LOAD", null,
                Audio172517.this, Audio172517_PlaylistManager.class);
        loadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio172517_playlist.json");
        loadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Audio172517.this.startService(loadIntent);

    }

    /**
     * Starts an EXPAND run in the manager service, which receives the track file, title,
     * description and type resource arrays and the flag to save to the JSON file afterward. The
     * spinner shown here is hidden by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING
     * error.
     */
    private void expandPlaylist() {

        Intent createIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio172517_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.name = "Audio172517/playlist_645972_633959_172517";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = this.getClass().getName();

        // The playlist reaches the manager through this static slot, built from the name, source,
        // current modes and owner class; the Intent carries only resource ids, the file name and
        // flags.
        Audio172517_PlaylistManager.setLoadedPlaylist(pb.build());

        createIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID", R.array.Audio172517_track_files);
        createIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio172517_track_titles);
        createIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio172517_track_descriptions);
        createIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio172517_track_types);
        createIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio172517_playlist.json");
        createIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(createIntent);
        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to write
     * Audio172517_playlist.json. onStop and the PLAYLIST_LOADED handler call this.
     */
    private void savePlaylist() {

        Intent createIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.action.SAVE", null,
                Audio172517.this, Audio172517_PlaylistManager.class);
        createIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio172517_playlist.json");
        Audio172517_PlaylistManager.setLoadedPlaylist(playlist);
        Audio172517.this.startService(createIntent);

    }

    /**
     * Stores in the activity's private preferences the first fully visible row, plus the player
     * state name and current index when a playlist exists. The layout manager returns -1 when no
     * row is fully visible, and that is stored as 0. Nothing is saved before onCreate has set
     * layoutManager.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = Audio172517.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    edit.commit();
                }
            }
        }

    }

    /**
     * Marks index as current in the local playlist. If the adapter has an item there and the
     * service is known, it hands the playlist to the service with retries reset and auto-play off,
     * and sends the play action with TRACK_INDEX. If the service is not bound yet, the same Intent
     * is used to bind it; otherwise the seek bar updates at once. playlistView must already be set
     * by onCreate.
     */
    private void playTrack(int index) {

        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio172517.this,
                    audioService.getClass());
            startIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", index);
            Audio172517.this.startService(startIntent);
            // Dropping the cached title view makes the next updateSeekBar pull the new now-playing
            // text from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                Audio172517.this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns false for null, so a null URI counts as already known and skips the metadata fetch.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Clears the task and the pending item at once. On the handler's thread it then removes the
     * spinner, fills the trackInfo fields and shows the info dialog. Null metadata and
     * StreamInfo.empty(), which is compared by reference, both give the plain title and an empty
     * status text, and onPrepareDialog hides that section.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Audio172517.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");
                    if(metadata == null || metadata == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: an item titled "Radio X" with song title "Tune" gives "Radio
                        // X", two line separators, then "Tune". An empty song title leaves just
                        // "Radio X".
                        if(metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A serverStatus of 0 shows the offline string; any other value shows
                        // online. The listener counts, peak, maximum and bitrate follow, one per
                        // line, through format strings.
                        trackInfoShoutcast = (metadata.serverStatus != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // This method always blanks artist, album and year, so onPrepareDialog hides
                    // those sections; only the title, status text and description carry data.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio172517.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true. From
     * M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by its which argument. A back
     * press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending action and track. On OK it opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes from there. Cancel, dismiss
     * or the negative button clear the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixvalia.art.com.Siri.Siri.Voice"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * If storage writing is already granted, it runs the action right away and clears the pending
     * pair. Otherwise it requests the permission, after a rationale dialog when the system
     * suggests one. The action code is the request code, so onRequestPermissionsResult can map it
     * back; the pending pair stays set for that callback.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int grant_status = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(grant_status == PackageManager.PERMISSION_GRANTED) {
            switch(requestCode) {
                case ACTION_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // pendingRequestCode equals requestCode here, because it was
                                    // stored just before the dialog opened.
                                    ActivityCompat.requestPermissions(Audio172517.this, new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item exists and is not a live stream, and, for TYPE_RINGTONE only, that the device has phone
     * service. Each failure shows a toast. Success starts SetRingtoneService with the item, the
     * playlist folder and the type; notification and alarm sounds are allowed without phone
     * service.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioItem;
                if(playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so the toasts in setAsRingtone must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    // Adopts the given playlist for the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Reset before isSameInstance() so the comparison starts fresh and carries no state from
                // an earlier call.
                Playlist.resetComparison();
                // When the service holds a different playlist object, syncing continues only if
                // that playlist matches newPlaylist. An unrelated playlist returns early, and the
                // service keeps it untouched.
                if(!servicePlaylist.isSameInstance((Object) playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if its item is the one the
                    // service is actually playing. Otherwise the playing item is found in
                    // newPlaylist, first with indexOf and then by URI. A result of -1 leaves
                    // newPlaylist's selection unchanged, because the isValidIndex check rejects
                    // it.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when the service already held the
                // activity's own playlist instance.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever both are non-null and there was no early return, including when the
            // service had no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * On connect it stores the service, refreshes the seek bar, and starts the blinker if this
     * playlist is paused. A service with no playlist or an empty one gets this playlist. A
     * matching service playlist replaces the local one, so both sides share one object, and the
     * adapter is pointed at it. A pending refresh then starts track 0, and the shuffle and repeat
     * icons are redrawn from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the activity keeps that reference
            // until onDestroy.
            Audio172517.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if(newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Sharing the service's instance means changes by either side, such as the
                    // current index, are visible to both without copying.
                    if(playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                if(pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared here; the audioService reference is dropped in onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache-backed context actions call cacheService directly instead of
     * sending Intents to AudioCacheService. Connecting also asks the service to load the
     * Audio172517_cache.dat file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio172517_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * this playlist is paused, and stopped with the label forced visible on Preparing, Playing and
     * Stopped.
     */
    private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
        public final void run() {
            if(currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the bar and label, and reposts itself one second later only
     * while the service is playing, so the loop ends by itself on pause or stop. A position of -1
     * shows 0:00 in the label.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the label up once and caches it; the blinker uses the same cached view.
     */
    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A color of -1 means activeTint comes from the toolbar theme's icon color; any other value is
     * used directly. inactiveTint starts equal to activeTint and becomes the theme's inactive
     * variant when the theme attribute resolves. Play, pause, prev, next, the title and both times
     * get activeTint; shuffle and repeat get inactiveTint until their icons are updated.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                activeTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeRes != 0) {
            inactiveTint = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, themeRes), activeTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(activeTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if(currentView != null) {
            currentView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(activeTint);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode reset
     * the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in inactiveTint. ONE_TRACK switches to the
     * repeat-one icon in activeTint, and ALL_TRACKS uses the plain icon in activeTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when shuffle is turned on, and then to
     * the service's playlist. The service's playlist is reshuffled only if it does not already
     * have the same order as the local one. The mode is saved under PLAYLIST_MODE in the shared
     * AudioActivity preferences, and a non-empty toast text is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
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
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if(toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * Sets the mode on the service, through setRepeatMode rather than a playlist field, and on the
     * local playlist. It saves the mode under REPEAT_MODE and shows a non-empty toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if(toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the message instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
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

    /**
     * Preferences decide the mode: a missing PLAYLIST_MODE key yields SEQUENTIAL. valueOf throws
     * IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode toReturn = null;
        SharedPreferences prefs = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            toReturn = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        }
        if(toReturn == null) {
            if(playlist != null) {
                toReturn = playlist.shuffleMode;
            } else if(audioService != null) {
                toReturn = audioService.getShuffleMode();
            } else {
                toReturn = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return toReturn;
    }

    /**
     * A missing REPEAT_MODE key yields OFF; valueOf throws IllegalArgumentException for text that
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode toReturn = null;
        SharedPreferences prefs = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            toReturn = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        }
        if(toReturn == null) {
            if (playlist != null) {
                toReturn = playlist.repeatMode;
            } else if (audioService != null) {
                toReturn = audioService.getRepeatMode();
            } else {
                toReturn = Playlist.RepeatMode.OFF;
            }
        }
        return toReturn;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {

        // Delegates to the shared parentChecker with this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, which RecyclerView uses for "no position", are ignored.
     */
    @Override
    public void onTrackClick(int position) {

        if(position >= 0) {
            playTrack(position);
        }

    }

    /**
     * Play hands the local playlist to the service and starts at its current index, or 0 without a
     * playlist. Pause and stop only send actions. Prev and next go through the service only when
     * it plays this playlist; otherwise they move the local selection and redraw the rows. Shuffle
     * toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {

        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio172517.this,
                            audioService.getClass());
                    playIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    Audio172517.this.startService(playIntent);
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio172517.this,
                            audioService.getClass());
                    Audio172517.this.startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio172517.this,
                            audioService.getClass());
                    Audio172517.this.startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // Without the service on this playlist, only the local selection moves; nothing
                // starts playing.
                if(isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio172517.this,
                            audioService.getClass());
                    Audio172517.this.startService(prevIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio172517.this,
                            audioService.getClass());
                    Audio172517.this.startService(nextIntent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Reads the stored mode rather than the playlist field, so the toggle follows what
                // preferences and the menu show.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }

    }

    /**
     * The menu group id selects the action and the item id carries the track position, as added by
     * onCreateTrackContextMenu. An item id of -1 has no track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            // The three sound actions first need write-settings access and then storage
            // permission. Either step may suspend through a dialog or system screen before
            // setAsRingtone finally runs for itemId.
            case ACTION_SET_RINGTONE:
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(ACTION_SET_RINGTONE, itemId);
                    } else {
                        requestSettingsPermission(ACTION_SET_RINGTONE, itemId);
                    }
                }
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(ACTION_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case ACTION_SET_ALARM_SOUND:
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(ACTION_SET_ALARM_SOUND, itemId);
                    } else {
                        requestSettingsPermission(ACTION_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            // Shares describeTrack's text as plain text through ACTION_SEND, falling back to the
            // app name when the text is empty. A missing item or playlist shows a toast and sends
            // nothing.
            case MENU_PLAYLIST_ITEM_SHARE:
                if(shareMenuEnabled) {
                    Intent shareIntent;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            String trackSummary = describeTrack(audioItem);
                            if(trackSummary.length() == 0) {
                                trackSummary = getString(R.string.listening_to,
                                        ArtHelper.getAppName(this, fallbackTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackSummary);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and shows the spinner. onPrepareDialog then reads pendingTrackItem
            // and starts the matching fetch.
            case MENU_PLAYLIST_SHOW_TRACK_INFO:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // download and play
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable, non-live items are fetched. A bound cache service is
                    // called directly; otherwise a DOWNLOAD Intent with AUTOPLAY true goes to
                    // AudioCacheService.
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 12:
                // download only
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Same as above, with AUTOPLAY false on the Intent path.
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start the chosen track through playTrack.
                playTrack(itemId);
                break;
            case 15:
                playTrack(itemId);
                break;
            case 16:
                // pause
                if(audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if(audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind to the start
                if(audioService != null && playlist != null) {
                    boolean changed;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the cached file
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass, and its result is returned. Every handled group
            // returns true, even when its guard skipped the action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestSettingsPermission. The result
        // code is ignored and access is checked again directly. If granted, the stored action
        // continues to the storage permission step; otherwise the pending pair is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes equal the action codes, so each maps back to a ringtone type applied to
        // pendingTrackIndex. A denial does nothing visible. The pending pair is cleared afterward
        // in every case, including codes passed to the superclass.
        switch(requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each item id carries the row position and each group id the action, which
     * onContextItemSelected decodes. Nothing is added for an invalid position. The info entry
     * needs a real item, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        if(playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_PLAYLIST_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled) {
                if(hasPhoneService()) {
                    menu.add(ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationMenuEnabled) {
                menu.add(ACTION_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(ACTION_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(MENU_PLAYLIST_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", skipping empty parts, and appends the URI when the
     * item is shareable; with no title the URI alone is used. The year comes from the item's year
     * field held in radioName. Example: title "Song", artist "A", empty album and year "B" give
     * "Song (A, B)". The result is passed through the listening_to string.
     */
    private String describeTrack(AudioItem track) {

        String trackSummary = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasRadioName = false;
        if(track != null) {
            if(track.title != null && track.title.length() > 0) {
                trackSummary = track.title;
                String artist = track.artist;
                String album = track.album;
                String radioName = track.year;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if(radioName != null && radioName.length() > 0) {
                    hasRadioName = true;
                }
                if(hasArtist || hasAlbum || hasRadioName) {
                    trackSummary += " (";
                    if(hasArtist) {
                        trackSummary += artist;
                        if(hasAlbum) {
                            trackSummary += ", " + album;
                        }
                        if(hasRadioName) {
                            trackSummary += ", " + radioName;
                        }
                    } else if(hasAlbum) {
                        trackSummary += album;
                        if(hasRadioName) {
                            trackSummary += ", " + radioName;
                        }
                    } else if(hasRadioName) {
                        trackSummary += radioName;
                    }
                    trackSummary += ")";
                }
                if(track.isUrlShareable()) {
                    if(trackSummary.length() > 0) {
                        trackSummary += " ";
                    }
                    trackSummary += track.uri;
                }
            } else if(track.uri != null && track.uri.length() > 0) {
                trackSummary = track.uri;
            }
        }

        return getString(R.string.listening_to, trackSummary);
    }

    @Override
    protected void onToolbarSwatchReady(int normalColor, int darkColor) {

        // A normalColor of -1 leaves the controls background alone. darkColor goes to
        // applyThemeColors, where -1 again means take colors from the theme.
        if(normalColor != -1) {
            swatchColor = normalColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(darkColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pins the share action with its icon, or removes it. Keeps the refresh item only when
     * needRefreshAction is set, stores it in refreshItem and replays a spinner requested earlier.
     * Returns through the superclass's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if(progressIndicatorActive) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch(item.getItemId()) {

            case R.id.share:

                // share button
                String trackSummary = "";
                // Prefers the service's now-playing text and shareable URI when the service is
                // prepared, even if it plays another playlist. Otherwise it describes the local
                // current track. Example: text "Song" and a shareable URI give the listening_to
                // text for "Song", a space, then the URI.
                if(audioService != null &&
                        audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackSummary = getString(R.string.listening_to, title);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if(trackInfo != null && trackInfo.isUrlShareable()) {
                        if(trackSummary.length() > 0) {
                            trackSummary += " ";
                        }
                        trackSummary += trackInfo.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem track = playlist.getCurrentItem();
                    trackSummary = describeTrack(track);
                }
                if(trackSummary.length() == 0) {
                    trackSummary = getString(R.string.listening_to, ArtHelper.getAppName(this, fallbackTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackSummary);
                startActivity(shareIntent);
                isHandled = true;
                
                break;

            case R.id.stop:

                // stop button
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio172517.this,
                            audioService.getClass());
                    Audio172517.this.startService(stopIntent);
                }
                isHandled = true;
                break;
                
            case R.id.refresh:

                // refresh button
                savePlaylistState();
                expandPlaylist();
                isHandled = true;
                
                break;
                
            case R.id.shuffle_mode_on:

                // Shuffle items leave isHandled false, so the superclass also sees them after the
                // mode is set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                
                break;
                
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                
                break;
                
            case R.id.repeat_mode_off:

                // Repeat items count as handled only when a playlist exists; without one, the mode
                // is not changed.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                
                break;
                
            case R.id.repeat_mode_single:

                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                
                break;
                
            case R.id.repeat_mode_all:

                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                
                break;
                
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                isHandled = true;
                
                break;
                
            default:

                break;
                
        }

        return isHandled || super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared, so the radio state follows changes made with the control buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu;
        MenuItem shuffleChoice;
        if(shuffleItem != null) {
            shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                shuffleChoice = shuffleMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if(shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu;
        MenuItem repeatChoice;
        int repeatItemId = R.id.repeat_mode_off;
        if(repeatItem != null) {
            repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                repeatChoice = repeatMenu.findItem(repeatItemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio172517_activity_title);
        // Inflates the controls layout into the stub. With NO_ID, the inflated root keeps whatever
        // id its own layout gives it. The stub is hidden if inflation returns nothing.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(ViewStub.NO_ID);
            View v = vs.inflate();
            if(v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // All control buttons route to onClick; the play and pause buttons are cached for
        // updatePlayPauseButtons.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if(fallbackTitleRes == -1) {
            fallbackTitleRes = ArtHelper.getDefaultTitleId(this);
        }

        boolean showTrackInfoPolite = false;
        // showTrackInfoPolite records that the info dialog was open or a fetch was pending. That
        // selects a maxAge of 0 in the load below instead of one day.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if(showingTrackInfo) {
                showTrackInfoPolite = true;
            }
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
                showTrackInfoPolite = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the spinner request, the refresh action and the expandable flag, which
            // onCreateOptionsMenu and the lifecycle methods rely on.
            progressIndicatorActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // PLAYLIST_NOT_LOADED reply leads to an expand. A non-expandable playlist is built
        // synchronously from the resource arrays and shown at once. When the manager is busy, the
        // activity waits for its broadcast; it recomputes the flags only on a fresh start and
        // shows the spinner during an expand.
        if(!Audio172517_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio172517_track_types, R.array.Audio172517_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(showingTrackInfo || showTrackInfoPolite ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.name = "Audio172517/playlist_645972_633959_172517";
                Playlist.PlaylistExpander withTracks = pb.fromResources(this, R.array.Audio172517_track_files,
                        R.array.Audio172517_track_titles,
                        R.array.Audio172517_track_descriptions,
                        R.array.Audio172517_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio172517_track_types, R.array.Audio172517_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio172517_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme colors; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the framework is retaining state for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // The spinner's cancel acts only while a fetch task exists: it cancels the task, drops the
        // pending item and removes the dialog, so the next show builds a fresh one. The info
        // dialog inflates a new trackInfoView each time it is created, and both OK and cancel
        // clear showingTrackInfo.
        switch(id) {

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if(trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                Audio172517.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                dialog = progressDialog;

                break;

            case DIALOG_SHOW_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Audio172517.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio172517.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            default:

                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Runs before each show. Each section's heading, rule and text are visible only when its
        // string is non-empty, and a missing title shows track_has_no_title. The description
        // section also restores the saved scroll offset.
        if(id == DIALOG_SHOW_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView popupText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(popupText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        popupText.setText(trackInfoTitle);
                    } else {
                        popupText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so scrollTo runs after the new text is laid out; scrolling
                            // earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {

            // For the spinner dialog, preparing the dialog is what starts the fetch. Live streams
            // get a metadata fetch unless the URI is the remembered failed one, in which case
            // empty info is shown. Assets are opened from the playlist folder, and other items are
            // read by FileFetchTask. Each path ends in showTrackInfo or in a posted removal with a
            // toast.
            final AudioItem audioItem = pendingTrackItem;
            // show Getting Track Information dialog
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    if(differsFromLastHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask.Callback taskListener = new MetadataFetchTask.Callback() {
                            public void onMetadataFetched(MetadataFetchTask task, StreamInfo metadata) {
                                // A stream whose status could not be read is remembered, so it is
                                // not asked again.
                                if(metadata == null) {
                                    lastHtml = audioItem.uri;
                                    Toast.makeText(Audio172517.this, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG).show();
                                }
                                Audio172517.this.showTrackInfo(audioItem, metadata);
                            }
                        };
                        trackInfoTask = new MetadataFetchTask(taskListener);
                        ((MetadataFetchTask) trackInfoTask).execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // File tags are only checked for success; showTrackInfo receives null metadata
                    // either way, so only the title and description appear.
                    TrackInfoTask.Callback taskListener = new TrackInfoTask.Callback() {
                        public void onTrackInfoRead(TrackInfoTask task, AudioItem tags) {
                            if(tags == null) {
                                Toast.makeText(Audio172517.this, R.string.error_could_not_get_audio_file_details, Toast.LENGTH_LONG).show();
                            }
                            Audio172517.this.showTrackInfo(audioItem, null);
                        }
                    };
                    if(audioItem.isAsset()) {
                        trackInfoTask = new AssetFetchTask(taskListener);
                        try {
                            AssetFileDescriptor afd;
                            String path = audioItem.uri;
                            String albumSubfolder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "album1" and uri "a.mp3" open "album1/a.mp3"; a null
                            // or empty folder uses the uri unchanged.
                            if(albumSubfolder != null && !"".equals(albumSubfolder)) {
                                path = albumSubfolder + "/" + path;
                            }
                            afd = Audio172517.this.getAssets().openFd(path);
                            ((AssetFetchTask) trackInfoTask).execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Audio172517.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio172517.this, R.string.error_could_not_get_audio_file_details, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new FileFetchTask(taskListener);
                        ((FileFetchTask) trackInfoTask).execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // show error
                if(handler != null) {
                    // No pending item, for example after a restore without one, removes the
                    // spinner and shows the metadata error.
                    handler.post(new Runnable() {
                        public void run() {
                            Audio172517.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio172517.this, R.string.error_could_not_get_metadata,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onPause() {

        // Saves the scroll position and player state every time the screen leaves the foreground.
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and stops the blinker, so neither calls back into the destroyed
        // activity; the service reference is dropped last.
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinker.stop();
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Acts only for expandable playlists: an EXPANDED manager status triggers a new expand,
        // and SAVED reloads the file if it is older than one day. Other statuses leave the
        // playlist as it is.
        if(playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio172517_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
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
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved so a recreated activity can restart the fetch when the spinner
        // dialog is shown again.
        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll position is captured only while it is showing; otherwise no
        // scroll key is written and onCreate reads 0.
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressIndicatorActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        // Binds at most once per start, using the START action with BIND_AUTO_CREATE so binding
        // creates the service if needed; the connection completes later in playerConnection. Each
        // receiver is registered only if not already registered, matching the unregistration in
        // onStop. The updateSeekBar call here disables the bar until the service connects.
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();

    }

    @Override
    protected void onStop(){

        // Saves an expandable playlist unless the manager is already saving or expanding. It
        // cancels the cache sync task, unbinds if a bind was made or requested, and unregisters
        // all three receivers so no broadcast reaches a stopped screen. The cached title and seek
        // bar views are dropped, and the spinner is hidden.
        super.onStop();

        if(playlistExpandable && !Audio172517_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Runs on a background thread and reconciles cache records with the playlist and the player.
     * Downloaded flags are cleared when the file is gone or storage is unavailable, and queued
     * items start downloading when auto-download is allowed. Stale PLAYING or STREAMING marks
     * become STOPPED, and the playing track is marked STREAMING, PLAYING or PAUSED. The Boolean
     * result says whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Audio172517 owner;

        protected final Object doInBackground(Object[] est) {

            boolean playlistChanged = false;
            if(owner.playlist != null && owner.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean downloadsAllowed = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playlistIsPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so isSameAs
                    // below matches no item of this list.
                    AudioItem playingTrack = playlistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked once per track, so onStop's cancel(true) stops
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(playingTrack);
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    // When storage is unavailable, exists stays false and the item
                                    // is marked as not downloaded.
                                    if (storageAvailable) {
                                        if (owner.cacheService != null &&
                                                uri != null && uri.length() > 0) {
                                            String localUri = owner.cacheService.getPath(uri);
                                            File file = new File(localUri);
                                            boolean fileExists = file.exists();
                                            if (fileExists) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadsAllowed &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            owner.cacheService.startDownload(audioItem.uri,
                                                    false, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is kept only for the track the
                                    // service is playing from this playlist.
                                    if (!playlistIsPlaying || !isPlaying) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // Marks the playing track from the live service state, whether or not
                            // it already had a cache record.
                            if (playlistIsPlaying && isPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-file check runs; playback marks are
                    // left as they are.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (storageAvailable) {
                                        if (owner.cacheService != null &&
                                                uri != null && uri.length() > 0) {
                                            String localUri = owner.cacheService.getPath(uri);
                                            File file = new File(localUri);
                                            boolean fileExists = file.exists();
                                            if (fileExists) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(playlistChanged);
        }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * something changed.
         */
        protected final void onPostExecute(Object o) {

            Boolean playlistChanged = (Boolean) o;
            if(!isCancelled() && playlistChanged && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        protected final void onCancelled() {

            // nothing to do
        }

    }

    /**
     * Ignores every broadcast while the service plays another playlist, so the controls reflect
     * only this screen's playlist. STATE_CHANGED updates the title, buttons, blinker and seek bar
     * for the new state and redraws rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
     * sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATE");
                    intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if(seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinker != null) {
                                if(currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop the title is blanked, unless it already shows the no_track
                            // text.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, a real text
                    // becomes an empty title unless no_track is already showing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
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
            if("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the preferred modes reapplied,
     * align it with the service, and refresh the rows and icons. The playlist is handed to the
     * service when the service had none or a matching one. LOADED also saves it back and restores
     * the seek bar and pause blink; EXPANDED hides the spinner. NOT_LOADED starts an expand, and
     * an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so the match is tested against
                // the old playlist.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio172517_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the just-loaded playlist back through the manager, with the reapplied
                    // modes and the index from the service.
                    savePlaylist();

                    if(playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if(audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // call Expand directly
                expandPlaylist();

            } else if("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Also computed before the local playlist is replaced by the expanded one.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio172517_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();

            } else if("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.ixvalia.art.com.Siri.Siri.Voice.Audio172517.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS");
                if(statusValue != null) {
                    // valueOf throws for a STATUS text that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusValue);
                    switch(errorStatus) {
                        case ERROR_EXPANDING: {

                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
