/*
 * Runs an Android screen that lists a playlist of audio tracks and controls their playback through
 * a bound AudioService, with an AudioCacheService tracking downloaded and cached copies. The
 * playlist is either built straight from four parallel resource arrays or, when those arrays need
 * expanding, requested from Audio172522_PlaylistManager, which loads, expands and saves a JSON
 * file and answers through broadcasts handled by PlaylistManagerReceiver. Buttons, list taps and
 * context menu entries turn into start intents for AudioService, and AudioServiceReceiver turns
 * the service's broadcasts back into seek bar, button, time and title updates. Shuffle and repeat
 * modes live in a shared preferences file and are re-read whenever indicators or menus are
 * refreshed. onStart binds the service and registers the receivers, and onStop unbinds,
 * unregisters and saves the playlist.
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

public class Audio172522 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sFirstShow = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached, passing this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate replaces it with ArtHelper.getDefaultTitleId; the share actions pass
     * it to ArtHelper.getAppName to build the fallback text when nothing better is available.
     */
    int colorTheme = -1;
    /**
     * Set by onToolbarSwatchReady from a toolbar color other than -1 and painted as the background
     * of the controls bar.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved in the instance state and put back in onCreate, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string before blanking the
     * title.
     */
    private String statusText;
    /**
     * Filled in by audioConnection once the bind completes and set back to null in onDestroy;
     * almost every method checks it for null first, because user actions and broadcasts can arrive
     * before the connection is made.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection; cacheService is what the code actually tests before
     * calling the cache service.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Both receivers are created and registered in onStart and unregistered and set to null in
     * onStop, so a null value here means "not registered" and stops onStart from registering a
     * second copy.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background sync never reports back to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold what the track info dialog displays. showTrackInfo fills them,
     * onPrepareDialog copies them into the dialog views, and they are saved and restored across
     * recreation so the dialog can be rebuilt with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up. It is saved as
     * a parcelable; when it comes back non-null, onCreate loads the playlist with a maximum age of
     * 0 instead of the normal one.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Fetch started by onPrepareDialog for dialog 3. It is cancelled when that dialog is cancelled
     * or the activity is destroyed, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null. isNewErrorHtml compares
     * against it so the same stream is not queried again, and it is kept across recreation under
     * the key "LastBad7Html". Being volatile, a write is visible to any thread that reads it
     * afterwards.
     */
    volatile String lastErrorHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded through
     * the playlist manager. It decides whether onCreate loads instead of building the playlist,
     * whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList call starts track 0; both clear it
     * after acting. onCreate sets it to false.
     */
    private boolean pendingPlaybackRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, used to show an indeterminate spinner. It is null before
     * the menu exists or when the menu drops the refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null; onCreateOptionsMenu
     * applies it once the item exists. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK button and cancel listener set it
     * back to false.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. After the service connects, this may be the very instance the
     * service holds, so index and mode changes made here can reach the player directly.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheStatusHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingRequestCode holds the command (1 ringtone, 2 notification sound, 3 alarm sound) and
     * pendingRequestParam the track index while a permission prompt is outstanding. Both go back
     * to -1 once the command runs, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestParam = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active icons and text; it starts at this fixed value until applyThemeColors
     * resolves a color from the theme or toolbar.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set once the connection arrives, bindRequested as soon as bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries built in onCreateTrackContextMenu and their
     * handlers in onContextItemSelected, and the last one decides whether the share action appears
     * in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * State the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; fetch callbacks use it
     * to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object out of the binder's serviceRef; it has to be assigned
            // before updateSeekBar and isPlayingPlaylist run below, since both read audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is already paused on this playlist when the screen connects, the time
            // label resumes blinking as it would after a live pause.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) blinkController.start();
            }
            // Reconciles the two playlists. If the service holds a non-empty list that matches
            // ours, the screen adopts the service's instance so its current index and state carry
            // over. If the service has no list or an empty one, ours is handed over. A non-empty
            // list that does not match is left alone. In each handover, retries are reset and
            // autoplay is turned off.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if ((playlist2 != null) && (playlist2.size() != 0)) {
                    if (playlist.matches(playlist2)) {
                        playlist = playlist2;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist2);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A playback start deferred by refreshList or onCreate can only happen now, once
                // the service exists.
                if (pendingPlaybackRefresh) {
                    playTrackAt(0);
                    pendingPlaybackRefresh = false;
                }
            }
            // Indicators are redrawn from the stored preferences because the service may have been
            // started by another screen with other modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the bound cache service and asks it to load its state from
            // "Audio172522_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestLoad("Audio172522_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cached load status is dropped together with the connection.
            cacheStatusHolder = null;
        }
    };

    // Blinks the current time while playback is paused
    private RepeatingTimer blinkController = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility and then the stored flag, so with blinkVisible false the
            // first tick hides the label, the second shows it, and so on while the timer runs.
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service position into the seek bar and label. A position of -1 means there
            // is none and the label falls back to "0:00". The runnable posts itself again after
            // 1000 ms only while the service reports playing, so the loop ends on its own after a
            // pause or stop, and updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts and the
     * parentheses when all three are empty, then appends the URI when the item allows sharing it.
     * Without a title the URI is used alone, and a null item gives "". For example, title "Song",
     * no album, artist "A" and year "1999" give "Song (A, 1999)". The result is then wrapped in
     * the listening_to string resource.
     */
    private String formatListeningText(AudioItem item) {
        String nowPlaying;
        if (item != null) {
            String track = item.title;
            if ((track != null) && (track.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                StringBuilder sb = new StringBuilder(track);
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) sb.append(", ").append(artist);
                        if (hasYear) sb.append(", ").append(year);
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) sb.append(", ").append(year);
                    } else if (hasYear) sb.append(year);
                    sb.append(")");
                }
                nowPlaying = sb.toString();
                if (item.isUrlShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Storage write permission is needed before SetRingtoneService is started. With it already
     * granted, the command runs at once and the pending values are cleared. Without it, the
     * request goes either straight to the system or through a rationale dialog first, with the
     * command number used as the request code, so onRequestPermissionsResult knows the ringtone
     * type and reads the track index from pendingRequestParam.
     */
    private void saveToStorageWithPermission(final int commandId, int audioIdx) {
        pendingRequestCode = commandId;
        pendingRequestParam = audioIdx;
        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read at click time rather than
                                        // commandId; both hold the same value unless another
                                        // request has replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Audio172522.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestParam = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestParam = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, commandId);
            }
        } else {
            // Command numbers match the context menu groups: 1 ringtone, 2 notification sound, 3
            // alarm sound. Any other number does nothing, but the pending values are still
            // cleared.
            switch (commandId) {
                case 1:
                    startSetRingtone(audioIdx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(audioIdx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(audioIdx, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestParam = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. PlaylistManagerReceiver takes in the manager's current playlist on a LOADED
     * broadcast and falls back to expandPlaylist on NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.action.LOAD",
                null, this, Audio172522_PlaylistManager.class);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME",
                "Audio172522_playlist.json");
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the fetch callbacks. It clears the fetch fields at once, then posts the dialog
     * work to the main thread. There the progress dialog is removed, the track info fields are
     * filled and the details dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // Compared by identity with the shared empty StreamInfo. In that case, or with
                    // null, only the item title is shown and the stream status section stays
                    // empty, so onPrepareDialog hides it.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            // The song currently playing on the stream follows the item title
                            // after one blank line (two line separators).
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream status block one line each: online or offline (from a
                        // non-zero serverStatus), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = (info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Album, artist and year are cleared here, so onPrepareDialog hides their rows
                    // for every result shown this way.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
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

    /**
     * Shuffle on only re-tints the existing drawable with the active color; any other mode
     * restores the plain shuffle drawable and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's. The service's list is
     * shuffled only when there is no local list or its order differs from the local one, so when
     * both fields hold the same instance it is shuffled once, not twice. The mode name is then
     * committed under PLAYLIST_MODE, and the toast appears only for a non-empty message, so the
     * options menu, which passes null, changes the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist playlist2;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        } else {
            playlist2 = null;
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!playlist2.hasSameOrder(playlist))) playlist2.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getSharedPreferences(
                "com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity",
                0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // commit writes synchronously, so loadShuffleMode called right after returns the
                // new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) showToast(msg);
    }

    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ only by tint; ONE_TRACK switches to
     * the repeat-one drawable. Each branch sets the drawable again because a previous mode may
     * have swapped it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first so playback follows it even when the screen has no playlist.
     * The mode is then mirrored into the local playlist and indicator and committed under
     * REPEAT_MODE; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getSharedPreferences(
                "com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity",
                0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) showToast(msg);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when flag is true and the service
     * is working on this screen's playlist, so a service busy with another list leaves the play
     * button showing here.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean playing = flag && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true for a non-null value that differs from lastErrorHtml; null gives false.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null) && (!html.equals(lastErrorHtml));
    }

    /**
     * On Android M and later, setting a sound needs the write-settings permission, which is
     * granted on a system settings screen rather than by a prompt. The dialog opens that screen
     * for this package with request code 50, and onActivityResult checks again and carries on with
     * the stored command and track index.
     */
    private void requestSettingsPermission(int commandId, int audioIdx) {
        pendingRequestCode = commandId;
        pendingRequestParam = audioIdx;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.ixvalia.art.com.Siri.Siri.Voice"));
                                startActivityForResult(permIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestParam = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestParam = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the current track when it is the same list
    private void syncPlaylistState(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over as it is. When the
        // service's list is the screen's own instance, the index search is skipped and only the
        // state is copied. Otherwise a list that does not match the new one makes the method
        // return without touching the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.resetComparison();
                if (!current.isSameInstance((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at that index is the one playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. For example, service index 2 with the playing item found by
                    // URI at position 5 of the new list gives index 5; an index that is not valid
                    // leaves the new list's own index alone.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player state so list rows and saveListState reflect
                // what is actually happening.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated messages replace the text instead of queueing one
     * toast per message.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio172522.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "derive from the theme". The active color then comes from the icon color
     * of the toolbar theme, or stays as it was when that attribute does not resolve. The inactive
     * color starts equal to the active one and is then derived from it through the toolbar theme.
     * Transport controls and times get the active tint and both mode indicators the inactive one,
     * so callers redraw the indicators afterwards to show the real modes.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(
                        Audio172522.this, toolbarTheme));
            }
        } else {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(
                Audio172522.this, toolbarTheme), activeColor);
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for the ringtone type only, that the device has telephony. Each
     * failed check ends with its own long toast; only when all pass is SetRingtoneService started
     * with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int audioIdx, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(audioIdx)) {
                    audioItem = playlist.getItem(audioIdx);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio172522.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio172522.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio172522.this, SetRingtoneService.class);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio172522.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio172522.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio172522.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * The item is looked up through the adapter at pos, so nothing plays unless the list adapter
     * exists and returns an item, and the service must be set as well. The playlist is handed to
     * the service and a play intent carries the track index.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", pos);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar load the now playing
                // text again, because it only sets the title while the view is null.
                trackTitleView = null;
                // When the bind is not complete yet, the same play intent is used to bind, and
                // audioConnection refreshes the controls on arrival; otherwise they are refreshed
                // now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Callers pass only the three RingtoneManager types used by the context menu; anything else
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Publishes an empty playlist template through the manager's static setCurrentPlaylist before
     * starting it, carrying name, modes and owner class. The EXPAND intent gives the resource ids
     * of the four parallel arrays (files, titles, descriptions, types) and the JSON file to save
     * to afterwards. The spinner shown here is hidden on the EXPANDED broadcast or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio172522_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio172522.this);
        expander.name = "Audio172522/playlist_645972_633959_172522";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio172522_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio172522_track_files);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio172522_track_titles);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio172522_track_descriptions);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio172522_track_types);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME",
                "Audio172522_playlist.json");
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * statusText is stored before the view lookup so the text survives even when the controls
     * layout is missing.
     */
    private void setTrackTitle(String t) {
        statusText = t;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(t);
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist, then
     * scrolls to the row saved by saveListState. A deferred playback start goes ahead only when
     * the service is stopped, or paused on a different playlist, so a paused session of this
     * playlist is not restarted; the flag is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio172522));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // These are the activity's own preferences, separate from the shared file that holds
            // the shuffle and repeat modes.
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                int listIndex = sp.getInt(
                        "listIndex",
                        0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((pendingPlaybackRefresh) && (playlist != null) && (audioService != null)) {
                Playlist playlist2 = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.matches(playlist2);
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!isThisPlaylist))) {
                    playTrackAt(0);
                }
                pendingPlaybackRefresh = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF; valueOf throws IllegalArgumentException on an unknown
     * stored name and never returns null, so the fallback chain below applies only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences(
                "com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity",
                0);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default; the
     * playlist and service values are used only when no preferences object comes back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences(
                "com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity",
                0);
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0. With a
     * playlist it also saves the player state name and current index, in the activity's own
     * preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells whether the service is working on this screen's playlist, not whether audio is
     * actually playing; it is false while either side is missing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                (Settings.System.canWrite(this)) : true;
    }

    /**
     * Telephony is assumed when no TelephonyManager is returned; only a reported phone type of
     * NONE counts as a device without it.
     */
    private boolean hasTelephony() {
        boolean tel = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                tel = false;
            }
        }
        return tel;
    }

    /**
     * Without the menu item the request is remembered, and onCreateOptionsMenu shows the spinner
     * when the item appears.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on each call because onStop drops it. The bar is enabled only while
     * the service is on this playlist. Once the track is prepared, the duration becomes the bar
     * maximum and both times are shown ("0:00" for -1), and the one-second progress loop starts if
     * audio is playing. The change listener is installed again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. A seek reaches the service only while it is on this
                        // playlist, but the label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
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
     * The playlist is published through the manager's static slot before the SAVE intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.action.SAVE",
                null, this, Audio172522_PlaylistManager.class);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME",
                "Audio172522_playlist.json");
        Audio172522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 comes back from the write-settings screen opened by requestSettingsPermission.
        // If the permission is now granted and a command is pending, the storage check runs next;
        // otherwise the pending command is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestParam != -1)) {
                        saveToStorageWithPermission(pendingRequestCode, pendingRequestParam);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestParam = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the screen's playlist to the service and starts at its current index, or 0
        // without a playlist, with player type 0. Pause and stop only send the matching action.
        // Prev and next control the service while it is on this playlist; otherwise they move the
        // local index and redraw the list without starting playback.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between two modes, and the repeat indicator cycles
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each reading the current mode from
                // preferences first.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * The item id is the track index, as set by onCreateTrackContextMenu, and the group id selects
     * the action. Groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info,
     * 11 download and play, 12 download, 13 stop download, 14 and 15 play, 16 pause, 17 stop, 18
     * restart from zero, 19 delete the cached copy. Only groups 1 to 4 and 6 are added by this
     * class. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound passes two gates: on Android M and later the write-settings
                    // permission first, then the storage permission inside
                    // saveToStorageWithPermission, and only then SetRingtoneService.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageWithPermission(1, id);
                        } else {
                            requestSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageWithPermission(2, id);
                        } else {
                            requestSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageWithPermission(3, id);
                        } else {
                            requestSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // The intent stays null after either error toast, so nothing is launched;
                        // the app-name fallback applies when the formatted text is empty.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = formatListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ArtHelper.getAppName(this, colorTheme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio172522.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio172522.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            // Showing the progress dialog makes onPrepareDialog start the fetch
                            // for gettingTrackInfoItem, so the field has to be set first.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Downloads apply only to downloadable items that are not live
                            // streams. A bound cache service is called directly; otherwise a
                            // DOWNLOAD intent starts it with the same URI, and the autoplay flag
                            // is true here and false in the download-only group 12.
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                            false,
                                            true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                            false,
                                            false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(id);
                    break;
                case 15:
                    playTrackAt(id);
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause and stop act only on the track the service is playing from this
                        // playlist; they reset retries and turn autoplay off before sending the
                        // action.
                        if ((playlist != null) && (playlist.matches(audioService.getPlaylist()))) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.matches(audioService.getPlaylist()))) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            // Restart from zero seeks the live track to 0 when it is the current
                            // one on this playlist; in every other case only the stored progress
                            // in the cache service is reset. The list is redrawn only when
                            // something changed.
                            if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                changed = true;
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }
                            } else if (cacheService != null) {
                                changed = true;
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, then gets the playlist. While the
        // manager is already loading or expanding nothing new is started: on a fresh start only
        // the flags are worked out, and the spinner shows if it is expanding. Otherwise an
        // expandable playlist is loaded from its JSON file, and a plain one is built straight from
        // the resource arrays and shown.
        super.onCreate(savedInstanceState);
        boolean waitToLoadPlaylist = false;
        setToolbarTitle(R.string.Audio172522_activity_title);
        ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlViewStub != null) {
            controlViewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controlViewStub.setInflatedId(-1);
            View inflated = controlViewStub.inflate();
            if (inflated == null) controlViewStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorTheme == -1) {
            colorTheme = ArtHelper.getDefaultTitleId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info dialog that was open or being fetched before recreation makes the
            // playlist load below pass a maximum age of 0.
            waitToLoadPlaylist = (gettingTrackInfoItem != null) || (showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaybackRefresh = false;
        if (!Audio172522_PlaylistManager.isLoadingOrExpanding(Audio172522.this)) {
            playlistExpandable = Playlist.isExpandable(
                    Audio172522.this,
                    R.array.Audio172522_track_types,
                    R.array.Audio172522_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // 86400000 ms is 24 hours; this value is used unless a track info dialog is being
                // brought back.
                if ((!showingTrackInfo) && (!waitToLoadPlaylist)) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio172522.this);
                expander.name = "Audio172522/playlist_645972_633959_172522";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(Audio172522.this,
                        R.array.Audio172522_track_files,
                        R.array.Audio172522_track_titles,
                        R.array.Audio172522_track_descriptions,
                        R.array.Audio172522_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        Audio172522.this,
                        R.array.Audio172522_track_types,
                        R.array.Audio172522_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio172522_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        Audio172522.this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs built here are managed and cached: onCreateDialog runs once per id and
        // onPrepareDialog on every showDialog, which is why both dialogs are removed with
        // removeDialog when they must be rebuilt.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(Audio172522.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio172522.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio172522.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon; without the share flag it is
        // removed. The refresh item is kept only when the playlist can be expanded, and a spinner
        // requested earlier is applied now that the item exists.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer and any running fetch are stopped so neither reaches this activity after
        // it is destroyed.
        if (blinkController != null) blinkController.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the service when its track is prepared: the now playing
                // text, unless it is the no_track placeholder, followed by the item's URI when it
                // may be shared. Without a prepared track it comes from the playlist's current
                // item. An empty result falls back to the app name.
                String shareText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isUrlShareable())) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = formatListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ArtHelper.getAppName(this, colorTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position before expanding, so refreshList can scroll back to it
                // when the EXPANDED broadcast arrives.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            // handled stays false for the shuffle entries, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshList can restore
        // the position when the screen comes back.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the details dialog, each section's heading, divider and text are shown only when its
        // string is non-empty and hidden otherwise; the title falls back to track_has_no_title.
        switch (id) {
            case 2: {
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            trackTitle.setText(trackInfoTitle);
                        } else {
                            trackTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }


                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the scroll is applied after the new text has been laid
                                // out; scrolling earlier would be clamped to the old content
                                // height.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Starts the fetch behind the progress dialog. A live stream is queried for
                // metadata unless its URI is the one stored in lastErrorHtml, in which case the
                // empty result is shown directly. Other items have their tags read from an asset
                // or a file, but both callbacks drop the tags and show only the item's own fields.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewErrorHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Callback() {
                                @Override
                                public void onMetadataFetched(MetadataFetchTask task, StreamInfo info) {
                                    // A stream whose status could not be read is remembered, so it is not asked again.
                                    if (info == null) {
                                        lastErrorHtml = audioItem.uri;
                                    }
                                    taskCompleted(info);
                                }

                                public void taskCompleted(final StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            });
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = audioItem;
                        final TrackInfoTask.Callback callback =
                                new TrackInfoTask.Callback() {
                                    @Override
                                    public void onTrackInfoRead(TrackInfoTask task, AudioItem tags) {
                                        taskCompleted(null);
                                    }

                                    public void taskCompleted(final StreamInfo info) {
                                        showTrackInfo(audioItem, null);
                                    }
                                };
                        if (audioItem.isAsset()) {
                            AssetFetchTask assetTask = new AssetFetchTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                // Assets are opened relative to the playlist folder when there is
                                // one; folder "music" and URI "a.mp3" open "music/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio172522.this,
                                                    getString(R.string.error_getting_track_info_asset,
                                                            audioItem.uri),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileFetchTask fileTask = new FileFetchTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch only an error toast appears; the progress dialog stays
                    // up until it is cancelled.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio172522.this,
                                        R.string.error_getting_track_info_url,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the stored shuffle mode and then the stored repeat
        // mode, so the submenus reflect preferences and not the local playlist.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from saveToStorageWithPermission and pick the sound type,
        // while the track index comes from pendingRequestParam. A denial does nothing, and the
        // pending values are cleared after every result, including codes passed on to the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestParam, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestParam, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestParam, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestParam = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's last status decides: EXPANDED expands again
        // from resources, SAVED loads the file with a 24-hour maximum age, and any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio172522_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is stored only when present; the dialog scroll offset is read
        // from the live view and stored only while the details dialog is showing.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences again on each start.
        playerType = PodcastPreferences.getPlayerType(Audio172522.this);

        // Binding starts the service if needed; the guard prevents a second bind while one is
        // connected or in progress.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The audio receiver is registered only between onStart and onStop, so state changes
            // made while the screen is hidden are picked up by the updateSeekBar call at the end
            // of this method.
            IntentFilter audioServiceFilter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(
                    "com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio172522_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding and clearing both flags lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next updateSeekBar and title update look them up again;
        // hiding the spinner also clears startProgressWhenReady.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int windowColor) {
        // A toolbar color of -1 leaves the controls background as it is. The window color then
        // drives applyThemeColors, and the indicators are redrawn afterwards because
        // applyThemeColors tints both of them inactive.
        if (toolbarColor != -1) {
            controlsColor = toolbarColor;
            LinearLayout controllerBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controllerBar != null) {
                controllerBar.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(windowColor);
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id) {
        // Each entry uses its group for the action and the track index as its item id, which
        // onContextItemSelected relies on. Invalid indexes get no entries, track info needs a
        // non-null item, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, id, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, id, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, id, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick(int pos) {
        // Negative positions are ignored.
        if (pos >= 0) {
            playTrackAt(pos);
        }
    }

    // Brings the cache states of the playlist items in line with the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio172522 activity;

        @Override
        protected final Object doInBackground(Object[] urls) {
            boolean changed = false;
            // Reconciles cache entries with reality one item at a time, stopping early when
            // cancelled. An entry marked downloaded whose file is missing is unmarked; when
            // storage is not available, fileExists stays false, so every downloaded mark is
            // cleared. Queued entries start downloading when auto-download is on, and playing or
            // streaming entries that are not the current stream are set to stopped. The current
            // stream then gets streaming, playing or paused from the service.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean persistCacheItems = CachePolicy.isStorageAvailable();
                boolean downloadAudioStreams = CachePolicy.isAutoDownloadEnabled();
                int trackCount;
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentStream;
                    if (isThisPlaylist) {
                        currentStream = activity.audioService.getCurrentItem();
                    } else {
                        // For a different playlist, the comparison is made against the empty item,
                        // and the status update below is skipped anyway because it requires
                        // isThisPlaylist.
                        currentStream = AudioItem.empty();
                    }
                    trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrentStream = item.isSameAs(currentStream);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (persistCacheItems) {
                                        if ((activity.cacheService != null) && (uri != null) &&
                                                (uri.length() > 0)) {
                                            String filename = activity.cacheService.getPath(uri);
                                            File file = new File(filename);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAudioStreams && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isThisPlaylist) ||
                                            (!matchesCurrentStream)) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isThisPlaylist) {
                                if (matchesCurrentStream) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files.
                    trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (persistCacheItems) {
                                        if ((activity.cacheService != null) && (uri != null) &&
                                                (uri.length() > 0)) {
                                            String filename = activity.cacheService.getPath(uri);
                                            File file = new File(filename);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any cache entry changed, so the list is redrawn only
            // when needed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never touches the list.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isThisPlaylist is worked out before the swap: true when the service has no playlist
            // or one matching the old local list. The manager's playlist is adopted with the
            // stored modes replacing its own, synced to the service, shown and saved. The service
            // gets the new instance when it was on the old one, and the blink resumes if it is
            // paused.
            if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isThisPlaylist;
                if (audioService != null) {
                    Playlist playlist2 = audioService.getPlaylist();
                    isThisPlaylist = (playlist2 == null || playlist2.matches(playlist));
                } else {
                    isThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio172522_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio172522.this.playlist = playlist;
                    Audio172522.this.playlist.repeatMode = repeatMode;
                    Audio172522.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(Audio172522.this.playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(Audio172522.this.playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) blinkController.start();
                        }
                    }
                }
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED but without saving, since the expand request already
                // asks the manager to save, and the spinner is hidden when expansion finishes.
                boolean isThisPlaylist;
                if (audioService != null) {
                    Playlist playlist2 = audioService.getPlaylist();
                    isThisPlaylist = (playlist2 == null || playlist2.matches(playlist));
                } else {
                    isThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio172522_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio172522.this.playlist = playlist;
                    Audio172522.this.playlist.repeatMode = repeatMode;
                    Audio172522.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(Audio172522.this.playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isThisPlaylist) {
                        audioService.setPlaylist(Audio172522.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172522.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and valueOf throws on an unknown
                // one; only ERROR_EXPANDING is acted on, by hiding the spinner.
                String result = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS");
                if (result != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is working on this screen's playlist, so
            // another screen's playback never changes these controls.
            if (isPlayingPlaylist()) {
                if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATE");
                    intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) blinkController.start();
                            break;
                        case Playing:
                            // Playing refreshes the seek bar, which also restarts the one-second
                            // progress loop. Stopping the blink leaves the label in whatever phase
                            // it was, so it is made visible explicitly.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkController != null) && (currentTimeView != null)) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkController != null) && (currentTimeView != null)) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked unless it is already the no_track text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkController != null) && (currentTimeView != null)) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. A non-empty text
                    // arriving while the service is stopped blanks the title instead, unless the
                    // title already shows no_track.
                    if ((text != null) && (text.length() != 0)) {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR".equals(action)) {
                    // A playback error message replaces the track title; a missing message leaves
                    // the title unchanged.
                    String error = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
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
}
