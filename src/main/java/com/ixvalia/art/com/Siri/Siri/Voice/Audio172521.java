/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls. Playback runs in a bound AudioService that this activity drives by sending
 * Intents, and AudioServiceReceiver turns the service's broadcasts back into seek bar, time and
 * title updates. The list is built straight from string-array resources, or, when it is
 * expandable, comes from Audio172521_PlaylistManager: onCreate asks for a load,
 * PLAYLIST_NOT_LOADED triggers an expand, and PlaylistManagerReceiver adopts the result through
 * the manager's static current-playlist slot and syncs it to the player. A per-track context menu
 * can set a track as a ringtone, notification or alarm sound through a write-settings then storage
 * permission chain, share it, manage its cache entry, or fetch its tags or stream status into
 * managed dialogs. Shuffle and repeat modes persist in SharedPreferences, and the service binding
 * and every receiver exist only from onStart to onStop.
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

public class Audio172521 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
                                    PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Playlist file name sent with every LOAD, SAVE and EXPAND request to the playlist manager, so
     * all three act on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio172521_playlist.json";
    /**
     * Preferences file that holds the shuffle and repeat modes as enum constant names;
     * getShuffleMode and getRepeatMode read them back with valueOf, so only valid constant names
     * may be written here.
     */
    private static final String SHARED_PREFS_NAME = "com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so a recreated
	 * activity can rebuild the track info dialog, the title line and the refresh state.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Carries startProgressWhenReady across recreation, so a refresh animation requested before
     * the options menu existed still starts once the menu is built.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Flags gating the set-as-sound and share actions: onCreateTrackContextMenu adds an entry only
     * while its flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When set, onCreateOptionsMenu pins the share item to the toolbar with its icon; when cleared
     * the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Sentinel -1 compared against positions, durations and indexes returned by the service and
     * playlist to mean "no value"; for example a current index of -1 makes syncPlayerPlaylist
     * search for the playing item instead.
     */
    private static final int NO_MESSAGE = -1;

    /**
     * Ids of the two managed dialogs: showing DIALOG_GETTING_TRACK_INFO starts a metadata fetch in
     * onPrepareDialog, and the fetch result then opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the runtime storage permission; each one also decides the sound type once
     * the result reaches onRequestPermissionsResult, so they must stay distinct.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM_SOUND_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; its answer arrives in onActivityResult,
     * not in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private int toolbarColor;
    /**
     * Starting icon tints; applyThemeColors replaces both in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

	/**
	 * Resource id handed to ArtHelper; -1 means not resolved yet, and onCreate fills in the
	 * default title id.
	 */
	int artResId = -1;

    /**
     * Permission request code and track position carried across the permission dialogs and the
     * settings screen; -1 in either field means nothing is pending, and every exit from the flow
     * resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    private int displayRotation = -1;

    /**
     * The list shown in the RecyclerView; after onServiceConnected adopts a matching player list
     * it is the very object the player holds, so changes made to it reach the player too.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingLoadTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until playerConnection connects and set back to null in onDestroy; every use in this
     * class is behind a null check or isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true only between connect and disconnect, while serviceBindRequested records
     * that bindService was called; together they keep onStart and playTrackAt from binding twice
     * before the connection arrives, and let onStop unbind a bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, between onStart
     * and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled in onStop; the task's loops check isCancelled, so a cancel stops the walk between
     * two tracks.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Views looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
     * fetched again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created on the main thread together with the activity, so runnables posted from the fetch
     * callbacks run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Last text put in the title line; saved across recreation and compared with the no_track
     * string when the player stops or its text changes.
     */
    private String statusText;

    /**
     * Track whose info is being fetched; non-null while the progress dialog is up and saved in the
     * bundle, so a recreated activity restarts the fetch when the managed dialog is shown again.
     */
    AudioItem trackInfoItem;
    /**
     * Texts shown by the track info dialog; onPrepareDialog hides every section except the title
     * whose text is null or empty.
     */
    String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch returned null; isDifferentBadHtml compares
	 * against it so that stream is not fetched again. It is written from the fetch callback and
	 * read when the progress dialog is prepared.
	 */
	volatile String lastBadHtml;

    /**
     * Set when a refresh animation is asked for before refreshMenuItem exists; onCreateOptionsMenu
     * starts the animation then.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True when the resources say the list can be expanded; it decides whether the list goes
     * through the playlist manager, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean playlistRefreshPending;
    private boolean retainingConfig;
	/**
	 * A single Toast reused by showToast so a new message replaces the visible one instead of
	 * queuing behind it.
	 */
	private Toast toast;

    private boolean blinkVisible = false;

    /**
     * Blinks the elapsed time while playback is paused: each tick flips the current-time view
     * between visible and invisible. The timer starts on Paused and stops on Playing, Stopped and
     * Preparing, where the view is also forced visible so it never stays hidden.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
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
     * Connection to the cache service: on connect it keeps the service reference and asks it to
     * load the cache data file. The context menu cache actions call this service directly when it
     * is set and fall back to sending Intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio172521_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };


    /**
     * Builds the share text for one track: the title, then whichever of artist, album and year are
     * present inside parentheses joined by ", ", then the URI when the item allows sharing it. For
     * title "Song", artist "Band", no album and year "1999" the text is "Song (Band, 1999)".
     * Without a title only the URI is used, a null item gives an empty string, and the result is
     * always wrapped in the listening_to format string.
     */
    private String getTrackDisplayText(final AudioItem audioItem) {
        String itemDisplayText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // parens stays empty when no tag is present, so a bare title never gets an empty
                // "()".
                String parens = "";
                if (hasArtist || hasAlbum || hasYear) {
                    parens = " (";

                    // Only the first present tag goes in without a leading comma; for album "LP"
                    // and year "2001" with no artist the suffix is " (LP, 2001)".
                    if (hasArtist) {
                        parens += artist;

                        if (hasAlbum) {
                            parens += ", " + album;
                        }
                        if (hasYear) {
                            parens += ", " + year;
                        }
                    } else if (hasAlbum) {
                        parens += album;

                        if (hasYear) {
                            parens += ", " + year;
                        }
                    } else if (hasYear) {
                        parens += year;
                    }

                    parens += ")";
                }

                itemDisplayText = title + parens;

                // A shareable item's URI follows the text after a single space, e.g. "Song (Band)
                // " followed by the URI.
                if (audioItem.isUrlShareable()) {
                    if (itemDisplayText.length() > 0) {
                        itemDisplayText += " ";
                    }

                    itemDisplayText += audioItem.uri;
                }
            } else {
                // An item without a title falls back to its URI, and an item with neither leaves
                // the text empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemDisplayText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemDisplayText);
    }

    /**
     * Runs the storage half of the set-as-sound flow. It records the request and position first,
     * because the rationale dialog and the permission callback only see the fields. With the
     * permission already granted it calls setTrackAsSound at once and clears the pending state;
     * otherwise it shows a rationale dialog when the platform asks for one, or requests the
     * permission directly, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int requestType, final int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingItemIndex = itemIndex;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(Audio172521.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio172521.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // One listener serves both buttons: OK requests the permission
                                // with the saved request code, and any other button drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio172521.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // Dismissing the dialog by back or an outside touch also drops the
                                // pending request, so a later permission result cannot act on a
                                // stale position.
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio172521.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // The request code chooses the RingtoneManager type; an unknown code sets nothing but
            // still clears the pending state.
            switch (requestType) {
                case REQUEST_STORAGE_FOR_RINGTONE_PERMISSION:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM_SOUND_PERMISSION:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist, passing maxAgeMillis through
     * unchanged; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.action.LOAD",
                null, this, Audio172521_PlaylistManager.class);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream and opens the info dialog. The task and item
     * are cleared at once, so cancelling the progress dialog after this point does nothing, and
     * the rest is posted to the main thread because dialogs must be changed there.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a fresh one and runs onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Without stream info only the item title is shown and the status text stays
                    // empty, so onPrepareDialog hides that section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With stream info the title becomes the item title, a blank line and the
                        // current song, e.g. "Radio", two line separators, then "Now Song". The
                        // status text lists online state, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        final String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero server status counts as online.
                        trackInfoShoutcast = (info.serverStatus != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Streams carry no tags here, so artist, album and year are cleared and their
                    // sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the info view only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE only recolors the current drawable with activeColor, while
     * SEQUENTIAL and any other value restore the plain shuffle drawable in inactiveColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Switches shuffle mode on the local list and on the player's list, then updates the icon,
     * stores the mode and shows the optional toast. The local list is reshuffled first; the
     * player's list is shuffled only when there is no local list or its order differs from the
     * local one, so when both already share an order they are not shuffled twice into different
     * orders.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playerPlaylist.hasSameOrder(playlist)) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // The mode is stored by enum name and read back by getShuffleMode, which the icon, the
        // menu checks and newly built playlists all use.
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null, so only taps on the shuffle button show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state: ALL_TRACKS and ONE_TRACK use activeColor with the repeat or
     * repeat-one drawable, while OFF and any other value use the repeat drawable in inactiveColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets repeat mode on the player first, then on the local list, refreshes the icon and stores
     * the name so getRepeatMode returns it; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a short toast; the Toast is created once with empty text and afterwards only its text
     * is swapped. Null or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One dialog shape serves both permission prompts; the same click listener receives OK and
     * Cancel and tells them apart by the button id.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only while the service is playing this activity's playlist; if it
     * plays some other list the play button stays visible so a tap starts this one. Both buttons
     * are looked up on first use.
     */
    private void updatePlaybackButtons(final boolean isPlaying) {
        boolean replaceButtons = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (replaceButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (replaceButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from the stream remembered as failing; e.g. after
     * a fetch for "uriA" returned null, "uriA" gives false and "uriB" gives true.
     */
    private boolean isDifferentBadHtml(final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * True only when the service is bound and its playlist matches the local one; the receiver,
     * the seek bar and the previous and next buttons treat everything else as not playing this
     * list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 apps may write system settings without asking, so the check is true; from API
     * 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request, then offers to open the system write-settings screen for this
     * package; onActivityResult resumes the flow with REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixvalia.art.com.Siri.Siri.Voice"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Derives the active tint: -1 means take the icon color of the toolbar theme, any other value
     * is used as given. The inactive tint is then derived from the active one through the same
     * theme, and both are applied to the play, pause, previous and next buttons, the title and
     * time texts, and the shuffle and repeat buttons.
     */
    private void applyThemeColors(final int desiredColor) {
        if (desiredColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute resolves to 0 the previous activeColor stays in force.
            if (themeResId != 0) {
                activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = desiredColor;
        }

        // Starts equal to activeColor so it has a value even when no toolbar theme is found.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevButtonImage = (ImageView) findViewById(R.id.prev);
        if (prevButtonImage != null) {
            prevButtonImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonImage = (ImageView) findViewById(R.id.next);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButtonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButtonImage != null) {
            shuffleButtonImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButtonImage != null) {
            repeatButtonImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Validates a track and hands it to SetRingtoneService. It needs mounted external storage, a
     * loaded playlist, a valid position, a non-live item, and for ringtones a phone-capable
     * device; each failure shows its own toast instead. The Intent carries the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setTrackAsSound(final int itemIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range position is treated like a missing item and gets the
                // could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live streams can't be used as ringtones, etc.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones need a telephony radio; a device reporting PHONE_TYPE_NONE
                        // gets this message instead.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the device has a telephony radio, or when no TelephonyManager is returned; used
     * both to hide the ringtone menu entry and to refuse setting a ringtone.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the row at position: it selects that index in the local list, hands the list to the
     * service with retries reset and auto play off, and sends the play action with the track
     * index. Clearing trackTitleView makes the next updateSeekBar read the now-playing text again.
     * If the service is not bound yet it binds with the same Intent; otherwise the seek bar is
     * refreshed at once.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter; nothing is sent when the adapter has no item there or
        // the service is not bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns the localized name of a RingtoneManager type for the error toasts; any other value
     * throws, so callers pass only the three sound types.
     */
    private String getSoundTypeName(final int soundType) {
        String result = "";
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Connection to the playback service. On connect it stores the service, refreshes the seek
     * bar, resumes the pause blink and reconciles playlists: a non-empty player list that matches
     * the local one replaces it, so both refer to the same object, while an empty or missing
     * player list receives the local one. The mode icons are then redrawn from the stored
     * preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused track of this list starts blinking its time right after the rebind, as it
            // would on a Paused broadcast.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();

                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.matches(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // player has no playlist currently, so let's use the local one
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts the first row once the service is available, then the
                // flag is cleared so it happens once.
                if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Moves the seek bar and elapsed time once per second. It reschedules itself only while the
     * service reports playing, so pausing or stopping ends the loop, and updateSeekBar starts it
     * again. A position of NO_MESSAGE shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playPosition = audioService.getPosition();

                    if (playPosition != NO_MESSAGE) {
                        seekBar.setProgress(playPosition);
                        setCurrentTimeText(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(playPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True while the track info dialog is open; cleared by its OK button and by cancel, and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Shared by every instance of this activity and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean resumePlayback = true;

    /**
     * Handles the control buttons. Play hands the local list to the service and plays its current
     * index, or 0 without a list. Previous and next go to the service only when it plays this
     * list; otherwise they just move the local selection and redraw rows, so nothing starts
     * playing. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int itemId = view.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {
                    // The list is handed over before the play action so the service resolves
                    // TRACK_INDEX against this list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // When the player has a different list, pressing previous only moves this list's
                // selection.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The current mode comes from preferences, so the toggle works even before the
                // service binds or a list loads.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a track context menu choice: the item id is the track position and the group id
     * picks the action, matching the numbers used in onCreateTrackContextMenu. An id of -1 goes to
     * the superclass, and an unknown group returns the superclass's answer directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;

        int itemId = item.getItemId();

        if (itemId != -1) {
            result = true;
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access comes first; only then is storage permission
                        // asked, and the settings screen result re-enters requestStoragePermission
                        // through onActivityResult. The notification and alarm cases follow the
                        // same order.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_FOR_RINGTONE_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE_PERMISSION, itemId);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION, itemId);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_FOR_ALARM_SOUND_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM_SOUND_PERMISSION, itemId);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The share text is built from the track; an empty text falls back
                                // to "listening to" the app name.
                                String itemDisplayText = getTrackDisplayText(audioItem);

                                if (itemDisplayText.length() == 0) {
                                    itemDisplayText = getString(R.string.listening_to,
                                            ArtHelper.getAppName(this, artResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, itemDisplayText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track info
                    // trackInfoItem must be set before showDialog because onPrepareDialog reads it
                    // to start the fetch and chooses a stream or tag reader from the item type.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (!audioItem.type.isLiveStream()) {
                                trackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                trackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                case 11: // Download to cache, start playback
                    // Downloads the track into the cache with autoplay on, either through the
                    // bound cache service or by a DOWNLOAD Intent with AUTOPLAY true when it is
                    // not bound. Live streams and non-downloadable items are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY",
                                            true);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12: // Save to cache
                    // Same path as the previous case but with autoplay off, so the file is only
                    // stored.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel caching
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14: // Play immediately
                    playTrackAt(itemId);
                    break;
                case 15: // Queue up
                    playTrackAt(itemId);
                    break;
                case 16: // Pause cached track
                    // Acts only when the chosen row is the current track of the list the player
                    // holds; any other row is left alone.
                    if (audioService != null && playlist != null) {
                        boolean restartProgress = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId));
                        if (restartProgress) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // Stop cached track
                    if (audioService != null && playlist != null) {
                        boolean restartProgress = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId));
                        if (restartProgress) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18: // Rewind cached track
                    // Rewinding the current track seeks the player to 0 and resets its cache
                    // progress; for any other row only the stored cache progress is reset. Rows
                    // are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean shouldRefresh = false;
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId));
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            shouldRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            shouldRefresh = true;
                        }

                        if (shouldRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Remove from cache
                    // Deletes the cached file through the bound service, or by a DELETE Intent to
                    // the cache service when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // result is true for every handled id, so the superclass only sees ids of -1 here.
        return (result || super.onContextItemSelected(item));
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemPosition)) {
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && isPhoneCapable()) {
                    menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Colors the music controls with the toolbar swatch and applies the text color.
     *
     * @param textColor A good text color derived from the bitmap swatch
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch gave no background color, so the controls keep their background; the
        // text color is still applied, and a -1 text color makes applyThemeColors fall back to the
        // theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_FOR_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shows the current playlist: creates the adapter on first call with this activity as click
     * and context-menu listener, otherwise swaps in the list. It then scrolls to the row saved by
     * savePlaylistState. When a refresh is pending and the service is stopped, or paused on a
     * different list, it plays the first row.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio172521));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The row index comes from the activity's own preferences, written by
            // savePlaylistState; 0 is used when none was saved.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlistRefreshPending && playlist != null && audioService != null) {
                boolean sameAsPlayer = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! sameAsPlayer)) {
                    playTrackAt(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Sets the title line and remembers its text in statusText; trackTitleView is looked up again
     * whenever it has been cleared.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(Audio172521.this);

				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Only an active fetch is cancelled; once a result has arrived the task
                        // field is already null.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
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
        if (id == DIALOG_TRACK_INFO) {
            // Skipped after the dialog was closed, so a stale view is not refilled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows track_has_no_title instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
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
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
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
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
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
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The restored offset is applied in a posted runnable, after the new text
                        // has been laid out; scrolling before layout would have nothing to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied into a final local so the callbacks describe the item they were started for,
            // even if trackInfoItem changes meanwhile.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get server metadata unless this URI last failed, in which case the
                // dialog opens at once with empty info instead of asking again.
                if (item.type.isLiveStream()) {
                    if (isDifferentBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
                            @Override
                            public final void onMetadataFetched(MetadataFetchTask task, StreamInfo result) {
                                // A stream whose status could not be read is remembered, so it is not asked again.
                                if (result == null) {
                                    lastBadHtml = item.uri;
                                }
                                onResultReady(result);
                            }

                            // Goes straight on to showTrackInfo, which moves to the main thread
                            // itself.
                            public final void onResultReady(final StreamInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                        // The task is kept in trackInfoTask so cancelling the progress dialog or
                        // onDestroy can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public final void onTrackInfoRead(TrackInfoTask task, AudioItem tags) {
                            // A null result becomes an empty item, so the fields below are read
                            // without a null check.
                            AudioItem read = tags != null ? tags : AudioItem.empty();
                            onResultReady(read.title, read.artist, read.album, read.year);
                        }

                        // Clears the task and item before posting, then on the main thread removes
                        // the progress dialog, fills the tag fields and opens the info dialog; the
                        // status text is cleared because files have no stream status.
                        public final void onResultReady(final String title, final String artist,
                                                        final String album, final String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // An empty tag title falls back to the playlist title,
                                        // e.g. no title tag on a track listed as "Intro" shows
                                        // "Intro".
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets with the playlist folder as
                    // prefix, e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                    // empty folder uses the URI alone. Other items are read by a file task from
                    // their URI.
                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;

                            if (audioFolder != null && !"".equals(audioFolder)) {
                                uri = audioFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException ie) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog removed, so no info dialog follows.
                            ie.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileFetchTask task = new FileFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed again on the next
                // main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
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

    /**
     * Returns the stored repeat mode, with OFF when nothing is stored. The playlist, service and
     * OFF fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            result = Playlist.RepeatMode.valueOf(sharedPrefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Returns the stored shuffle mode, with SEQUENTIAL when nothing is stored. The playlist,
     * service and SEQUENTIAL fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            result = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences for refreshTrackList,
     * together with the player state and current track of the local list. Runs from onPause and
     * before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = 0;
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts an indeterminate progress view on the refresh item, or records the request in
     * startProgressWhenReady when the menu does not exist yet; onCreateOptionsMenu then calls this
     * again.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and also cancels any deferred start.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Syncs the seek bar with the service. It is enabled only when the service plays this list;
     * once prepared, the maximum is set to the duration, position and times are shown ("0:00" for
     * NO_MESSAGE), the title is refreshed when trackTitleView was cleared, and the progress loop
     * starts while playing. The play and pause buttons then follow the playing state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // trackTitleView is null after playTrackAt or a restart, which is the signal
                    // to read the now-playing text again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playPosition = audioService.getPosition();

                    if (playPosition != NO_MESSAGE) {
                        seekBar.setProgress(playPosition);
                        setCurrentTimeText(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != NO_MESSAGE) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks the player only while it plays this list, but the
                        // elapsed time text follows the thumb in any case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlaybackButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list through the playlist manager: the list goes into its static slot before the
     * SAVE Intent is sent, so the service finds it when it runs.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.action.SAVE",
                null, this, Audio172521_PlaylistManager.class);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio172521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the freshly loaded playlist to the player, keeping the player's current track
     * selected when the player is already playing the same list.
     */
    private void syncPlayerPlaylist(final Playlist newPlaylist) {
        // Runs only with a bound service and a new list. If the player holds a different object
        // that does not match the new list, the player is left alone. If it matches, the player's
        // current track is carried over: its index is kept when that row still holds the service's
        // current item, otherwise the item is looked up by indexOf, then indexOfUri. For example,
        // player index 2 with the service on an item at index 5 of the new list selects 5.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();

            if (playerPlaylist != null) {
                Playlist.resetComparison();

                if (!playerPlaylist.isSameInstance(playlist)) {
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int oldIndex = playerPlaylist.getCurrentIndex();
                    if (oldIndex == NO_MESSAGE
                            || !AudioItem.areSame(
                            playerPlaylist.getItem(oldIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == NO_MESSAGE) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = NO_MESSAGE;
                        }
                    }
                    // An index that is not valid in the new list, such as NO_MESSAGE, leaves the
                    // new list's selection unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The player's state is copied before the new list replaces the old one in the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio172521_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAnimation();
    }

    /**
     * Background pass that reconciles the cache entries with the list and the player. For each
     * cached track it clears the downloaded flag when storage is unavailable or the file is gone,
     * starts downloads of QUEUED tracks when auto download is on, and marks PLAYING or STREAMING
     * entries STOPPED unless they are the player's current track of this list. It returns whether
     * anything changed, and onPostExecute redraws rows only then.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it is used without a null check, so it
         * must be set before execute.
         */
        Audio172521 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean saveCachedFiles = CachePolicy.isStorageAvailable();
                boolean queueDownloads = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current item is tracked only when the service plays this list; otherwise
                    // currentItem is an empty item, and isCurrentItem is only ever used together
                    // with shouldQueuePlaying.
                    boolean shouldQueuePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = shouldQueuePlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();

                    for (int i = 0; i < playlistLength && !isCancelled(); i += 1) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Return TRUE if this URL has an entry in the catalog
                            boolean isCached = activity.audioCacheService.contains(url);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only when storage is
                                    // available, the URL is non-empty and the file exists at the
                                    // cache path.
                                    boolean keepFile = (saveCachedFiles
                                            && (activity.audioCacheService != null
                                                    && url != null && url.length() > 0
                                                    && new File(activity.audioCacheService.getPath(url)).exists()));
                                    // the cached file is not kept, so clear its downloaded flag
                                    if (!keepFile) {
                                        activity.audioCacheService.setDownloaded(url, false);

                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // if queueDownloads flag is set, make sure that if there
                                // is a pending download, it's queued up for downloading
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri, false, false);
                                    }
                                }

                                // a track marked playing or streaming that isn't the current
                                // track is marked as stopped
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    boolean isPlayingCurrentItem = shouldQueuePlaying &&
                                            isCurrentItem;
                                    if (!isPlayingCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                                        result = true;
                                    }
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its entry is left
                            // unchanged.
                            if (shouldQueuePlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked.
                    int playlistLength = activity.playlist.size();

                    for (int i = 0; i < playlistLength && !isCancelled(); i += 1) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            boolean isCached = (activity.audioCacheService.contains(url));
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keepFile = (saveCachedFiles
                                            && (activity.audioCacheService != null
                                            && url != null && url.length() > 0
                                            && new File(activity.audioCacheService.getPath(url)).exists()));
                                    // the cached file is not kept, so clear its downloaded flag
                                    if (!keepFile) {
                                        activity.audioCacheService.setDownloaded(url, false);

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean changed = (Boolean) data;

            // Skipped when cancelled or when nothing changed, so the list is not redrawn
            // needlessly.
            if (! isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns player broadcasts into UI updates, but only while the service plays this activity's
     * list. STATE_CHANGED carries the state name, parsed with valueOf, and switches buttons, seek
     * bar and blink; position, now-playing text and error broadcasts update the seek bar and
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATE");
					intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Playing:
                            updateSeekBar();

                            updatePlaybackButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped resets the bar and time to zero and clears the title unless it
                        // already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlaybackButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null) {
                                if (! statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Preparing shows the new title and the pause button at once, before
                        // playback actually starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlaybackButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Paused keeps the position and starts the blink instead of resetting
                        // anything.
                        case Paused:
                            updatePlaybackButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so the list reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. While stopped, any other text is blanked
                    // unless the title shows no_track; e.g. stopped with title "Song A", a new
                    // text "Song B" clears the title.
                    String text = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (! statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
                    // Errors replace the title text; a broadcast without a message is ignored.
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
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current list, apply
     * the stored modes, sync it to the player, redraw the list and icons, and give it to the
     * player if the player had no list or the same one; LOADED also saves the list and restores
     * seek bar and blink. NOT_LOADED starts an expand, and an ERROR with ERROR_EXPANDING status
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the player's list with the
                // list shown until now.
                boolean shouldPlay = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio172521_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after the load writes the stored modes back with the list.
                    savePlaylistToFile();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list could be used, so it is rebuilt by expanding the resources.
                expandPlaylist();
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean shouldPlay = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio172521_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops even when the manager supplied no list.
                hideRefreshAnimation();
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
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
     * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in {@link #onSaveInstanceState}. <b><i>Note: Otherwise it is null</i></b>.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean needStartAction = false;

        setToolbarTitle(R.string.Audio172521_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id it declares itself.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (artResId == -1) {
            artResId = ArtHelper.getDefaultTitleId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A fetch in progress or an open info dialog both count as an action to finish after
            // recreation.
            needStartAction = (trackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the title text before the service binds, so the line is not blank
            // meanwhile.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        playlistRefreshPending = false;

        if (!Audio172521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio172521_track_types,
                    R.array.Audio172521_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored copy up to 86,400,000 ms (one day) old is accepted normally; while a
                // track info dialog is being restored, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !needStartAction) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that cannot be expanded is built synchronously from the string-array
                // resources, with the stored modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio172521/playlist_645972_633959_172521";
                expander = expander.fromResources(this,
                        R.array.Audio172521_track_files,
                        R.array.Audio172521_track_titles,
                        R.array.Audio172521_track_descriptions,
                        R.array.Audio172521_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable and refresh flags are
            // recomputed, since no bundle holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio172521_track_types,
                                R.array.Audio172521_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio172521_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the tints come from the toolbar theme until the swatch supplies a color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus state = Audio172521_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A list with the name, modes
     * and owner is placed in the static slot first, the Intent carries the four resource ids and
     * the file name with save-after-expanding on, and the refresh animation runs until
     * PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172521.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio172521_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio172521/playlist_645972_633959_172521";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio172521_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio172521_track_files);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio172521_track_titles);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio172521_track_descriptions);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio172521_track_types);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String itemDisplayText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String playingTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared; with it only the URI, or the app
                    // name fallback, remains.
                    if (playingTitle != null && playingTitle.length() > 0
                            && ! playingTitle.equals(getString(R.string.no_track))) {
                        itemDisplayText = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (itemDisplayText.length() > 0) {
                            itemDisplayText += " ";
                        }
                        itemDisplayText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != NO_MESSAGE) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    itemDisplayText = getTrackDisplayText(audioItem);
                }

                if (itemDisplayText.length() == 0) {
                    itemDisplayText = getString(R.string.listening_to,
                            ArtHelper.getAppName(this, artResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, itemDisplayText);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll state is saved first so refreshTrackList can return to the same row
                // after the expanded list arrives.
                savePlaylistState();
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
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

		retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
    }
}
