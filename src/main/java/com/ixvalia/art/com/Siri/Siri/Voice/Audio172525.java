/*
 * Runs a music player screen. It shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and reflects that service's broadcasts in the seek bar, the play/pause
 * buttons and the title line. The playlist is either built straight from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service; PlaylistManagerReceiver then
 * swaps it into the field and syncServicePlaylist hands it to the audio service. Shuffle and
 * repeat modes live in a shared preferences file and are mirrored onto both the local and the
 * service's playlist. The audio binding and all three receivers are set up in onStart and torn
 * down in onStop, so code that reads audioService must allow for null.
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

public class Audio172525 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * The expander's name when the playlist is built from resources or expanded. PLAYLIST_FILE is
     * the FILENAME extra on every load, save and expand request. CACHE_FILE is what the cache
     * service is asked to load once it connects.
     */
    public static final String PLAYLIST_KEY = "Audio172525/playlist_645972_633959_172525";
    public static final String PLAYLIST_FILE = "Audio172525_playlist.json";
    public static final String CACHE_FILE = "Audio172525_cache.dat";

    /**
     * TRACK_INFO_DIALOG and GETTING_TRACK_INFO_DIALOG are managed dialog ids for showDialog and
     * onCreateDialog. MANAGE_WRITE_SETTINGS_REQUEST is the request code that onActivityResult
     * matches when the user returns from the system write-settings screen.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu groups. Every entry's item id is the track index, so onContextItemSelected
     * reads the action from getGroupId and the row from getItemId.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int CACHE_REQUESTED_MENU_GROUP = 11;
    private static final int CACHE_QUEUED_MENU_GROUP = 12;
    private static final int CACHE_CANCELLED_MENU_GROUP = 13;

    /**
     * Set from Playlist.isExpandable in onCreate and restored from saved state. When true, onStop
     * saves the playlist, onRestart may reload or re-expand it, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;

    /**
     * audioService is unwrapped from the binder in audioServiceConnection. bindRequested stops a
     * second bindService between the request and the connection callback. onStop unbinds and
     * clears both flags, while the reference itself is dropped only in onDestroy.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheService is set only by cacheServiceConnection. Several context menu actions fall back
     * to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;

    /**
     * trackInfoView is inflated by onCreateDialog. The trackInfo strings are written by
     * showTrackInfo and read by onPrepareDialog, and they go through the instance-state bundle so
     * the dialog can be redrawn after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrack is the item whose details are being fetched. It is non-null from the context
     * menu click until showTrackInfo runs. trackInfoTask is the running fetch; it is cancelled
     * when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose metadata fetch returned null, so
     * isDifferentFromLast can skip fetching it again. It is volatile because a fetch callback
     * writes it, and it survives recreation through saved state.
     */
    volatile String lastFetchedHtml;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;

    /**
     * pendingPlaylistSync, when true, makes the next service connection or list refresh start
     * track 0, then it is cleared; onCreate sets it to false. retainingInstance is true between
     * onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private PlaylistLoadTask playlistLoader;
    private boolean pendingPlaylistSync;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshSpinning records a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later. needRefreshAction decides whether that menu item is
     * kept at all.
     */
    private MenuItem refreshMenuItem;

    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled. onCreate
     * uses it to force an immediate playlist reload with a max age of 0.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * These views are looked up lazily. onStop resets trackTitleView and seekBar to null, and
     * playTrackAt resets trackTitleView so the next refreshSeekBar writes the now-playing text
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Fields marked -1 are unset. pendingRequestCode uses 1, 2 and 3 for ringtone, notification
     * and alarm, and keeps that value with pendingTrackIndex while a permission prompt or the
     * settings screen is open.
     */
    int defaultTitleId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Both colours start as white with alpha 0xDF until applyThemeColors replaces them. The four
     * Enabled flags decide which context menu entries are added and honoured.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so Runnables posted from fetch callbacks run
     * there and can touch dialogs. displayRotation is read once in onCreate.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Bridges the bound AudioService to this screen. On connect it refreshes the seek bar and
     * decides whose playlist copy wins. On disconnect it only clears the bound flag and keeps the
     * service reference.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Runs before the playlists are reconciled. isCurrentPlaylistPlaying compares the
            // local list with the service's list, so the seek bar is enabled only if the two
            // already match.
            refreshSeekBar();
            // Reset the animation in case it is running.
            if ( audioService.getState()
                    ==
                    AudioService.PlaybackState.Paused ) {
                if ( visibilityToggle != null )
                    visibilityToggle.stop();
            }
            // There are three outcomes. If the service holds no tracks, it takes this screen's
            // list. If it holds a matching list, this screen adopts the service's copy so the
            // current index and state are the live ones. If it holds a different list, both are
            // left alone and the screen shows its own list while the other one plays.
            if ( playlist != null && audioService != null ) {
                // If the service already has this playlist, use its copy
                // so we get the current track info, etc.
                Playlist serviceList = audioService.getPlaylist();
                if ( serviceList == null || serviceList.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if ( playlist.matches(serviceList) ) {
                    // Same playlist, so use the service's copy.
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Set when a freshly loaded list should start on its own. Track 0 is played once,
                // then the flag is cleared so a later reconnect does not restart playback.
                if ( pendingPlaylistSync ) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }
            // The indicators read the modes from preferences, not from the service, so they show
            // what the user last picked.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service is told which cache file to load as soon as it connects, before any
            // download or progress call can reach it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Tell the service which cache file to load.
            cacheService.requestLoad(CACHE_FILE);
        }
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the elapsed time
     * blink. blinkVisible holds the state the next tick will apply. The timer is started on the
     * Preparing, Playing and Stopped broadcasts and stopped on Paused and in onDestroy.
     */
    private RepeatingTimer visibilityToggle = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            if ( currentTimeView != null ) {
                if ( blinkVisible )
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position once and, while the service reports playing, reposts itself on
     * the seek bar one second later. The loop ends by itself on the first tick after playback
     * stops. A position of -1 means unknown and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int seekPosition = audioService.getPosition();
                    if ( seekPosition != -1 ) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, any of artist, album and year are added in
     * parentheses, comma separated. For example, title Song with artist A and year 1999 gives
     * "Song (A, 1999)". A shareable uri is appended after a space. An untitled item falls back to
     * its uri, and the result is passed through the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if ( item != null ) {
            if ( item.title != null && item.title.length() > 0 ) {
                nowPlayingText = item.title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear ) {
                    nowPlayingText += " (";
                    if ( hasArtist ) {
                        nowPlayingText += artist;
                        if ( hasAlbum ) {
                            nowPlayingText += ", ";
                            nowPlayingText += album;
                        }
                        if ( hasYear ) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    } else if ( hasAlbum ) {
                        nowPlayingText += album;
                        if ( hasYear ) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    } else if ( hasYear ) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if ( item.isUrlShareable() ) {
                    if ( nowPlayingText.length() > 0 ) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if ( item.uri != null && item.uri.length() > 0 ) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Before writing a ringtone, storage permission is checked. If it is granted, the action runs
     * at once and the pending state is cleared. If not, the request goes through the system
     * prompt, optionally after a rationale dialog, and the answer arrives in
     * onRequestPermissionsResult with requestCode 1, 2 or 3, which then uses pendingTrackIndex.
     */
    private void setAudioWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode so the result handler can
                                // tell ringtone, notification and alarm apart. Declining or
                                // cancelling clears both pending fields so a later result cannot
                                // act on a stale index.
                                ActivityCompat.requestPermissions(Audio172525.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the three RingtoneManager types; any other code does
            // nothing.
            switch ( requestCode ) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE if it is older than maxAge
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.action.LOAD", null, this, Audio172525_PlaylistManager.class);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Prepares and opens the track info dialog. It first clears the task and pending track so a
     * cancel cannot touch a finished fetch. The dialog work is posted to the main-thread handler,
     * the progress dialog is removed, the title and stream summary are filled in (or just the
     * title when there is no stream data), artist, album and year are blanked, and the scroll
     * position is reset.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // StreamInfo.empty() is compared by identity. That sentinel, like null, means
                    // there are no stream details, so only the plain title is shown.
                    if ( streamInfo != null && streamInfo != StreamInfo.empty() ) {
                        final String newLine = System.getProperty("line.separator");
                        // When the stream reports a song, the dialog title becomes the item title,
                        // a blank line, then the song; for example "Radio X", an empty line, and
                        // "Some Song".
                        if ( streamInfo.getSongTitle().length() > 0 ) {
                            trackInfoTitle = item.title
                                    +
                                    newLine
                                    +
                                    newLine
                                    +
                                    streamInfo.getSongTitle()
                            ;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // (online when serverStatus is non-zero), current and unique listeners,
                        // peak listeners, the listener maximum, and bitrate.
                        trackInfoShoutcast =
                                (
                                        streamInfo.serverStatus != 0
                                            ? getString(R.string.metadata_status_online)
                                            : getString(R.string.metadata_status_offline)
                                )
                                +
                                newLine
                                +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                +
                                newLine
                                +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                +
                                newLine
                                +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                +
                                newLine
                                +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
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
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE uses the active colour and keeps the current drawable. SEQUENTIAL and any other
     * value reset the shuffle icon and dim it with inactiveColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( indicator != null ) {
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, reshuffling on SHUFFLE.
     * It then redraws the indicator, persists the mode name and shows the optional toast. The
     * local list is shuffled first, so the check below can see whether the service's list already
     * has the same order.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                // The service's list is reshuffled only when there is no local list, or when the
                // local list does not play the same tracks in the same order.
                if (playlist != null
                        ?
                        !servicePlaylist.hasSameOrder(playlist) : true
                ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // This preferences file is the one getShuffleMode and getRepeatMode read. commit writes
        // synchronously, so a mode read right after this call sees the new value.
        final SharedPreferences settings = Audio172525.this.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", MODE_PRIVATE);
        if ( settings != null ) {
            final SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon in the active
     * colour. ALL_TRACKS shows the plain icon in the active colour, because the later SRC_IN
     * filter replaces the theme-colour filter set just before it.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( indicator != null ) {
            switch ( repeatMode ) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first so the track playing now follows the new mode. Then the local list
     * is updated, the indicator redrawn, the mode name persisted under REPEAT_MODE, and an
     * optional toast shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String messageForToast) {
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = Audio172525.this.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", MODE_PRIVATE);
        if ( settings != null ) {
            final SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( messageForToast != null && messageForToast.length() > 0 ) {
            showToast(messageForToast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a tap outside goes to the cancel listener instead, which is why callers clear their pending
     * state in both places.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when the service is playing and holds this screen's list, and shows play
     * otherwise. So when another screen's list is playing, this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayVisible;
        isPlayVisible = isPlaying && isCurrentPlaylistPlaying();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( isPlayVisible ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( isPlayVisible ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null uri that differs from the last stream whose metadata fetch
     * failed. For example, after a failure on uri u, asking again for u gives false, so
     * onPrepareDialog shows the info without another network fetch. A null uri gives false.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(lastFetchedHtml);
    }

    /**
     * Used on API 23 and later when the app may not yet change system settings. The user is sent
     * to that system screen for this package. When they come back, onActivityResult re-checks the
     * permission and continues with the stored request code and track index.
     */
    private void promptWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri must be the app's own, or the settings screen
                        // would open for a different app.
                        intent.setData(Uri.parse("package:com.ixvalia.art.com.Siri.Siri.Voice"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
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

    // Keeps the service's playlist in step with the newly loaded one.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands a newly loaded list to the service while keeping its place. If the service already
        // holds this screen's current list object, the new list goes over directly. Otherwise it
        // goes over only when it matches the service's list, and the current index is recovered
        // first. A non-matching list returns early and leaves the service untouched.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.resetComparison();
                if ( !servicePlaylist.isSameInstance(playlist) ) {
                    if ( !servicePlaylist.matches(newPlaylist) ) {
                        return;
                    }
                    // The service's stored index is trusted only when its item is the one the
                    // service is playing. Otherwise the playing item is found in the new list,
                    // first by item then by uri. For example, a track at index 3 in the old list
                    // that now sits at index 5 becomes index 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if ( currentTrackIndex == -1
                            ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem()
                            )
                        ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if ( currentTrackIndex == -1 ) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end is not applied, so the new list keeps
                    // whatever current index it had.
                    if ( newPlaylist.isValidIndex(currentTrackIndex) ) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's playback state onto the new list so rows can show playing
                // or paused as soon as it is drawn.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A single Toast is reused, so quick successive messages replace each other on screen instead
     * of queueing. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(Audio172525.this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means no toolbar swatch yet, so the active colour comes from the toolbar
     * theme's icon colour. The inactive colour is derived from the active one when the theme
     * attribute resolves. Transport controls, title and times get the active colour; shuffle and
     * repeat start dimmed until their update methods recolour them.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        if ( toolbarSwatchColor == -1 ) {
            final int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( attr != 0 ) {
                activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            activeColor = toolbarSwatchColor;
        }

        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( attr != 0 ) {
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }

        ImageView indicator;
        indicator = (ImageView) findViewById(R.id.play);
        if ( indicator != null ) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.pause);
        if ( indicator != null ) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if ( titleText != null ) {
            titleText.setTextColor(activeColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if ( currentTimeText != null ) {
            currentTimeText.setTextColor(activeColor);
        }
        indicator = (ImageView) findViewById(R.id.prev);
        if ( indicator != null ) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.next);
        if ( indicator != null ) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( indicator != null ) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( indicator != null ) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if ( totalTimeText != null ) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and, for the ringtone type only, a telephony radio. Each failure gets its own long
     * toast. On success SetRingtoneService is started with the item, the playlist folder and the
     * type, and replies by broadcast.
     */
    private void setRingtoneFromItem(int selectedItemIndex, int ringtoneType) {
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if ( playlist != null ) {
                AudioItem item;
                if ( playlist.isValidIndex(selectedItemIndex) ) {
                    item = playlist.getItem(selectedItemIndex);
                } else {
                    item = null;
                }
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(Audio172525.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if ( !isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText(Audio172525.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio172525.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio172525.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio172525.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and skips the update if the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes a track current and plays it. The index is set on the local list, the item is read
     * from the adapter, the whole list is handed to the service, and a play intent carries
     * TRACK_INDEX. Nothing is played while the service is unbound, because audioService is still
     * null.
     */
    private void playTrackAt(final int trackIndex) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ( item != null ) {
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio172525.this, audioService.getClass());
                serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Clearing the cached title view makes the next refreshSeekBar treat the title as
                // not yet set and write the service's now-playing text.
                trackTitleView = null;

                // The same intent that starts playback is reused for binding when no connection
                // exists. bindRequested stops onStart from binding a second time before the
                // connection callback arrives.
                if ( !audioServiceBound ) {
                    bindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if ( currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Callers pass only the ringtone,
     * notification and alarm types; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final String result;
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to PLAYLIST_FILE afterwards. A list built by the expander, carrying the current modes and
     * owner class, is published through setCurrentPlaylist so the service can pick it up. The
     * refresh spinner runs until the EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.action.EXPAND", null, Audio172525.this.getApplicationContext(), Audio172525_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio172525_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID", R.array.Audio172525_track_files);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio172525_track_titles);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio172525_track_descriptions);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio172525_track_types);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Keeps the text in statusText too, so it can be saved across recreation and compared with
     * no_track by the broadcast handlers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The adapter is created the first time and only given the new list after that, which keeps
     * row click and context-menu wiring to this activity. The list then scrolls to the saved first
     * row. A pending sync starts track 0 when the service is stopped, or when it is paused on a
     * different list.
     */
    private void refreshPlaylistView() {
        if ( recyclerView != null ) {
            if ( recyclerView.getAdapter() == null ) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio172525
                ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved list index.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                // listIndex is written by savePlaylistPosition into this activity's own
                // preferences, not the shared mode file; a missing value scrolls to the top.
                int firstCompleteVisiblePosition = prefs.getInt("listIndex", 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(firstCompleteVisiblePosition);
                }
            }

            if ( pendingPlaylistSync
                && playlist != null
                && audioService != null
                ) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.matches(servicePlaylist);
                if ( audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist)
                    ) {
                    // Start playing if nothing is playing, or if another
                    // playlist is paused.
                    playTrackAt(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Reads the repeat mode saved by setRepeatMode, defaulting to OFF when nothing was saved. The
     * stored value is an enum name, so valueOf rebuilds the same constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = Audio172525.this.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", MODE_PRIVATE);
        if ( settings != null ) {
            repeatMode = Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the shuffle mode saved by setPlaylistMode, defaulting to SEQUENTIAL when nothing was
     * saved. The name written there is read back here through valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = Audio172525.this.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", MODE_PRIVATE);
        if ( settings != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row so refreshPlaylistView can scroll back to it. NO_POSITION,
     * for example with an empty list, is stored as 0. When a list exists, its player state name
     * and current index are saved too. Called from onPause and before a manual refresh.
     */
    private void savePlaylistPosition() {
        if ( layoutManager != null ) {
            int firstCompleteVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstCompleteVisiblePosition == RecyclerView.NO_POSITION ) {
                firstCompleteVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", firstCompleteVisiblePosition);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list matching this screen's. It does not check whether audio
     * is actually playing; callers ask the service for that separately.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned
     * without asking the system.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite(Audio172525.this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, as on devices without
     * a phone radio, gives false and hides or refuses the ringtone option.
     */
    private boolean isTelephonyAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, its action view becomes an indeterminate progress bar and no
     * deferred request is left. Without it, only refreshSpinning is set, and onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Removes the progress action view, which brings the normal refresh icon back, and drops any
     * deferred request.
     */
    private void stopRefreshSpinner() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Looks up the seek bar afresh and enables it only while the service holds this screen's list.
     * Once the service is prepared, it sets the maximum to the duration, shows position and total
     * time (-1 is shown as 0:00), and starts progressUpdater if playing. User drags seek only
     * while this list is current, but the time label follows the thumb in either case.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            // If the service exists, and is using the same playlist, then
            // update the seekbar.
            if ( audioService != null && isCurrentPlaylistPlaying() ) {
                seekBar.setEnabled(true);
                if ( audioService.isPrepared() ) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the track title only if the title view hasn't been looked up yet.
                    if ( trackTitleView == null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if ( seekPosition != -1 ) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if ( totalTime != -1 ) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ( fromUser && audioService != null ) {
                            if ( isCurrentPlaylistPlaying() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list is handed over through the manager's static holder before the SAVE request, because
     * the intent carries only the file name. The PLAYLIST_SAVED reply triggers no action.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.action.SAVE", null, Audio172525.this, Audio172525_PlaylistManager.class);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio172525_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored so a row tapped during a
     * layout change does not start playback.
     */
    @Override
    public final void onTrackClick(final int trackIndex) {
        if ( trackIndex >= 0 ) {
            playTrackAt(trackIndex);
        }
    }

    /**
     * Builds a row's context menu with the track index as every item's id. Track info is offered
     * only when the item exists; the ringtone entry also needs a phone radio. An invalid index
     * gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        final AudioItem item;
        if ( playlist != null && playlist.isValidIndex(trackIndex) ) {
            item = playlist.getItem(trackIndex);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( ringtoneEnabled && isTelephonyAvailable() ) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareEnabled ) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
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
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, the permission is checked again. If it is granted and a
     * request is still pending, the storage permission step resumes with the stored code and
     * index. If it is refused, the pending pair is cleared. super is called for every request
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch ( requestCode ) {
            case MANAGE_WRITE_SETTINGS_REQUEST:
                if ( canWriteSettings() ) {
                    if ( pendingRequestCode != -1
                        && pendingTrackIndex != -1
                        ) {
                        setAudioWithStoragePermission(pendingRequestCode , pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons. Play sends the local current index (0 with no list) to the
     * service. Prev and next go to the service when it holds this list; otherwise they only move
     * the local current index and redraw, so the highlighted row changes without starting audio.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if ( view != null ) {
            final int id = view.getId();
            if ( id == R.id.play ) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio172525.this, audioService.getClass());
                    serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio172525.this, audioService.getClass()));
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, Audio172525.this, audioService.getClass()));
                }
            } else if ( id == R.id.prev ) {
                // Moving in the local list is the fallback when the service plays another list or
                // has none.
                if ( isCurrentPlaylistPlaying() ) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio172525.this, audioService.getClass()));
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio172525.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( id == R.id.next ) {
                if ( isCurrentPlaylistPlaying() ) {
                    startService(new Intent(audioService.getNextAction(), null, Audio172525.this, audioService.getClass()));
                } else {
                    if ( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio172525.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( id == R.id.indicator_shuffle ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if ( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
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
     * Handles the row context menu. A group id chooses the action and the item id is the track
     * index, so -1 skips everything. Any group not handled here leaves result false, and super
     * gets the item.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;
        final int selectedItemIndex = item.getItemId();

        if ( selectedItemIndex != -1 ) {
            switch ( item.getGroupId() ) {
                // Request codes 1, 2 and 3 match RingtoneManager's ringtone, notification and
                // alarm cases in setAudioWithStoragePermission. On API 23 and later,
                // write-settings access is secured first, then storage.
                case MENU_GROUP_RINGTONE:
                    if ( ringtoneEnabled ) {
                        if ( canWriteSettings() ) {
                            setAudioWithStoragePermission(1, selectedItemIndex);
                        } else {
                            promptWriteSettings(1, selectedItemIndex);
                        }
                    }
                    result = true;
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if ( notificationEnabled ) {
                        if ( canWriteSettings() ) {
                            setAudioWithStoragePermission(2, selectedItemIndex);
                        } else {
                            promptWriteSettings(2, selectedItemIndex);
                        }
                    }
                    result = true;
                    break;
                case MENU_GROUP_ALARM:
                    if ( alarmEnabled ) {
                        if ( canWriteSettings() ) {
                            setAudioWithStoragePermission(3, selectedItemIndex);
                        } else {
                            promptWriteSettings(3, selectedItemIndex);
                        }
                    }
                    result = true;
                    break;
                // Shares the selected row, not the current track, as plain text through
                // ACTION_SEND. A missing list or item shows a toast instead.
                case MENU_GROUP_SHARE: {
                    final Intent intent;
                    if ( shareEnabled ) {
                        if ( playlist != null ) {
                            final AudioItem shareItem = playlist.getItem(selectedItemIndex);
                            if ( shareItem != null ) {
                                String nowPlayingText = buildNowPlayingText(shareItem);
                                if ( nowPlayingText.length() == 0 ) {
                                    nowPlayingText = getString(R.string.listening_to, ArtHelper.getAppName(this, defaultTitleId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                intent = null;
                                Toast.makeText(Audio172525.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(Audio172525.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                }
                // Only stores the track and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case TRACK_INFO_MENU_GROUP:
                    if ( playlist != null ) {
                        final AudioItem shareItem = playlist.getItem(selectedItemIndex);
                        if ( shareItem != null ) {
                            shareItem.type.isLiveStream();
                            pendingTrack = shareItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    result = true;
                    break;
                // A bound cache service gets the download call directly. Otherwise
                // AudioCacheService is started with the uri and an AUTOPLAY extra. The requested
                // group passes true where the queued group passes false. Live streams and
                // non-downloadable items are skipped.
                case CACHE_REQUESTED_MENU_GROUP:
                    if ( playlist != null ) {
                        AudioItem trackItem = playlist.getItem(selectedItemIndex);
                        if ( trackItem != null ) {
                            if ( trackItem.isDownloadable() && !trackItem.type.isLiveStream() ) {
                                if ( cacheService != null ) {
                                    cacheService.startDownload(trackItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD", null, Audio172525.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case CACHE_QUEUED_MENU_GROUP:
                    if ( playlist != null ) {
                        AudioItem trackItem = playlist.getItem(selectedItemIndex);
                        if ( trackItem != null ) {
                            if ( trackItem.isDownloadable() && !trackItem.type.isLiveStream() ) {
                                if ( cacheService != null ) {
                                    cacheService.startDownload(trackItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD", null, Audio172525.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling needs the bound cache service; with no binding the selection is
                // consumed and nothing happens.
                case CACHE_CANCELLED_MENU_GROUP:
                    if ( playlist != null ) {
                        if ( cacheService != null ) {
                            AudioItem trackItem = playlist.getItem(selectedItemIndex);
                            if ( trackItem != null ) {
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                case 14:
                    // Play the selected track.
                    playTrackAt(selectedItemIndex);
                    result = true;
                    break;
                case 15:
                    // Play the selected track.
                    playTrackAt(selectedItemIndex);
                    result = true;
                    break;
                // Pause and stop act only when the selected row is the current track of the list
                // the service is playing. Autoplay is turned off and retries reset first so the
                // service does not restart the track by itself.
                case 16:
                    // Pause, if this is the current track.
                    if ( audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedItemIndex)
                        ) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio172525.this, audioService.getClass()));
                    }
                    result = true;
                    break;
                case 17:
                    // Stop, if this is the current track.
                    if ( audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedItemIndex)
                        ) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio172525.this, audioService.getClass()));
                    }
                    result = true;
                    break;
                // For the current track of the playing list, the player seeks to 0 and the saved
                // cache progress for that uri is reset. For any other track, only the cache
                // progress is reset, which needs the bound cache service. Rows are redrawn only
                // when something changed.
                case 18:
                    // Rewind the track to the start.
                    if ( audioService != null && playlist != null ) {
                        boolean positionChanged;
                        if ( playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedItemIndex)
                            ) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if ( cacheService != null ) {
                                cacheService.setProgress(playlist.getUri(selectedItemIndex), 0);
                            }
                            positionChanged = true;
                        } else if ( cacheService != null ) {
                            cacheService.setProgress(playlist.getUri(selectedItemIndex), 0);
                            positionChanged = true;
                        } else {
                            positionChanged = false;
                        }
                        if ( positionChanged ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // A bound cache service deletes the file itself; otherwise a DELETE intent with
                // the uri goes to AudioCacheService.
                case 19:
                    // Delete the downloaded file.
                    if ( playlist != null ) {
                        AudioItem trackItem = playlist.getItem(selectedItemIndex);
                        if ( trackItem != null ) {
                            if ( cacheService != null ) {
                                cacheService.deleteFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE", null, Audio172525.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }

        if ( !result ) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the screen in a fixed order: inflate the music controls, wire the buttons, set up the
     * list, restore saved state, then pick the playlist source. If the manager is not busy, an
     * expandable playlist is loaded from file and a plain one is built from resources at once. If
     * it is busy, the result arrives later through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio172525_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if ( musicControlsStub != null ) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout rather than getting a
            // new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if ( musicControlsView == null ) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter changes do not trigger a
        // full relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( defaultTitleId == -1 ) {
            defaultTitleId = ArtHelper.getDefaultTitleId(this);
        }
        // Restored keys must match those written in onSaveInstanceState. A restored pending track
        // or open info dialog also forces the playlist reload below to skip the age check.
        boolean isRestoreInstanceState = savedInstanceState != null;
        boolean hasPendingTrack = false;
        if (isRestoreInstanceState) {
            // Restore dialog visibility and track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasPendingTrack = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any sync request left over from before is dropped; only a later explicit request will
        // start track 0.
        pendingPlaylistSync = false;
        if ( !Audio172525_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio172525_track_types, R.array.Audio172525_track_files);
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // 1000*60*60*24 is 86,400,000 ms, one day. The age is 0 while track info is
                // restoring, so the list is reloaded and the track can be found.
                long maxAgeMillisecs = showingTrackInfo || hasPendingTrack ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylistIfStale(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio172525_track_files,
                        R.array.Audio172525_track_titles,
                        R.array.Audio172525_track_descriptions,
                        R.array.Audio172525_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // The non-expandable list is built synchronously, so the view can be filled
                // straight away without waiting for a broadcast.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if ( !isRestoreInstanceState ) {
                // On a fresh start while the manager is busy, both flags are recomputed. On
                // recreation they keep their restored values. The spinner resumes only if the
                // manager is expanding.
                needRefreshAction =
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio172525_track_types, R.array.Audio172525_track_files);
            }
            if ( Audio172525_PlaylistManager.isExpanding(this) ) {
                startRefreshSpinner();
            }
        }

        // The volume keys now adjust music volume while this screen is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet; onToolbarSwatchReady calls this again with real colours.
        applyThemeColors(-1);
    }

    /**
     * Creates managed dialogs; the Activity caches each one until removeDialog. Cancelling the
     * progress dialog stops the running fetch and clears pendingTrack so nothing pops up later.
     * The info dialog's OK and cancel both clear showingTrackInfo so it is not restored after
     * rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog result;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Share is pinned to the action bar unless shareActionVisible is off. Refresh is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed is started
     * here. The three-argument super comes from AndromoActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if ( shareActionVisible ) {
            final MenuItem item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( refreshSpinning ) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The task is cancelled so a late callback does not open a dialog on a dead activity, and the
     * blink timer is stopped. Unbinding already happened in onStop; only the reference is dropped
     * here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        if ( visibilityToggle != null ) {
            visibilityToggle.stop();
        }

        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text when it is prepared, skipping the no_track
     * placeholder and appending a shareable uri. Without a prepared service it uses the local
     * current item; with nothing at all it names the app. Refresh saves the scroll row before
     * expanding. The shuffle items leave result false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch ( id ) {
            case R.id.share:
                String nowPlayingText = "";
                if ( audioService != null
                    && audioService.isPrepared()
                    ) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null
                        && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))
                        ) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null
                        && currentItem.isUrlShareable()
                        ) {
                        if ( nowPlayingText.length() > 0 ) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if ( playlist != null
                            && playlist.getCurrentIndex() != -1
                            ) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if ( nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.listening_to, ArtHelper.getAppName(this, defaultTitleId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, Audio172525.this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio172525.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first visible row is saved here so it survives both recreation and a refresh that
        // replaces the list.
        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, the title is set (or a no-title placeholder),
     * and each section's heading, divider and text are shown only when its text is non-empty. The
     * description's scroll offset is restored. For the progress dialog, the fetch for pendingTrack
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading;
                View line;
                TextView text;
                // The same show-or-hide pattern repeats for artist, album, year, stream status and
                // description, so a section with empty text takes no space.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out;
                            // scrolling earlier would be clamped to the old, shorter height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Start the task to download the track info.
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams: fetch the stream metadata unless it was the last one fetched.
                if ( item.type.isLiveStream() ) {
                    // A stream whose last fetch failed is not fetched again; its dialog opens at
                    // once with just the title and description.
                    if ( isDifferentFromLast(item.uri) ) {
                        pendingTrack = item;
                        // A null result records the uri as failed. process turns null into the
                        // empty sentinel so showTrackInfo shows no stream section, then clears
                        // pendingTrack.
                        MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
                            @Override
                            public final void onMetadataFetched(MetadataFetchTask task, StreamInfo streamInfo) {
                                // A stream whose status could not be read is remembered, so it is not asked again.
                                if ( streamInfo == null ) {
                                    lastFetchedHtml = item.uri;
                                }
                                process(item, streamInfo);
                            }

                            public final void process(AudioItem item, StreamInfo streamInfo) {
                                if ( streamInfo == null ) {
                                    streamInfo = StreamInfo.empty();
                                }
                                showTrackInfo(item, streamInfo);
                                pendingTrack = null;
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    // The tags read from the file are not passed on. process sends null stream
                    // info, so the dialog shows only the title and the description.
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public final void onTrackInfoRead(TrackInfoTask task, AudioItem tags) {
                            process(item, null);
                        }

                        public final void process(AudioItem item, StreamInfo streamInfo) {
                            if ( streamInfo == null ) {
                                streamInfo = StreamInfo.empty();
                            }
                            showTrackInfo(item, streamInfo);
                            pendingTrack = null;
                        }
                    };
                    // Assets are opened by path relative to the playlist folder; for example
                    // folder audio with uri a.mp3 opens audio/a.mp3. If openFd throws, for a
                    // missing or compressed asset, the task is dropped and the dialog opens with
                    // no stream info.
                    if (item.isAsset()) {
                        AssetFetchTask assetFetchTask = new AssetFetchTask(callback);
                        trackInfoTask = assetFetchTask;
                        try {
                            AssetFileDescriptor fd;
                            String fileName = item.uri;
                            String assetPath;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + fileName;
                            } else {
                                assetPath = fileName;
                            }
                            fd = getAssets().openFd(assetPath);
                            assetFetchTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Everything that is neither a stream nor an asset is handed to the file
                        // task by uri.
                        FileFetchTask fileFetchTask = new FileFetchTask(callback);
                        trackInfoTask = fileFetchTask;
                        fileFetchTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending track, for example after the state was lost, the progress dialog
                // is removed and a toast explains that the item could not be read.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            showToast(getString(R.string.error_could_not_get_selected_item));
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the saved modes before the menu is
     * shown. Unknown repeat values tick OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null ) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if ( submenu != null ) {
                MenuItem submenuItem = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if ( submenuItem != null ) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null ) {
            SubMenu submenu = repeatItem.getSubMenu();
            if ( submenu != null ) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(id);
                if ( submenuItem != null ) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 act on pendingTrackIndex only when the first result is granted; other codes go
     * to super. The pending pair is cleared on every path, so a denied request leaves no state
     * behind.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again; a
        // SAVED status reloads the file if it is more than a day old.
        if ( playlistExpandable ) {
            AdLoader.refresh();
            PlaylistStatus status = Audio172525_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog and fetch state under the keys onCreate reads back. The scroll
     * offset is read live from the dialog's scroll view because only onSaveInstanceState sees its
     * final position.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        AudioItem item = pendingTrack;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if ( scroller != null ) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The audio service is bound with a START intent unless a bind is already in progress. The
     * service, ringtone and playlist receivers are registered once each; every one is unregistered
     * and nulled in onStop, so they are active only between onStart and onStop. The seek bar is
     * refreshed for an already-bound service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ( !audioServiceBound && !bindRequested ) {
            bindRequested = true;
            final Intent startIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.audio.action.START", null, Audio172525.this, AudioService.class);
            startIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshSeekBar();
    }

    /**
     * An expandable playlist is saved unless a save is already running. Then the cache task is
     * cancelled, the service is unbound, the receivers are unregistered, the cached views are
     * dropped, and the spinner is stopped so a restart begins from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( playlistExpandable
            && !Audio172525_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if ( audioServiceBound || bindRequested ) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if ( audioServiceReceiver != null ) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconTextSwatch) {
        // -1 means no toolbar colour, so the controls' background is left as it is, while icon
        // colours are still updated from the icon swatch.
        if ( toolbarColor != -1 ) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if ( musicControls != null ) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(iconTextSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both replace the field with the
     * manager's list, restore the saved modes, sync the service and redraw. Only LOADED saves
     * again and refreshes the seek bar, and only EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding. An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                Playlist loadedPlaylist;
                // Computed before the field is replaced, because the match has to be made against
                // the old list. A service with no list counts as current.
                boolean isCurrentPlaylist =
                        audioService != null
                            &&
                        (
                            audioService.getPlaylist() == null
                                ||
                            audioService.getPlaylist().matches(playlist)
                        )
                ;
                // The modes are read from preferences first, so modes stored in the loaded file do
                // not override the user's last choice.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                loadedPlaylist = Audio172525_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if ( isCurrentPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshSeekBar();
                    if ( audioService != null
                        && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused
                        ) {
                        if ( visibilityToggle != null ) {
                            visibilityToggle.stop();
                        }
                    }
                }
            } else if ( "com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
            } else if ( "com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                Playlist loadedPlaylist;
                boolean isCurrentPlaylist =
                        audioService != null
                                &&
                        (
                                audioService.getPlaylist() == null
                                        ||
                                audioService.getPlaylist().matches(playlist)
                        )
                        ;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                loadedPlaylist = Audio172525_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ( isCurrentPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ( "com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if ( "com.ixvalia.art.com.Siri.Siri.Voice.Audio172525.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String playlistStatusName = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS");
                if ( playlistStatusName != null ) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch ( playlistStatus ) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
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

    /**
     * Handles playback broadcasts only while the service holds this screen's list, so events from
     * another list's playback leave this screen alone. State changes update title, buttons, blink
     * timer and seek bar, and then redraw every row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( isCurrentPlaylistPlaying() ) {
                if ( "com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED".equals(action) ) {
                    String stateName = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATE");
                    intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch ( playbackState ) {
                        case Preparing:
                            if ( audioService != null ) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ( visibilityToggle != null && currentTimeView != null ) {
                                visibilityToggle.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( seekBar != null ) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On stop the position resets to 0:00 and the title is cleared, unless it
                        // is already the no_track placeholder.
                        case Stopped:
                            if ( seekBar == null ) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if ( seekBar != null ) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ( visibilityToggle != null && currentTimeView != null ) {
                                visibilityToggle.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( statusText != null
                                && !statusText.equals(getString(R.string.no_track))
                                ) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            if ( visibilityToggle != null && currentTimeView != null ) {
                                visibilityToggle.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Reset the animation.
                            if ( visibilityToggle != null ) {
                                visibilityToggle.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ( "com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED".equals(action) ) {
                    if ( seekBar != null ) {
                        int seekPosition = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ( "com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                    // An empty text becomes the no_track placeholder. While stopped, a new
                    // non-empty text is blanked if a real title is already shown; for example a
                    // stopped screen showing Song A ends up with an empty title.
                    String nowPlayingText = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.NOW_PLAYING_TEXT");
                    if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ( audioService != null
                                &&
                                audioService.getState() == AudioService.PlaybackState.Stopped
                            ) {
                            if ( statusText != null
                                && !statusText.equals(getString(R.string.no_track))
                            ) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ( "com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED".equals(action) ) {
                } else if ( "com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR".equals(action) ) {
                    // Errors replace the track title; an error with no message leaves the title
                    // unchanged.
                    String message = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
                    if ( message != null ) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with each playlist track in the background. A
     * downloaded flag is cleared when storage is unavailable or the file is gone. Queued items are
     * started when auto-download is on. Stale PLAYING or STREAMING marks become STOPPED, and the
     * current track is marked STREAMING, PLAYING or PAUSED. isCancelled is checked on every track,
     * so cancel(true) in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio172525 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            String url;
            boolean changeFound = false;
            if ( activity.playlist != null && activity.cacheService != null ) {
                final boolean keepCached = CachePolicy.isStorageAvailable();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    AudioItem currentItem;
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    if ( isPlaylistPlaying ) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // The empty item matches no real track, so when another list is playing,
                        // every track here counts as not current.
                        currentItem = AudioItem.empty();
                    }
                    int numberOfTracks = activity.playlist.size();
                    boolean isPlayingCurrentTrack;
                    AudioItem item;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    for ( int i = 0; i < numberOfTracks; ++i ) {
                        if ( isCancelled() ) break;
                        item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            url = item.uri;
                            isPlayingCurrentTrack = item.isSameAs(currentItem);
                            if ( activity.cacheService.contains(url) ) {
                                cacheItem = activity.cacheService.getItem(url);
                                if ( cacheItem.downloaded ) {
                                    // Any one reason is enough to mark the entry as not
                                    // downloaded: caching off, a missing or blank url, or no file
                                    // at the cache path.
                                    if ( !keepCached
                                        ||
                                        activity.cacheService == null
                                        ||
                                        url == null
                                        ||
                                        url.length() <= 0
                                        ||
                                        !new File(activity.cacheService.getPath(url)).exists()
                                    ) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changeFound = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // Only queued entries are started, and only if the item is
                                // downloadable and not a live stream. PLAYING or STREAMING entries
                                // are stopped unless this list is playing and the entry is its
                                // current track.
                                if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ( ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
                                        && ( !isPlaylistPlaying || !isPlayingCurrentTrack ) ) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changeFound = true;
                                }
                            }
                            if (
                                isPlaylistPlaying
                                &&
                                isPlayingCurrentTrack
                            ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changeFound = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changeFound = true;
                                    }
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changeFound = true;
                                }
                            }
                        }
                    }
                } else {
                    AudioItem item;
                    CacheItem cacheItem;
                    int numberOfTracks = activity.playlist.size();
                    for ( int i = 0; i < numberOfTracks; ++i ) {
                        if ( isCancelled() ) break;
                        item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            url = item.uri;
                            if ( activity.cacheService.contains(url) ) {
                                cacheItem = activity.cacheService.getItem(url);
                                if ( cacheItem.downloaded ) {
                                    if ( !keepCached
                                        ||
                                        activity.cacheService == null
                                        ||
                                        url == null
                                        ||
                                        url.length() <= 0
                                        ||
                                        !new File(activity.cacheService.getPath(url)).exists()
                                        ) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changeFound = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // The result is boxed because the raw AsyncTask passes Object to onPostExecute, which
            // unboxes it again.
            return new Boolean(changeFound);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the background pass changed a cache record and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changeFound = (Boolean) result;
            if ( !isCancelled() && changeFound ) {
                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
