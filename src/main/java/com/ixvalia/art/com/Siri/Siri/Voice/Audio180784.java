/*
 * Shows a playlist of audio tracks with transport controls and drives a bound playback service
 * through start intents. The list is built straight from resource arrays, or, when those need
 * expanding, obtained from a playlist manager service that loads, expands and saves a JSON file
 * and reports back by broadcast. Binding and the three broadcast receivers last from onStart to
 * onStop. Service broadcasts, accepted only while the service plays this same list, update the
 * seek bar, title, buttons and a blinking time label. Context-menu actions set sounds after
 * permission steps, share, show track details or manage cached downloads, and shuffle and repeat
 * modes persist in shared preferences.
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

import com.ixvalia.art.com.Siri.Siri.Voice.AudioService.PlaybackState;
import com.ixvalia.art.com.Siri.Siri.Voice.Playlist.AdvanceReason;
import com.ixvalia.art.com.Siri.Siri.Voice.Playlist.PlaylistExpander;
import com.ixvalia.art.com.Siri.Siri.Voice.Playlist.PlaylistSource;
import com.ixvalia.art.com.Siri.Siri.Voice.Playlist.RepeatMode;
import com.ixvalia.art.com.Siri.Siri.Voice.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio180784 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * string "material".
     */
    private static ParentChecker sParentChecker = new ParentChecker();
    int themeIndex = -1;
    private int toolbarColor;
    /**
     * Together with pendingItemIndex, remembers which sound action (group 1 ringtone, 2
     * notification, 3 alarm) and which track a request is for while permission dialogs or the
     * system settings screen are open. -1 in both means nothing is pending.
     * requestFileSavePermission, requestWriteSettingsPermission, onActivityResult and
     * onRequestPermissionsResult read and reset them.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so repeated status messages reuse it rather than creating a
     * new toast each time.
     */
    private Toast toast = null;
    /**
     * activeColor tints the transport buttons and time labels and marks an enabled shuffle or
     * repeat mode; inactiveColor marks a mode that is off. Both start at the same value and are
     * replaced by applyToolbarColors, which runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is set as soon as bindService is called, so onStart does not bind a second
     * time while the connection is still on its way; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * The bound playback service, taken from the binder in onServiceConnected and dropped in
     * onDestroy; most controls check it for null and do nothing without it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each flag decides whether its entry is added in onCreateTrackContextMenu and whether the
     * matching group acts in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar and removing
     * it.
     */
    private boolean shareActionVisible = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache records; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the blinking time label, flipped by the blinker on every tick that finds the label.
     */
    private boolean blinkOn = false;
    /**
     * Polls the service once a second while it plays: it moves the seek bar and the current-time
     * label to the service's position and posts itself again on the seek bar with a 1000 ms delay.
     * A position of -1 is shown as 0:00. Nothing runs without a service or seek bar, and the chain
     * ends on the first tick after the service stops playing; syncSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Root of the track-info dialog layout, inflated once in onCreateDialog(2) and searched by
     * onPrepareDialog and onSaveInstanceState for its text views and scroll view.
     */
    private View trackInfoView;
    /**
     * The track-info dialog's contents. showTrackInfo fills them, onPrepareDialog(2) turns each
     * non-empty string into a visible section, and onSaveInstanceState and onCreate carry them
     * through recreation together with the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for dialog 3; set before showDialog(3), cleared when
     * the fetch ends or is cancelled, and saved under GettingTrackInfo so onCreate can tell that a
     * fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null; onPrepareDialog(3) skips the
     * fetch for that URI. It survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager service; the list then
     * comes from that service's broadcasts and is saved to Audio180784_playlist.json, otherwise
     * onCreate builds it directly from resource arrays. onRestart and onStop act on the file only
     * when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next list refresh in onServiceConnected or refreshTrackList may start track
     * 0; both clear it afterwards, and onCreate starts it false.
     */
    private boolean needsRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, kept only while needRefreshAction holds; showRefreshProgress puts
     * a spinner into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the refresh item existed, so onCreateOptionsMenu
     * can show it; saved under StartProgressWhenActionReady.
     */
    private boolean refreshRunning;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list this activity shows. It may be replaced by the service's own list in
     * onServiceConnected or by the playlist manager's list in PlaylistManagerReceiver;
     * isPlayingPlaylist compares it with the service's list to decide whether the controls reflect
     * the service.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingLoader;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent and saved under
     * StatusText so onCreate can show it again.
     */
    private String statusText;

    /**
     * On connection the activity and the service are brought onto one list: a non-empty service
     * list that matches the local one replaces it, so the rows follow the service's current track,
     * and a missing or empty service list receives the local one. A non-empty service list that
     * does not match keeps playing and the local list stays as it is.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service in serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncSeekBar();
            // A paused service playing this list makes the time label blink, as the Paused state
            // broadcast does.
            if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // retryCount is reset and auto-play switched off whenever a list is taken
                        // from or handed to the service here.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts the first track once the service is reachable.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Icons are repainted from the stored preferences, not from the service's list.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and bindRequested stays
            // set until onStop.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is asked to load the records file Audio180784_cache.dat;
     * disconnection also clears the pending loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio180784_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    // Toggles the current time label so it blinks while playback is paused.
    private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
        // Without a time view the tick does nothing and blinkOn keeps its value.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }

        }
    });
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run there, where dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for one track: the title, followed by artist, album and year in
     * parentheses and separated by commas when any exist, then the URI when the item allows
     * sharing it, all placed into the listening_to string. Example: title "Song", no artist, album
     * "Live", year "2001" gives "Song (Live, 2001)". A track without a title contributes only its
     * URI, and a null item passes an empty argument to the string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String text = "";
        String track;
        if (currentItem != null) {
            track = currentItem.title;
            if (track != null && track.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    track = track + " (";
                    if (hasArtist) {
                        track = track + artist;
                        if (hasAlbum) {
                            track = track + ", " + album;
                        }

                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasAlbum) {
                        track = track + album;
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasYear) {
                        track = track + year;
                    }

                    track = track + ")";
                }

                // A shareable item's URI is added after a space.
                if (currentItem.isUrlShareable()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }

                    track = track + currentItem.uri;
                }

                text = track;
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    text = currentItem.uri;
                }
            }
        }

        track = getString(R.string.listening_to, new Object[]{text});
        return track;
    }

    /**
     * First step of the storage permission flow for a sound action. permissionType is the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission
     * request code. With WRITE_EXTERNAL_STORAGE already granted the sound is set at once;
     * otherwise the system request is made directly or after a rationale dialog, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestFileSavePermission(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        // A result other than 0, the granted value, means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            DialogInterface.OnClickListener okListener;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // showConfirmDialog wires this listener to both buttons: -1 is the
                        // positive button and -2 the negative one.
                        switch (whichButton) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio180784.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(this.getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }
        } else {
            // Group ids map to the type codes that setAsRingtone and getRingtoneTypeName expect: 1
            // to 1, 2 to 2 and 3 to 4.
            switch (permissionType) {
                case 1:
                    setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    setAsRingtone(itemIndex, 2);
                    break;
                case 3:
                    setAsRingtone(itemIndex, 4);
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved list from Audio180784_playlist.json,
     * passing maxAge in milliseconds; callers use 86400000 (one day) or 0. The outcome returns as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second makes
     * PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent serviceIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.action.LOAD", null, this, Audio180784_PlaylistManager.class);
        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio180784_playlist.json");
        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    /**
     * Ends a track-info fetch: clears the task and pending track at once, then on the handler's
     * thread removes the progress dialog, fills the dialog fields from the item and the stream
     * information, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            final StreamInfo info = streamInfo;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference. With real stream data the title
                    // gains the current song after a blank line, and a block of server status,
                    // listener counts and bitrate is built. Example: item title "News" and song
                    // "Hour 1" give "News", two line separators, then "Hour 1".
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A serverStatus of 0 selects the offline string, any other value the
                        // online one.
                        trackInfoShoutcast = (info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied, so onPrepareDialog hides those
                    // sections, and the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Tints the shuffle indicator: active colour for SHUFFLE, inactive colour and the plain
     * shuffle icon otherwise. The SHUFFLE case changes only the tint and keeps whatever drawable
     * the button holds.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, repaints the indicator,
     * stores the mode name under PLAYLIST_MODE where getShuffleModePref reads it, and shows
     * statusText as a toast when it is non-empty. Menu callers pass null and get no toast.
     */
    private void setShuffleMode(ShuffleMode mode, String statusText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // The local list is shuffled before the service's list is checked, so a service list
            // that is the same object already shares its order and is not shuffled a second time.
            if (mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // When the service list plays the same tracks in the same order as the local one, it is
            // not shuffled again. With no local list it is always shuffled.
            if (mode == ShuffleMode.SHUFFLE && (this.playlist != null ? !svcPlaylist.hasSameOrder(this.playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        // commit writes the value before returning, so the next getShuffleModePref call reads the
        // new mode.
        SharedPreferences prefs = this.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }

    }

    /**
     * Tints the repeat indicator and picks the repeat-one icon for ONE_TRACK; OFF and any other
     * value use the plain icon in the inactive colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: the service is told through
     * setRepeatMode, the local list field is set, the indicator repainted and the name stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String statusText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }

    }

    /**
     * Row clicks from PlaylistAdapter; a negative index is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
        }

    }

    /**
     * Builds a track's context menu. Each entry's group id names the action and its item id is the
     * track index, which onContextItemSelected reads back. Nothing is added without a list or for
     * an index the list rejects; the info entry needs a non-null item, and the ringtone entry also
     * needs a device with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            int stringResId;
            if (item != null) {
                menu.setHeaderTitle(item.title);
                stringResId = R.string.audio_context_menu_track_info;
                menu.add(6, index, 0, stringResId);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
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

    /**
     * Class names of the parent activities, read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; canWriteSettings is checked
     * again instead, and when the right was granted and a sound action is still pending the flow
     * moves on to the storage permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemIndex != -1) {
                    this.requestFileSavePermission(this.pendingPermissionType, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators. Playback commands go to the
     * service as start intents built from the service's own action strings and class, so play,
     * pause and stop do nothing until the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent serviceIntent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the local list to the service first and asks for its current
                    // index, or 0 with no list, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local cursor moves and the rows are redrawn, and with no list
                // an error toast appears. Next below works the same way.
                if (this.isPlayingPlaylist()) {
                    serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference, not the list's field, so it works before
                // any list exists.
                ShuffleMode shuffleMode = this.getShuffleModePref();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode repeatMode = this.getRepeatModePref();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Dispatches a context-menu choice by group id, with the item id as the track index. An item
     * id of -1 and unknown groups go to the base class; every handled group returns true even when
     * its flag, a missing list or a missing service makes it do nothing. Groups 1 to 3 start the
     * permission flow, 4 shares, 6 opens track info, and 11 to 19 control downloads, playback and
     * saved progress of that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        AudioItem ai;
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            Intent serviceIntent;
            boolean enabled;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Sound actions need two rights in turn: changing system settings, checked
                        // first, and then storage access.
                        enabled = this.canWriteSettings();
                        if (enabled) {
                            this.requestFileSavePermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }

                    handled = true;
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        enabled = this.canWriteSettings();
                        if (enabled) {
                            this.requestFileSavePermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }

                    handled = true;
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        enabled = this.canWriteSettings();
                        if (enabled) {
                            this.requestFileSavePermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }

                    handled = true;
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        serviceIntent = null;
                        if (this.playlist != null) {
                            ai = this.playlist.getItem(index);
                            if (ai != null) {
                                String text = this.buildNowPlayingText(ai);
                                // Falls back to the app name from ArtHelper when the built text is
                                // empty.
                                if (text.length() == 0) {
                                    String radioStationName = ArtHelper.getAppName(this, this.themeIndex);
                                    text = this.getString(R.string.listening_to, new Object[]{radioStationName});
                                }

                                Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                                serviceIntent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (serviceIntent != null) {
                            this.startActivity(serviceIntent);
                        }
                    }

                    handled = true;
                    break;
                case 6:
                    if (this.playlist != null) {
                        ai = this.playlist.getItem(index);
                        if (ai != null) {
                            ai.type.isLiveStream();
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to choose and start the fetch.
                            this.pendingTrack = ai;
                            this.showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                case 11:
                    if (this.playlist != null) {
                        ai = this.playlist.getItem(index);
                        // Only downloadable items that are not live streams are fetched. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent starts it
                        // with the URI. Group 11 asks for AUTOPLAY true and group 12 for false,
                        // and the third startDownload argument follows the same value.
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(ai.uri, false, true);
                            } else {
                                serviceIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", ai.uri);
                                serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", true);
                                this.startService(serviceIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 12:
                    if (this.playlist != null) {
                        ai = this.playlist.getItem(index);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(ai.uri, false, false);
                            } else {
                                serviceIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", ai.uri);
                                serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 13:
                    // Cancelling needs a bound cache service; unlike downloading and deleting,
                    // there is no intent fallback.
                    handled = true;
                    if (this.playlist != null && this.cacheService != null) {
                        ai = this.playlist.getItem(index);
                        if (ai != null) {
                            this.cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                    this.playTrack(index);
                    handled = true;
                    break;
                case 15:
                    this.playTrack(index);
                    handled = true;
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Acts only when the service plays this playlist and the index is its current
                        // track. The intent carries no index, so the service pauses whatever it is
                        // on.
                        boolean isCurrentItem = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isCurrentItem) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }

                    handled = true;
                    break;
                // Same check as group 16, but sends the stop action.
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentItem = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isCurrentItem) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }

                    handled = true;
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // Rewinds a track: the current track of a service playing this list is
                        // seeked to 0 and its stored progress reset, while any other track only
                        // has its stored progress in the cache service set to 0. The rows are
                        // redrawn when either happened.
                        enabled = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (enabled) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                // Deletes the track's cached file through the bound cache service, or by a DELETE
                // intent to it when not bound.
                case 19:
                    if (this.playlist != null) {
                        ai = this.playlist.getItem(index);
                        if (ai != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteFile(ai.uri);
                            } else {
                                serviceIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", ai.uri);
                                this.startService(serviceIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Sets up the controls and the list, restores the track-info and status fields from a saved
     * bundle, then chooses how the playlist is obtained: by asking the playlist manager service
     * when the resources need expansion, by building it from resource arrays otherwise, or, when
     * the manager is already loading or expanding, by waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio180784_activity_title);
        // The music controls layout is inflated into the stub; -1 is View.NO_ID, so the inflated
        // root keeps its own id. A null result hides the stub.
        ViewStub musicControlStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(-1);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility; the other buttons only get this activity as click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }

        ImageButton indicatorRepeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        // Unlike the buttons, the list view is used without a null check, so the content layout
        // must contain it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringInstance = false;
        if (this.themeIndex == -1) {
            this.themeIndex = ArtHelper.getDefaultTitleId(this);
        }

        // Keys here match those written by onSaveInstanceState, including LastBad7Html and
        // GettingTrackInfo.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a fetch was under way before recreation.
            if (this.pendingTrack != null) {
                restoringInstance = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsRefresh = false;
        // While the manager service is already loading or expanding, no new request is made; its
        // broadcast will deliver the list.
        if (!Audio180784_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio180784_track_types, R.array.Audio180784_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age passed is 86400000 ms (24 hours) normally and 0 when the info dialog
                // was showing or a fetch was being restored.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || restoringInstance) {
                    maxAge = 0L;
                }

                this.loadPlaylistWithMaxAge(maxAge);
            } else {
                // A list that needs no expansion is built here from the file, title, description
                // and type arrays, tagged with this class's name and the stored modes, and shown
                // at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audio180784/playlist_645972_633959_180784";
                PlaylistExpander tracks = expander.fromResources(this, R.array.Audio180784_track_files, R.array.Audio180784_track_titles, R.array.Audio180784_track_descriptions, R.array.Audio180784_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleModePref();
                tracks.repeatMode = this.getRepeatModePref();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshTrackList();
            }
        } else {
            // On a fresh start the expansion flags are computed from the resources; a restored
            // instance keeps its bundled values.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio180784_track_types, R.array.Audio180784_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio180784_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // while this screen is shown.
        this.setVolumeControlStream(3);
        LinearLayout adViewLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adViewLayout);
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyToolbarColors to take the active colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track details in trackInfoView, 3 is an
     * indeterminate progress dialog shown while the details are fetched. Each is created once per
     * id and filled by onPrepareDialog every time it is shown; removeDialog(3) discards the
     * progress dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState and
                // onPrepareDialog stop treating the dialog as open.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, okListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the pending track;
                // with no task running, the dialog is only cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) or removed; refresh is kept only when needRefreshAction
     * holds, and a spinner requested earlier through refreshRunning is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (this.shareActionVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshRunning) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    /**
     * Cancels any track-info fetch and drops the service reference after the base class has run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
    }

    /**
     * Handles options-menu items. Refresh stores the scroll position and asks the manager to
     * expand the list again. Share builds a text from the service's now-playing text and shareable
     * URI, or from the local current track, falling back to the app name. The shuffle items leave
     * handled false, so they also reach the base class; the repeat items count as handled only
     * with a list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String createdText;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh:
                this.savePlaylistPosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                createdText = "";
                // The service's text is used only once it has prepared a track, and the no_track
                // string counts as no text.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String playingText = this.audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(this.getString(R.string.no_track))) {
                        createdText = this.getString(R.string.listening_to, new Object[]{playingText});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (createdText.length() > 0) {
                            createdText = createdText + " ";
                        }

                        createdText = createdText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    createdText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (createdText.length() == 0) {
                    String radioStationName = ArtHelper.getAppName(this, this.themeIndex);
                    createdText = this.getString(R.string.listening_to, new Object[]{radioStationName});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", createdText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                createdText = this.getString(R.string.no_current_track);
                Toast.makeText(this, createdText, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the scroll position and current track before the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 each section of the info view (heading, divider line and text) is shown with
     * its string, or set GONE when the string is null or empty; only the title falls back to
     * track_has_no_title. For dialog 3 the fetch for pendingTrack is started, or the dialog
     * removed when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are applied only while showingTrackInfo holds, so a dialog shown otherwise
            // keeps its previous contents.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the offset saved in onSaveInstanceState.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (this.pendingTrack != null) {
                final AudioItem ti = this.pendingTrack;
                // Live streams get server metadata from MetadataFetchTask; other tracks have their
                // tags read from an asset or a file.
                if (ti.type.isLiveStream()) {
                    // A stream whose last fetch failed is not asked again; the dialog opens at
                    // once with empty stream information.
                    if (this.isNewBadHtml(ti.uri)) {
                        this.pendingTrack = ti;
                        MetadataFetchTask.Callback listener = new MetadataFetchTask.Callback() {
                            @Override
                            public final void onMetadataFetched(MetadataFetchTask task, StreamInfo result) {
                                // A stream whose status could not be read is remembered, so it is not asked again.
                                if (result == null) {
                                    lastBadHtml = ti.uri;
                                }
                                onTaskCompleted(result, ti.uri);
                            }

                            // Any result that is not a StreamInfo becomes StreamInfo.empty(), so
                            // showTrackInfo never receives null.
                            public final void onTaskCompleted(Object result, String url) {
                                showTrackInfo(ti, result instanceof StreamInfo ? (StreamInfo) result : StreamInfo.empty());
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{ti.uri});
                    } else {
                        this.showTrackInfo(ti, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrack = ti;
                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public final void onTrackInfoRead(TrackInfoTask task, AudioItem tags) {
                            onTaskCompleted(tags, ti.uri);
                        }

                        public final void onTaskCompleted(Object result, String url) {
                            showTrackInfo(ti, result instanceof StreamInfo ? (StreamInfo) result : StreamInfo.empty());
                        }
                    };
                    // Asset tracks are read by AssetFetchTask from an AssetFileDescriptor; other
                    // URIs go to FileFetchTask.
                    if (ti.isAsset()) {
                        AssetFetchTask ft = new AssetFetchTask(listener);
                        this.trackInfoTask = ft;

                        try {
                            String assetUrl = ti.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets are opened relative to the playlist's folder when it has one:
                            // folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetUrl = folder + "/" + assetUrl;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetUrl);
                            ft.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileFetchTask ft = new FileFetchTask(listener);
                        this.trackInfoTask = ft;
                        ft.execute(new String[]{ti.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored preferences each time
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        MenuItem subMenuItem;
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = this.getShuffleModePref();
                subMenuItem = null;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = this.getRepeatModePref();
                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                }

                subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Second half of requestFileSavePermission: request codes 1 to 3 are the sound groups, and
     * grantResults[0] of 0 means granted, after which the sound is set for pendingItemIndex. Other
     * codes go to the base class. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For lists that need expansion, calls AdLoader.refresh and asks the manager for the list
     * again by its stored status: EXPANDED starts a new expansion, SAVED reloads the file with a
     * 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio180784_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state under the keys onCreate reads back. The dialog's scroll offset is
     * read from the view only while the dialog is showing, and the pending track is written only
     * while a fetch is under way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollContainer = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                this.trackInfoScrollY = scrollContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service unless it is bound or a bind is pending, registers the three
     * receivers unless they already exist, and syncs the seek bar. Player type 0 is sent with the
     * start action, and BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent audioIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
            this.bindService(audioIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track changes and errors,
            // all handled by AudioServiceReceiver.
            filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Playlist manager broadcasts for load, failed load, save, expansion and errors,
            // handled by PlaylistManagerReceiver.
            filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.syncSeekBar();
    }

    /**
     * Mirrors onStart: asks the manager to save the list when it is expandable and the manager is
     * not already saving or expanding, cancels the cache task, unbinds, unregisters the receivers,
     * stops the blink and drops the cached title and seek-bar views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio180784_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A completed or pending bind is undone. Clearing bindRequested lets the next onStart bind
        // again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.stopTimeBlink();

        // With titleView null, the next syncSeekBar sets the title from the service again.
        this.titleView = null;
        this.progressBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Applies colours from the toolbar swatch: a primary colour other than -1 becomes the
     * music-controls background, and the dark colour is passed on as the new active colour, with
     * -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(primaryDarkColor);
    }

    /**
     * Overrides the base method with an empty body.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * First step for a sound action when the app may not change system settings: a confirm dialog
     * whose OK button opens the system write-settings page for this package with request code 50,
     * where onActivityResult continues. Cancel, back or any other button drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int itemIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingItemIndex = itemIndex;
        String buttonLabel = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case -2:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixvalia.art.com.Siri.Siri.Voice"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        this.showConfirmDialog(buttonLabel, confirmListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons, so it switches on the button id; cancelling the
     * dialog calls onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onButtonClickListener).setNegativeButton(android.R.string.cancel, onButtonClickListener).setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service plays
     * this list, play otherwise. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null URI that differs from the last failed stream URI; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Shows a short toast for non-empty text, creating the shared toast on first use; duration 0
     * is Toast.LENGTH_SHORT.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Picks the control colours and applies them. The active colour is primaryDarkColor, or with
     * -1 the icon colour of the toolbar theme, kept unchanged when there is no toolbar theme. The
     * inactive colour is derived from it through the same theme, or equals it. Buttons and time
     * labels take the active colour; both indicators start inactive until the mode icons are
     * repainted.
     */
    private void applyToolbarColors(int primaryDarkColor) {
        if (primaryDarkColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            this.activeColor = primaryDarkColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.activeColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }

    }

    /**
     * Hands a track to SetRingtoneService as ringtone (1), notification (2) or alarm sound (4),
     * together with the playlist folder. It refuses with a toast when external storage is not
     * mounted, there is no list, the index is invalid or its item null, the item is a live stream,
     * or a ringtone is asked for on a device without a phone radio.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem ai = null;
                if (this.playlist.isValidIndex(index)) {
                    ai = this.playlist.getItem(index);
                }

                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (this.isPhoneCapable() || ringtoneType != 1) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_ITEM", ai);
                        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Makes index current locally and, when the adapter yields an item and a service is at hand,
     * hands the list to the service and starts that index. The title view is dropped so
     * syncSeekBar refreshes the title. If the connection is not up, the same intent is used to
     * bind; otherwise the seek bar is synced.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(index);
        }

        if (ai != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.syncSeekBar();
            }
        }

    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Names a type code for messages; any code other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String resultText = "";
        switch (type) {
            case 1:
                resultText = this.getString(R.string.ringtone);
                break;
            case 2:
                resultText = this.getString(R.string.notification_sound);
                break;
            case 4:
                resultText = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return resultText;
    }

    /**
     * Asks the playlist manager service to rebuild the list from the four resource arrays and save
     * it afterwards. A playlist carrying this activity's name, source, stored modes and owner
     * class is first set as the manager's current list. The spinner is shown until the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio180784_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio180784/playlist_645972_633959_180784";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModePref();
        expander.repeatMode = this.getRepeatModePref();
        expander.ownerClassName = this.getClass().getName();
        Audio180784_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180784_track_files);
        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180784_track_titles);
        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180784_track_descriptions);
        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180784_track_types);
        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio180784_playlist.json");
        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.showRefreshProgress();
    }

    /**
     * Stores the text in statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Binds the current list to the view, creating the adapter on first use, and scrolls to the
     * position saved under listIndex. If needsRefresh is set and a service is bound, the first
     * track is started when the service is stopped, or paused on a different list; the flag is
     * then cleared.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio180784));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int firstVisibleItemPosition = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstVisibleItemPosition);
                }
            }

            if (this.needsRefresh && this.playlist != null && this.audioService != null) {
                boolean needReset = false;
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||: stopped alone is enough, while paused also needs a
                // non-matching list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    needReset = true;
                }

                if (needReset) {
                    this.playTrack(0);
                }

                this.needsRefresh = false;
            }
        }

    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. Enum.valueOf never returns null and
     * throws IllegalArgumentException for an unknown stored name, so the fallback chain below runs
     * only if getSharedPreferences yields null.
     */
    private RepeatMode getRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same as getRepeatModePref for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL
     * as the default.
     */
    private ShuffleMode getShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves to this activity's own preferences the first fully visible row (0 when none is fully
     * visible) and, with a list, its player state name and current index. refreshTrackList reads
     * listIndex back.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The central test of this class: true only when a service is at hand and its list matches the
     * local one. Seek bar, buttons, blinking and every service broadcast are ignored otherwise.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no separate right is needed, so the result is true; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, meaning no phone radio; without a
     * telephony manager the device counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        boolean answer = true;
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == 0) {
                answer = false;
            }
        }

        return answer;
    }

    /**
     * Shows the spinner in the refresh item if it exists; otherwise remembers the request in
     * refreshRunning for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshRunning = false;
        } else {
            this.refreshRunning = true;
        }

    }

    /**
     * Restores the refresh icon and clears any remembered request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.refreshRunning = false;
    }

    /**
     * Re-reads the seek bar and, when the service plays this list, enables it and fills it from
     * the service: maximum from the duration, progress and current time from the position (0 and
     * 0:00 for -1), total time (0:00 for -1), and the title when the view was dropped. While
     * playing it starts the once-a-second updater. Otherwise the bar is disabled.
     */
    private void syncSeekBar() {
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.progressBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }

                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the setProgress calls made by this class do not
                        // loop back into seekTo; the time label follows the drag even if the
                        // service has moved to another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons follow the service's playing state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.progressBar.setEnabled(false);
            }
        }

    }

    /**
     * Saves the list: it becomes the manager's current list before the SAVE request for
     * Audio180784_playlist.json is sent.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.action.SAVE", null, this, Audio180784_PlaylistManager.class);
        serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio180784_playlist.json");
        Audio180784_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * True when the cache service is bound, the URL is non-empty and a file exists at the cache
     * service's path for it.
     */
    private boolean cachedFileExists(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getPath(url)).exists();
    }

    // Hands the new playlist to the service; if the service already plays the same list, the current track is carried over.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.resetComparison();
                // When the service already holds the activity's current list object, the new list
                // keeps its own index. Otherwise a service list that does not match the new one is
                // left alone and nothing is handed over.
                if (!current.isSameInstance(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    // The service list's current index is kept when its item is the one the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. Example: the service plays an item at
                    // index 4 of its list and the new list holds it at 6, so index becomes 6. An
                    // index not found stays -1 and is not applied.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list records the service's playback state.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleModePref());
        updateRepeatIcon(getRepeatModePref());
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stopping needs the time view, and leaves the label visible whatever phase the blink was in.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the bar and the time label after a stop.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Runs in the background to bring the cache records of the listed tracks in line with storage
     * and playback. It returns whether any record changed, and onPostExecute then redraws the rows
     * unless the task was cancelled. Each loop checks isCancelled before an item, so cancelling in
     * onStop stops it between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // The two flags come from CachePolicy.isStorageAvailable and
                // isAutoDownloadEnabled: the first decides whether a downloaded record may stay
                // marked downloaded, the second whether queued items are started.
                boolean autoDelete = CachePolicy.isStorageAvailable();
                boolean queueMode = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's item.
                    AudioItem curItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(curItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A record marked downloaded is unmarked unless storage is
                                // available and the cached file exists.
                                if (cacheItem.downloaded && !(autoDelete && cachedFileExists(url))) {
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started without autoplay; otherwise a PLAYING or
                                // STREAMING record that is not the service's current track is set
                                // to STOPPED.
                                if (queueMode && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrentItem)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of a matching service gets STREAMING, PLAYING or
                            // PAUSED from the service state; a stopped service leaves its record
                            // as it is.
                            if (matches && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url) && cacheService.getItem(url).downloaded && !(autoDelete && cachedFileExists(url))) {
                                cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Registered from onStart to onStop for RINGTONE_SET and ERROR broadcasts from
     * SetRingtoneService.
     */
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
     * Receives playlist manager results. LOADED and EXPANDED adopt the manager's current list with
     * the stored modes, hand it to the service and redraw; LOADED also saves it and resyncs the
     * seek bar, EXPANDED also hides the spinner. NOT_LOADED starts an expansion, SAVED is ignored,
     * and ERROR hides the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;
            PlaylistStatus status;
            if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean svcMatchesPlaylist = true;
                // Checked against the old list before it is replaced: false with no service or
                // when the service holds a different non-null list, true when the service has no
                // list or a matching one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    svcMatchesPlaylist = false;
                }

                RepeatMode savedRepeatMode = getRepeatModePref();
                ShuffleMode savedShuffleMode = getShuffleModePref();
                Playlist p = Audio180784_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylistFile();
                    // When the service was on the old list, it gets the new one outright, even
                    // where syncServicePlaylist left it alone.
                    if (svcMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    syncSeekBar();
                    // A paused service on this list makes the time label blink, as on connection.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean svcMatchesPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    svcMatchesPlaylist = false;
                }

                RepeatMode savedRepeatMode = getRepeatModePref();
                ShuffleMode savedShuffleMode = getShuffleModePref();
                Playlist p = Audio180784_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (svcMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180784.PlaylistManager.broadcast.ERROR".equals(action)) {
                    statusString = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // Enum.valueOf throws IllegalArgumentException for a status name it does
                        // not know.
                        status = PlaylistStatus.valueOf(statusString);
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
    }

    /**
     * Receives playback service broadcasts, all ignored unless the service plays this list. State
     * changes update buttons, blinking, progress and title and then redraw the rows; position
     * changes move the bar; text changes update the title; errors show their message as the title;
     * TRACK_CHANGED needs nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                String statusString;
                if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATE");
                    intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state extra: NullPointerException
                    // for null, IllegalArgumentException otherwise.
                    PlaybackState audioServiceState = PlaybackState.valueOf(stateString);

                    switch (audioServiceState) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            // After a stop the title is blanked unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing a new track: title from the service, pause button shown,
                            // blink stopped, bar and time reset.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            syncSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // Seeks made elsewhere arrive with the new position, default 0.
                        int seekPosition = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    statusString = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track; a non-empty text arriving while
                    // the service is stopped becomes empty, unless the title already shows
                    // no_track.
                    if (statusString != null && statusString.length() != 0) {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusString = "";
                        }
                    } else {
                        statusString = getString(R.string.no_track);
                    }

                    setTrackTitle(statusString);
                } else if (!"com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR".equals(action)) {
                        statusString = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
                        if (statusString != null) {
                            setTrackTitle(statusString);
                        }
                    }
                }
            }

        }
    }
}
