/*
 * Drives an Android audio playlist screen: it shows the track list and transport controls, binds
 * to the playback service and keeps both in step. The playlist comes either straight from resource
 * arrays or, when expandable, from a playlist-manager service that loads, expands and saves it and
 * answers through PlaylistManagerReceiver, which syncs the result into the bound service. Commands
 * go to the service as started intents, while state, position and now-playing text come back
 * through AudioServiceReceiver and a one-second seek bar poll. Shuffle and repeat live in shared
 * preferences and are reread whenever needed. Long-pressing a track leads to ringtone setting
 * through a permission chain, sharing, downloads or a track info dialog filled by background
 * tasks.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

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
 * Acts as the View.OnClickListener of every transport and mode button wired in onCreate, and as
 * both track listeners of the PlaylistAdapter, which updatePlaylistView builds with this activity
 * in those three roles.
 */
public class Audio172523 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Static, so one helper is shared by every instance of the activity; only isParentReachable
     * consults it, passing "material".
     */
    private static ParentChecker parentActivityHelper = new ParentChecker();
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private static boolean firstLaunch = true;
    /**
     * True while the track info dialog (id 2) should be up. Its OK and cancel handlers clear it
     * and onSaveInstanceState stores it. onCreate reads it back, so a restored dialog leads to a
     * playlist load with a maximum age of 0 rather than the fixed age.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track list comes through the playlist manager. onCreate computes it from the
     * type and file resource arrays or restores it, and onRestart and onStop talk to the manager
     * only when it is set.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When set, whichever of onServiceConnected or updatePlaylistView first has both a playlist
     * and a service may start track 0 (see each site) and clears it; onCreate resets it to false.
     */
    private boolean resumePending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheStatusListener;
    /**
     * The refresh action item, held so showRefreshProgress and hideRefreshProgress can swap its
     * action view; null before the menu is built or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * A running cache status refresh; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * -1 marks "not yet looked up". onCreate fills it once from ArtHelper.getDefaultTitleId, and
     * both share paths pass it to ArtHelper.getAppName for the fallback text.
     */
    int defaultArtId = -1;
    /**
     * Together with pendingTrackIndex, carries a ringtone request across the explanation dialog,
     * the system write-settings screen and the permission callback. -1 in either means nothing is
     * pending, and every exit of that flow sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that refresh progress was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can show the spinner once it finds the item; hideRefreshProgress clears
     * it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Overwritten from PodcastPreferences.getPlayerType at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of stacking further toasts.
     */
    private Toast toast = null;
    /**
     * Color for active controls and labels; the start value is replaced by applyIconColor during
     * onCreate and again when the toolbar swatch arrives.
     */
    private int iconColor = -536870913;
    /**
     * Color for the inactive shuffle and repeat states, derived from iconColor through the toolbar
     * theme in applyIconColor.
     */
    private int tintColor = -536870913;
    /**
     * serviceBound is set once the playback connection reports in; serviceBinding is set as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the entries onCreateTrackContextMenu adds and the handling in
     * onContextItemSelected; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu keeps the share item on the action bar with its icon; when
     * false the item is removed.
     */
    private boolean shareOnActionBar = true;
    /**
     * Phase of the pause blink, flipped on every titleBlinker tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; the fetch callbacks use it to run their dialog changes through that
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, and onPrepareDialog restores it with a posted scrollTo so it applies after
     * layout; new dialogs start at 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. onPrepareDialog hides the heading, rule line and text of any
     * section whose string is null or empty; for example a live stream leaves artist, album and
     * year empty, so only title, stream status and description can show.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog (id 3) is up.
     * onPrepareDialog reads it to choose the fetch, and onSaveInstanceState parcels it so onCreate
     * can tell a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; cleared when its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null. isNewTrackInfoUrl rejects
     * that URI, so asking again shows empty info at once instead of fetching. It is volatile and
     * saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Connection for the playback service; onStart and playTrackAt bind with it, and onStop
     * unbinds it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is this app's ServiceBinder, and the service object is read from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            isDebugEnabled();
            // Resumes the blinking time label when the service is already paused on this screen's
            // playlist, so a reconnect shows the paused state.
            if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Reconciles the two playlists. A non-empty service playlist that matches ours
            // replaces ours, so both sides share one object and the adapter shows the service's
            // current position. An empty or missing one gets ours. A non-empty service playlist
            // that does not match is left alone, so whatever the service was playing is untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceInfo = audioService.getPlaylist();
                if (serviceInfo != null && serviceInfo.size() != 0) {
                    if (playlist.matches(serviceInfo)) {
                        playlist = serviceInfo;
                        // Each handover to the service resets its retry counter, here and at every
                        // other setPlaylist call in the activity.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceInfo);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A start requested before the service was bound is carried out now, from track 0,
                // and consumed.
                if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }
            // Draws the shuffle and repeat icons from the stored modes, even when no playlist
            // exists yet.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keeps the cache service and asks it to load its state from Audio172523_cache.dat.
            // audioCacheService is null until this runs, and every cache action in the activity
            // checks for that.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad("Audio172523_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the load listener on disconnect; audioCacheService itself is not cleared.
            cacheStatusListener = null;
            isCacheEnabled();
        }
    };

    // Blinks the elapsed-time label while playback is paused.
    private RepeatingTimer titleBlinker = new RepeatingTimer(new Runnable() {
        // Each tick applies the current phase and then flips it. Starting with titleBlinkVisible
        // false, the first tick hides the label and the next shows it, alternating until
        // stopTimeBlink.
        @Override public void run() {
            // setCurrentTime looks the label up lazily, so it can still be null here.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * One-second poll that moves the seek bar and elapsed label while playing; updateSeekBar
     * starts it.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the bar is then given that
                    // value and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself only while playing, so the loop ends by itself on pause or
                    // stop, and updateSeekBar starts it again later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    isDebugEnabled();
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then a bracketed list of album, artist and
     * year (in that order, for each that is non-empty), then the URI when the item allows URL
     * sharing. Example: title "Song", album "", artist "Band", year "2001" gives "Song (Band,
     * 2001)". Without a title only the URI is used, or "" if that is empty too. The result is
     * always passed through the listening_to format string.
     */
    private String buildTrackText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                boolean hasAlbum;
                boolean hasLanguage;
                boolean hasYear;
                String album = audioItem.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                String language = audioItem.artist;
                if (language != null && language.length() > 0) {
                    hasLanguage = true;
                } else {
                    hasLanguage = false;
                }
                String year = audioItem.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Brackets appear only when at least one of the three fields is present, and each
                // later field is joined with ", ".
                if (hasAlbum || hasLanguage || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasLanguage) text += ", " + language;
                        if (hasYear) text += ", " + year;
                    } else if (hasLanguage) {
                        text += language;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is added after a space, and only in the branch that has a title.
                if (audioItem.isUrlShareable()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(com.ixvalia.art.com.Siri.Siri.Voice.R.string.listening_to, text);
    }

    /**
     * Runs a ringtone request (menu type 1, 2 or 3) once write access to external storage is held.
     * With access it calls setRingtoneFromItem at once. Without it, the system is asked, after an
     * explanation dialog when Android says a rationale should be shown. The menu type doubles as
     * the permission request code, which onRequestPermissionsResult uses to finish the job with
     * pendingTrackIndex.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        // Stored first because the dialog callbacks and the permission result run later and see
        // only these fields.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int currentPermissionState = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (currentPermissionState != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showPermissionDialog(getString(com.ixvalia.art.com.Siri.Siri.Voice.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as request code; the OK click arrives after
                                // this method has returned.
                                ActivityCompat.requestPermissions(Audio172523.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button and any other button drop the pending request,
                            // as does cancelling the dialog below.
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        } else {
            // Menu type 3 becomes ringtone type 4 here and in onRequestPermissionsResult;
            // getRingtoneTypeName maps 1, 2 and 4 to the ringtone, notification and alarm names.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Handled directly, so nothing stays pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with a maximum age. The
     * outcome arrives in PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.action.LOAD",
                null,
                this,
                Audio172523_PlaylistManager.class);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio172523_playlist.json");
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. With stream info, the title gets the current
     * song after a blank line: "Radio One" and "Song A" become "Radio One", two line separators,
     * then "Song A". An empty song title leaves the item title alone. The stream section gets five
     * lines: online or offline, current and unique listeners, peak listeners, maximum listeners
     * and bitrate.
     */
    private void setTrackInfoFromShoutcast(AudioItem audioItem, StreamInfo streamInfo) {
        // Both null and the StreamInfo.empty() object (compared by reference) lead to the plain
        // title with an empty stream section, which onPrepareDialog then hides.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(streamInfo.serverStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Stream items get no artist, album or year here, so those sections are hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows fetched stream info. The task and pending track are cleared at once, but the dialog
     * work is posted through handler, so it runs on the looper the activity was built on whatever
     * thread calls this. That work removes the progress dialog (rather than dismissing it, so it
     * is rebuilt next time), fills the fields, resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFromShoutcast(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE gets the active color on whatever drawable the button already has; SEQUENTIAL and
     * any other mode reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, to the service's playlist, to the
     * indicator and to the stored preference, then shows the message if any. Switching to SHUFFLE
     * reshuffles the activity's playlist, and reshuffles the service's only when the activity has
     * none or hasSameOrder says the two orders differ. The menu paths pass null and show no toast;
     * the button path passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // getShuffleMode and getRepeatMode read the same preferences file and keys, which is how
        // the choice survives restarts. Mode 0 is Context.MODE_PRIVATE, and commit writes
        // synchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set on the next line replaces this one, so ALL_TRACKS ends up in
                    // iconColor like ONE_TRACK.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, redraws the indicator,
     * stores the mode under REPEAT_MODE and shows the message if it is non-empty. Unlike shuffle,
     * the service is told through setRepeatMode rather than by editing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this screen's
     * playlist; otherwise the play button is shown. For example, when another screen's playlist is
     * playing, this screen shows play. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isSeekBarEnabled() {
        return true;
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and a file exists at the
     * path the service gives for it; CacheRefreshTask uses it to find downloads whose file has
     * gone.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * False for null and for the URI of the last failed stream fetch, which makes onPrepareDialog
     * show empty stream info instead of fetching again.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Asks for the system write-settings permission before a ringtone request. The OK button opens
     * the system screen for this package with request code 50. onActivityResult picks up that code
     * and, if writing is now allowed, continues with requestStoragePermission using the stored
     * type and track. Cancel, any other button and dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.ixvalia.art.com.Siri.Siri.Voice"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a different playlist object that does not match the new one, nothing changes
     * and the method returns. If it matches, the index comes from the service's playlist when the
     * item there is the service's current item. Otherwise the current item is looked up in the new
     * playlist with indexOf, then indexOfUri. The service's state is then copied over, and the
     * service gets the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service's index is -1 but it still has a current item that
                    // sits at position 5 of the new list, indexOf finds 5 and that becomes the new
                    // current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs only when the service had a playlist; with none, the new playlist is set
                // without index or state changes.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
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

    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Sets the control colors. A color of -1 means the icon color is taken from the toolbar theme,
     * and it stays as it was if the theme attribute resolves to 0. Any other value is used
     * directly, for example the text color from onToolbarSwatchReady. The inactive tint starts
     * equal to iconColor and is derived from the toolbar theme when one is set. Play, pause, prev,
     * next and the labels get iconColor; shuffle and repeat get tintColor.
     */
    private void applyIconColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            iconColor = color;
        }
        tintColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * Hands a playlist track to SetRingtoneService as ringtone type 1, 2 or 4. First it requires
     * external storage in the "mounted" state, a playlist, a valid index and a non-live item; type
     * 1 also requires isPhone. Every failed check shows a long toast instead.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName names the sound type in the message; it throws for
                        // any type other than 1, 2 or 4, and every caller here passes only those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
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
     * Looks the label up on first use, and does nothing if the layout has none.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Starts one track of this playlist. The index is set on the activity's playlist first. The
     * service is told only when the adapter has an item at that index and the service exists; it
     * then gets the playlist with auto-play off and a play intent carrying the index. titleView is
     * cleared so updateSeekBar rereads the now-playing text, and an unbound service is bound with
     * the same intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assigned in onCreate, so this must not run before onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // When already bound, the bar is refreshed now; otherwise onServiceConnected does it.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A builder holding only
     * the name, source, stored modes and this class name is built and handed over through the
     * static setPlaylist. The EXPAND intent then passes the array ids, the file name and a save
     * flag. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio172523_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio172523/playlist_645972_633959_172523";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio172523_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio172523_track_files);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio172523_track_titles);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio172523_track_descriptions);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio172523_track_types);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME",
                "Audio172523_playlist.json");
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Keeps the text in statusText, which onSaveInstanceState stores, even when no label is found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shows the current playlist. The adapter is built on first use, and later calls swap the
     * playlist into it. The list then scrolls to the listIndex that saveListState stored. If a
     * start is pending, track 0 plays when the service is stopped, or is paused on another
     * playlist, and the request is cleared either way.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio172523));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (resumePending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always qualifies, while a paused
                // one qualifies only when it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * The stored mode comes first. Enum valueOf either returns a value or throws, so the fallbacks
     * below run only when no preferences object comes back; an unknown stored name throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity",
                0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity",
                0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list position and playback state in this activity's own preferences: the first
     * fully visible row (0 when there is none) and, with a playlist, its player state name and
     * current index. updatePlaylistView scrolls back to listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service exists and holds a playlist matching this screen's, whether or not it
     * is playing. Most UI updates and service commands are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API level 23 there is no runtime check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as a phone; otherwise any phone type other than 0 does.
     * This gates the ringtone menu entry and ringtone type 1.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item present, its action view becomes an indeterminate progress layout;
     * otherwise the request is recorded so onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also forces the label visible, so stopping during the hidden phase does not leave it blank;
     * does nothing before the label has been looked up.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the deferred flag too, so a menu rebuilt after onStop does not bring the spinner
     * back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Refreshes the seek bar from the service. The bar is looked up on every call and is enabled
     * only while the service holds this playlist. Once the service is prepared, the bar's range is
     * the duration and the position and both time labels are set (-1 shows 0:00). The status text
     * is filled if titleView was cleared, and the poll starts when playing. A new change listener
     * is installed on every call, and the play/pause buttons are updated to match.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only if it still holds this
                        // playlist, but the elapsed label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the bar and the elapsed label after a stop; unlike updateSeekBar, it reuses the
     * cached bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands the playlist to the manager through its static setPlaylist and starts SAVE for the
     * playlist file; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.action.SAVE",
                null, this, Audio172523_PlaylistManager.class);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME",
                "Audio172523_playlist.json");
        Audio172523_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Started when playback pauses; stopTimeBlink stops it and shows the label again.
     */
    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as item id and the
     * action as group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), the numbers
     * onContextItemSelected switches on. The info entry needs a non-null item, and the ringtone
     * entry needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes "material" to the static ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; the permission is checked again
     * instead. If it is now granted, the stored request moves on to the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service, even replacing another
     * one, and starts it at the current index (0 without a playlist) with player type 0. Pause and
     * stop only send their action. Prev and next go to the service when it holds this playlist;
     * otherwise they only move the local index and redraw the rows. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Dispatches a track context menu choice: the group id picks the action and the item id is the
     * track index. Items with id -1 and unknown groups go to the superclass. Every known group
     * counts as handled, even when its guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm all start here. The write-settings
                    // permission comes first when it is missing, then the storage permission, then
                    // setRingtoneFromItem.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildTrackText(audioItem);
                                // Falls back to "listening to" the app name when the track gives
                                // no text.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ArtHelper.getAppName(this, defaultArtId))
                                        : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            // Shows the progress dialog; onPrepareDialog sees pendingTrack and
                            // starts the fetch, which later replaces it with the info dialog.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Downloads are offered only for downloadable, non-live items. With the
                        // cache service connected the request goes straight to it; otherwise a
                        // DOWNLOAD intent starts the service with the URI and the auto-play flag,
                        // which is true in this group and false in the next.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    break;
                case 15:
                    playTrackAt(itemId);
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds; auto-play is switched off first.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinds a track. For the current track of the service's playlist it seeks to
                    // 0 and zeroes the cached progress. For other rows only the cached progress is
                    // zeroed, which needs the cache service. The rows are redrawn when anything
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen: inflates the control stub, wires the buttons, creates the list and
     * restores saved state, then obtains the playlist. If the manager is not already loading or
     * expanding, an expandable playlist is requested from it, and a non-expandable one is built
     * straight from the resource arrays and shown. If the manager is busy, the activity waits for
     * its broadcast and shows the spinner only while it expands.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio172523_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root.
            stub.setInflatedId(-1);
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
        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultArtId == -1) {
            defaultArtId = ArtHelper.getDefaultTitleId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Saved-state restore; the keys match those written in onSaveInstanceState.
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring track info, just like a dialog that was showing.
            restoringTrackInfo = pendingTrack != null ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        resumePending = false;
        if (!Audio172523_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio172523_track_types,
                    R.array.Audio172523_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With the info dialog showing or being restored, the load passes a maximum age of
                // 0; otherwise it passes the fixed age.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays with the stored modes, so it is on screen before the service connects.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio172523/playlist_645972_633959_172523";
                Playlist.PlaylistExpander filledBuilder = builder.fromResources(this, R.array.Audio172523_track_files,
                        R.array.Audio172523_track_titles,
                        R.array.Audio172523_track_descriptions,
                        R.array.Audio172523_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                updatePlaylistView();
            }
        } else {
            // A fresh launch recomputes expandability; after recreation the saved values stand.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio172523_track_types, R.array.Audio172523_track_files);
            }
            if (Audio172523_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 means the icon colors come from the toolbar theme until onToolbarSwatchReady supplies
        // a text color.
        applyIconColor(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the track info view, and 3 is the indeterminate
     * progress shown while info is fetched. The inflated info view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the running fetch, forgets the track and removes the dialog
                    // so it is rebuilt next time; with no task running, the dialog is only
                    // cancelled.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is shown now. The
     * result comes from AndromoActivity's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blink, cancels any info fetch and drops the service reference; unbinding and the
     * receivers are handled in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service when the service is prepared: "listening to" plus the
     * now-playing text, unless that text is empty or the no_track placeholder, then the current
     * URI when it is shareable, after a space. Without a prepared service it uses the playlist's
     * current item, and with nothing at all it uses the app name. Refresh saves the list position
     * before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isUrlShareable()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, ArtHelper.getAppName(this, defaultArtId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Returns false, so the shuffle choice also reaches the superclass through the
                // final ||.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices apply only when a playlist exists; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so updatePlaylistView can scroll back to it
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfiguration = false;
    }

    /**
     * Fills a dialog just before it shows. For 2, each of title, artist, album, year, stream and
     * description sets or hides its heading, line and text; an empty title shows
     * track_has_no_title. For 3, the fetch for pendingTrack starts here and its callback swaps in
     * dialog 2; with no track, the progress dialog is removed through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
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
                        // Posted so that scrollTo runs after the new text has been laid out;
                        // trackInfoScrollY is 0 for a fresh dialog and the saved value after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == 3) {
            // Captured in a final local because the callbacks below run later, when pendingTrack
            // may have changed.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams: the stream metadata is fetched unless this URI already failed, in
                // which case empty info is shown straight away. A null result records the URI in
                // lastBadHtml and still opens the dialog.
                if (track.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(track.uri)) {
                        pendingTrack = track;
                        MetadataFetchTask.Callback listener = new MetadataFetchTask.Callback() {
                            @Override
                            public void onMetadataFetched(MetadataFetchTask task, StreamInfo info) {
                                onShoutcastInfoLoaded(info);
                            }

                            public void onShoutcastInfoLoaded(StreamInfo info) {
                                if (info == null) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, info);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                } else {
                    // Files and assets: a task reads the tags, and a null result becomes
                    // AudioItem.empty(), so the item's own title is used.
                    pendingTrack = track;
                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoRead(TrackInfoTask task, AudioItem tags) {
                            AudioItem read = tags != null ? tags : AudioItem.empty();
                            onTrackInfoLoaded(read.title, read.artist, read.album, read.year);
                        }

                        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                            // An empty tag title falls back to the playlist title; the description
                            // always comes from the playlist item.
                            trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (track.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = track.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder "audio"
                            // and URI "a.mp3" open "audio/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfoFromShoutcast(track, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileFetchTask urlTask = new FileFetchTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode ticks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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
     * The request code is the menu type passed by requestStoragePermission, and type 3 is again
     * turned into ringtone type 4. A first result of 0 equals PackageManager.PERMISSION_GRANTED.
     * The pending request is cleared whatever the outcome, including codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen re-syncs an expandable playlist: an EXPANDED manager state
     * triggers a new expansion and a SAVED state a timed load. Ads are refreshed only for an
     * expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio172523_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags a configuration change in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and the dialog scroll, read from the live ScrollView, so onCreate
     * and onPrepareDialog can rebuild the dialog; pendingTrack is stored only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service with a START intent and BIND_AUTO_CREATE unless it is already
     * bound or binding, then registers each of the three receivers once. They stay registered
     * until onStop, which undoes every step here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The service may not be connected yet; the bar then stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache refresh, unbinds, and unregisters each receiver, nulling it so onStart
     * registers it anew. Cached views are dropped so they are looked up again, and the spinner is
     * cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio172523_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar background alone. The text color is always applied,
     * and a text color of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyIconColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions; onReceive reads the action
     * and compares it with both action names.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the
     * activity's playlist, take the stored modes, are synced into the service, shown and reflected
     * in the indicators, and a loaded one is also saved back. NOT_LOADED starts an expansion, and
     * an ERROR with ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the previous playlist before it is replaced: false without a
                // service, or when the service holds a different playlist. A true value therefore
                // also guarantees that audioService is non-null below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Read from the manager's static slot, the same one that savePlaylist and
                // expandPlaylist fill.
                Playlist loaded = Audio172523_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isSeekBarEnabled();
                    updateSeekBar();
                    isDebugEnabled();
                    // Restores the blink if the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio172523_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheEnabled();
                }
                // Stops the spinner even when no expanded playlist was available.
                hideRefreshProgress();
            } else if (!"com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixvalia.art.com.Siri.Siri.Voice.Audio172523.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stringExtra = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Reacts to playback service broadcasts only while the service holds this screen's playlist,
     * so another list's playback does not touch these controls. State changes update the buttons,
     * blink and bar, then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATE");
                    intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing shows the pause button, stops the blink and zeroes the bar and
                        // label while the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped clears the status text unless it is the no_track placeholder.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        // updateSeekBar sets the range and restarts the one-second poll.
                        case Playing:
                            isSeekBarEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED".equals(action)) {
                    // Pushed positions update the bar and label between polls.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        isDebugEnabled();
                    }
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String stringExtra = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder; a non-empty one is blanked
                    // while the service is stopped and the current status is not that placeholder.
                    if (stringExtra != null && stringExtra.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            stringExtra = "";
                        }
                    } else {
                        stringExtra = getString(R.string.no_track);
                    }
                    setStatusText(stringExtra);
                } else if (!"com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR".equals(action)) {
                    // ERROR shows the service's message in the status line; TRACK_CHANGED does
                    // nothing here.
                    String stringExtra = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setStatusText(stringExtra);
                    }
                }
            }
        }
    }

    // Brings the cache status of each playlist track in line with the player and the stored files.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads in the background and updates
         * on completion.
         */
        Audio172523 activity;

        /**
         * Walks the playlist, stopping early if cancelled, and returns whether any cache entry
         * changed. A cached track marked downloaded loses that mark when storage is unavailable or
         * its file is gone. With auto-download on, queued tracks that are downloadable and not
         * live start downloading. A PLAYING or STREAMING mark on a track that is not the current
         * one of this playlist becomes STOPPED. The current track is then marked STREAMING,
         * PLAYING or PAUSED from the service. Without a service only the downloaded check runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, current is AudioItem.empty(), and
                    // playlistPlaying being false already makes the PLAYING/STREAMING reset apply
                    // to every track.
                    AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Example: an entry marked downloaded whose file was deleted, or
                                // any downloaded entry while storage is unavailable, is set back
                                // to not downloaded.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked again on every run while it plays or is
                            // paused, so such a run always reports a change.
                            if (playlistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        /**
         * Does nothing on cancellation; the redraw is skipped because onPostExecute checks
         * isCancelled.
         */
        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread, as AsyncTask's onPostExecute does, and redraws the rows only
         * when the run was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
