/*
 * Shows one fixed playlist as a scrolling track list above a bar of player controls, and drives
 * playback through a bound audio service. The playlist is either built directly from resource
 * arrays or, when it must be expanded, loaded or expanded by a separate playlist manager service.
 * That service hands the result back through a static holder and announces it with broadcasts, and
 * attachPlaylistToService then gives it to the audio service. Broadcasts about playback state,
 * position and now-playing text update the seek bar, time labels, title and play/pause buttons,
 * but only while the audio service holds a playlist that matches this one. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds, unregisters and drops cached
 * view references, so every view field may be null and is looked up again when needed. Shuffle and
 * repeat modes live in a private preferences file and are pushed to both the local playlist and
 * the service playlist.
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
 * Audio180785 -- RecyclerView presentation of a playlist.
 */
public class Audio180785 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
// ******************************************************************************************************
// ** Subclasses
// ******************************************************************************************************

    /**
     * Audio180785 -- receives messages indicating that the audio playback state, position
     * or now-playing text has changed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receive broadcasts indicating that the audio playback state, position or now-playing
         * text has changed.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action decides which branch runs; each branch reads only the extras that belong
            // to its own broadcast.
            String intentAction = intent.getAction();
            // Every broadcast is ignored unless the service playlist matches this activity's
            // playlist. Playback started from another screen therefore never moves this screen's
            // seek bar, title or buttons.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED".equals(intentAction))
                {
                    // The STATE extra must hold the exact name of a PlaybackState constant,
                    // because Enum.valueOf accepts only exact names and throws for anything else,
                    // including null.
                    String stateFlag = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATE");
                    intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateFlag))
                    {
                    // Preparing starts a new track, so the title is refreshed from the service,
                    // the pause button is shown and progress is reset to 0:00 before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Passing true shows pause and hides play; updatePlayPauseButtons also
                        // rechecks isPlayingCurrentPlaylist, which holds here because of the guard
                        // above.
                        updatePlayPauseButtons(true);
                        // The blinker may have stopped on an INVISIBLE tick, so the time label is
                        // forced back to VISIBLE each time blinking ends.
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast after a restart must
                        // find the view again before it can reset it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title of "no track" is left in place and any other title is blanked,
                        // so a stop never turns that message into an empty label.
                        if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                        {
                            /*
                             * Reset to blank is okay -- but if current status already says
                             * there is no track, leave it alone.
                             */
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar reads duration and position again and, because the service
                        // is now playing, starts the once-a-second progressUpdater loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinker, which makes the
                        // current time label flash until playback resumes or stops.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    default:
                        break;
                    }
                    // After any state change every row is rebound so the list reflects the new
                    // playback state; recyclerView is set in onCreate and is not null-checked.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED".equals(intentAction))
                {
                    // Position broadcasts are dropped while the seek bar is gone, for example
                    // between onStop and the next updateSeekBar.
                    if (seekBar != null)
                    {
                        // The position is in the same units as the service duration that
                        // updateSeekBar sets as the seek bar maximum, so it can be passed to
                        // setProgress unchanged.
                        int position = intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                {
                    // This local variable hides the statusText field, which is why the field is
                    // reached below through Audio180785.this.
                    String statusText = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text is shown as the "no track" string instead of a blank
                    // title.
                    if (statusText == null || statusText.length() == 0)
                        statusText = getString(R.string.no_track);
                    else
                    {
                        /*
                         * While stopped, don't let incoming text replace a cleared status.
                         */
                        if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio180785.this.statusText != null
                        && !Audio180785.this.statusText.equals(getString(R.string.no_track)))
                        {
                            // While the service is stopped, incoming text is turned into a blank
                            // title unless the current title already reads "no track".
                            statusText = "";
                        }
                    }
                    // setTrackTitle also stores the text in the statusText field, which
                    // onSaveInstanceState then saves.
                    setTrackTitle(statusText);
                }

                else if (!"com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED".equals(intentAction)
                && "com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR".equals(intentAction))
                {
                    // Only the ERROR action reaches this branch; the message replaces the title
                    // and nothing else changes.
                    String errorMsg = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                        setTrackTitle(errorMsg);
                }
            }
        } // method onReceive

    } // inner class AudioServiceReceiver


    /**
     * AudioCacheServiceReceiver -- receives messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        } // method onReceive

    } // inner class AudioCacheServiceReceiver


    /**
     * SetRingtoneReceiver -- receives messages from the SetRingtoneService indicating
     * whether a ringtone was set on the user's device.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receive broadcasts indicating whether the specified track was set as a sound.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (!"com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
                "com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR".equals(intentAction);
            }

        } // method onReceive

    } // inner class SetRingtoneReceiver


    /**
     * PlaylistManagerReceiver -- receives messages from the playlist manager about the save,
     * load, and expand operations.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receive broadcasts indicating the status of playlist load, save and expand
         * operations.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The manager reports load, expand, save and error results through these actions, and
            // the playlist itself is taken from its static holder.
            String intentAction = intent.getAction();

            // PLAYLIST_LOADED means a stored playlist was read and is now waiting in the manager's
            // static holder.
            if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // startPlayer is worked out before the field is replaced, so it compares the
                // service playlist with the old local one. It is true when the service has no
                // playlist or already holds this one.
                boolean startPlayer = (
                    audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio180785.this.playlist)));
                // Modes come from preferences and overwrite whatever the stored playlist carried,
                // so the user's latest choice wins over the saved file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager leaves the result in a static holder instead of putting it in the
                // broadcast; a null result leaves the current playlist and screen as they are.
                Playlist playlist = Audio180785_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio180785.this.playlist = playlist;
                    Audio180785.this.playlist.repeatMode = repeatMode;
                    Audio180785.this.playlist.shuffleMode = shuffleMode;
                    // The new playlist is attached to the service before refreshList, so the
                    // service's current track index is carried over before the adapter binds rows.
                    attachPlaylistToService(Audio180785.this.playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist is saved again straight away, which writes the current
                    // shuffle and repeat modes into the stored file.
                    savePlaylist();
                    // If the service was idle or already on this playlist, it is pointed at the
                    // new object so the service and the list share one instance.
                    if (startPlayer)
                    {
                        audioService.setPlaylist(Audio180785.this.playlist);
                        audioService.retryCount = 0;
                    }

                    // updateSeekBar runs after the swap, so the seek bar is enabled or disabled
                    // against the new playlist.
                    updateSeekBar();
                    // A track already paused in the service when the screen comes back should
                    // flash its time, just as a Paused broadcast makes it do.
                    if (
                        audioService != null
                        && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }

            else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // When no stored playlist could be used, the playlist is built again from the
                // resource arrays through the manager.
                expandPlaylist();
            }

            else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // The expanded branch repeats the loaded branch but does not save here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean startPlayer = (
                    audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio180785.this.playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio180785_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio180785.this.playlist = playlist;
                    Audio180785.this.playlist.repeatMode = repeatMode;
                    Audio180785.this.playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(Audio180785.this.playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (startPlayer)
                    {
                        audioService.setPlaylist(Audio180785.this.playlist);
                        audioService.retryCount = 0;
                    }

                }
                // The spinner is hidden even when the holder returned null, so a finished
                // expansion never leaves the refresh action spinning.
                hideProgressIndicator();
            }

            else if (!"com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
            && "com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // The STATUS extra carries a PlaylistStatus constant name; without it the error is
                // ignored.
                String statusFlag = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS");
                if (statusFlag != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusFlag);
                    switch (playlistStatus)
                    {
                    // Only an expansion error clears the spinner; errors from other operations
                    // leave the refresh indicator as it is.
                    case ERROR_EXPANDING:
                        hideProgressIndicator();
                        break;

                    default:
                        break;
                    }
                }
            }

        } // method onReceive

    } // inner class PlaylistManagerReceiver


    /**
     * CacheSyncTask -- find out whether any items in the playlist have been marked as downloaded
     * during a previous session, but actually aren't, and bring the cached playing status of
     * the items in line with the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * activity must be set before execute, because doInBackground reads its fields with no
         * null check on the reference.
         */
        Audio180785 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on a worker thread and reads the activity's playlist and both services. It returns
         * TRUE when any cache entry was changed, so the UI knows whether to redraw.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // This becomes true the first time any cache entry is rewritten, and then stays true.
            boolean modified = false;
            if (activity.playlist != null
            && activity.audioCacheService != null)
            {
                // Both policy flags are read once, before the loop, so every item is judged by the
                // same settings.
                boolean cacheEnabled = CachePolicy.isStorageAvailable(),
                        playAfterDownload = CachePolicy.isAutoDownloadEnabled();
                String itemFileName;
                if (activity.audioService != null)
                {
                    // When the service is playing a different playlist, no item here may be
                    // treated as the current one.
                    boolean playerControlsPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // An empty item stands in for the current track when the service is on another
                    // playlist, so isCurrentItem can be worked out the same way for every row.
                    AudioItem currentItem = (playerControlsPlaylist) ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem.CacheState cacheStatus;
                    // count is read once; a playlist that shrinks while the loop runs would be
                    // handled by the null check on getItem.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count; index++)
                    {
                        // onStop calls cancel(true); checking isCancelled on each item lets a long
                        // playlist stop early.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            // The item URI doubles as the cache key for every cache lookup below.
                            itemFileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache already knows get their downloaded flag and
                            // status checked; the current-item status below is written either way.
                            if (activity.audioCacheService.contains(itemFileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFileName);

                                // A downloaded flag is cleared when cache storage is unavailable
                                // or the cached file no longer exists. Example: cacheEnabled true
                                // but the file is gone leads to setDownloaded(false).
                                if (cacheItem.downloaded
                                && (!cacheEnabled || !activity.isCachedFile(itemFileName)))
                                {
                                    /*
                                     * This could happen on a reinstall in which cache settings
                                     * have changed, or on a device where the file system has changed.
                                     */
                                    activity.audioCacheService.setDownloaded(itemFileName, false);
                                    modified = true;
                                }


                                // The state is read from the entry fetched before setDownloaded,
                                // so the checks below use the state as it was when the loop
                                // reached this item.
                                cacheStatus = cacheItem.state;

                                /*
                                 * If automatic downloading is enabled, don't leave queued items
                                 * marked as queued but not downloading.
                                 */
                                if (playAfterDownload && cacheStatus == CacheItem.CacheState.QUEUED)
                                {
                                    // With auto-download on, a QUEUED item is started again here,
                                    // provided it is downloadable and not a live stream. Because
                                    // the next branch is an else, such an item is never also reset
                                    // to STOPPED.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                }

                                /*
                                 * Clear stale playing status of items the player isn't playing.
                                 */
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                || cacheStatus == CacheItem.CacheState.STREAMING)
                                && (!playerControlsPlaylist || !isCurrentItem))
                                {
                                    // PLAYING or STREAMING on an item the player is not playing is
                                    // stale from an earlier session, so it becomes STOPPED.
                                    activity.audioCacheService.setStatus(itemFileName, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            /*
                             * Store the playing status of the current item.
                             */
                            if (
                                playerControlsPlaylist
                                && isCurrentItem)
                            {
                                // For the track the service is on, the status is written from the
                                // live player: STREAMING or PLAYING while playing, PAUSED while
                                // paused, and left untouched otherwise.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(itemFileName, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemFileName, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(itemFileName, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service there is no player state to copy, so only the
                    // downloaded flags are corrected.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            itemFileName = item.uri;

                            // The same three-part check as above: a known entry, marked
                            // downloaded, whose file cannot be used.
                            if (activity.audioCacheService.contains(itemFileName)
                            && activity.audioCacheService.getItem(itemFileName).downloaded
                            && (!cacheEnabled || !activity.isCachedFile(itemFileName)))
                            {
                                /*
                                 * This could happen on a reinstall in which cache settings
                                 * have changed, or on a device where the file system has changed.
                                 */
                                activity.audioCacheService.setDownloaded(itemFileName, false);
                                modified = true;
                            }
                        }
                    }
                }
            }

            // The raw AsyncTask signature returns Object, so the flag is boxed here and cast back
            // in onPostExecute.
            return new Boolean(modified);

        } // method doInBackground

        /**
         * Runs on the UI thread after doInBackground and redraws the list only when something
         * changed.
         */
        @Override
        protected void onPostExecute(Object o)
        {
            Boolean modified = (Boolean) o;
            // A task cancelled in onStop must not touch the list, because the activity may already
            // be stopped.
            if (!isCancelled())
            {
                if (modified && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    } // inner class CacheSyncTask


// ******************************************************************************************************
// ** Properties
// ******************************************************************************************************

    static private boolean isFirstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether up-navigation has a target.
     */
    static private AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate replaces it with the default title id, and the share
     * actions use it to read the app name.
     */
    int themeStyle = -1;
    private int controlsBackgroundColor;
    /**
     * Mirrors the text last shown as the track title. It is saved across recreation and compared
     * with the "no track" string before a title is blanked.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after an unbind it can still
     * refer to the last service. Callers check it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    /*
     * Properties for displaying track info
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; saved in onSaveInstanceState and applied again in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch for this item is pending. It is saved across recreation so a
     * re-shown progress dialog can start the fetch again.
     */
    AudioItem gettingTrackItem;
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; track info shows
     * results, while getting-metadata shows the spinner and starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;
    /**
     * The fetch currently running for the info dialog; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch returned null; differsFromLastHtml uses it to
     * skip asking that stream again. It is volatile so a write from the fetch callback is seen
     * here.
     */
    volatile String lastErrorHtml;

    /**
     * True when the resource playlist has to be expanded by the manager service instead of being
     * built in place; this decides the load and save calls in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts playing track 0 and then clears
     * the flag.
     */
    private boolean resumeRefresh;
    private boolean configChangeRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed; onCreateOptionsMenu turns it into a real
     * spinner.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh action; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; cleared by its OK button and by cancelling it, and
     * saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The playlist the list shows. It may be replaced by the service's own instance when the two
     * match.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheWorker;

    /**
     * View references filled on first use; onStop clears seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE names, kept apart from
     * the activity's own preferences that hold the list position.
     */
    private static final String PREFERENCES_FILENAME = "com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity";
    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as the keys that
     * requestWritePermission maps to RingtoneManager sound types.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Result code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;
    /**
     * File names sent to the playlist manager and to the cache service's load request.
     */
    static private final String PLAYLIST_FILENAME = "Audio180785_playlist.json";
    static private final String CACHE_FILENAME = "Audio180785_cache.dat";
    /**
     * The sound request and track waiting on a permission round trip; -1 in either means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from preferences in onStart; the intents built below send a player type of 0 no matter
     * what it holds.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so rapid mode toggles replace the message instead of stacking
     * toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints; applyColorTheme replaces both once the theme or the toolbar swatch is known.
     */
    private int activeIconColorValue = 0xDfffffff;
    private int inactiveIconColor = 0xDfffffff;
    /**
     * audioServiceBound becomes true on connection; bindRequested is true from bindService until
     * onStop, so onStart never binds twice while a connection is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blinker tick so the time label alternates between visible and invisible.
     */
    private boolean blinkVisibleFlag = false;
    /**
     * Created as the activity is built on the main thread, so work posted to it runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    // Display rotation recorded at creation
    private int lastRotation = -1;

    /**
     * On connection the service is hooked to the local playlist, the seek bar and the indicators;
     * on disconnection only the bound flag drops.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service instance, which is read here.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            // The service is now known, so the seek bar can be enabled and filled if the service
            // is playing this playlist.
            updateSeekBar();

            // A track left paused before the screen went away flashes its time again as soon as
            // the service is back.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            /*
             * If the playlist is loaded, hook the service up to it: adopt the service
             * playlist when it is the same one, otherwise hand ours to the service.
             */
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with no items counts as none, so the local playlist is handed
                // over. A non-empty service playlist that does not match is left alone and keeps
                // playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // When both match, the service's instance is adopted so that the list, the
                        // service and the adapter share one object and its current index.
                        // Auto-play is turned off.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    /*
                     * No current playlist -- use the local playlist object
                     */
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending resumeRefresh starts the first track once the service and the playlist
                // both exist.
                if (resumeRefresh)
                {
                    playTrack(0);
                    resumeRefresh = false;
                }
            }

            // Indicators are redrawn from the stored modes because the connection can come after
            // onCreate drew them.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());

        } // method onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The service reference is kept; only the flag changes, so onStop still unbinds if
            // bindRequested is set.
            audioServiceBound = false;
        }

    }; // anonymous inner class audioServiceConnection


    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the cache service the same way as the audio binder.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Each connection asks the cache service to load its index from the file, so its
            // entries are ready for lookups.
            audioCacheService.requestLoad(CACHE_FILENAME);

        } // method onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Losing the cache service also drops the playlist load task reference.
            cacheServiceBound = false;
            cacheWorker = null;
        }

    }; // anonymous inner class cacheServiceConnection


    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The timer runs the runnable again and again until stop is called; start is called when
     * playback pauses and stop on any other state.
     */
    private RepeatingTimer progressBlinker = new RepeatingTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The flag is read before it flips, so ticks go visible, invisible, visible, and
                // so on for as long as the blinker runs.
                if (blinkVisibleFlag)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisibleFlag = !blinkVisibleFlag;
            }
        } // method run
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time.
     * updateSeekBar starts the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // With no service or no seek bar the loop simply ends, and nothing is posted again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // SeekBar clamps the -1 to its minimum, so the thumb sits at the start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Check for continuation
                    if (audioService.isPlaying())
                    {
                        // The runnable posts itself again only while the service is playing, so
                        // the first tick after a pause or stop ends the loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        } // method run
    };


// ******************************************************************************************************
// ** Event Handlers
// ******************************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires the buttons, sets up the list and restores saved state.
        // Then it either builds the playlist in place or asks the manager to load it.
        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Audio180785_activity_title);


        // The stub exists only before its first inflate; once inflated, findViewById returns null
        // and this block is skipped.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of giving it the
            // stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInflatedView = musicControlsStub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (musicControlsInflatedView == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because their visibility is switched often; the other
        // buttons only need a click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain this RecyclerView; it is used without a null check here and in
        // other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the adapter's rows change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share actions use it to read the app name.
        if (themeStyle == -1)
            themeStyle = ArtHelper.getDefaultTitleId(this);

        // True when a metadata fetch or the info dialog was active before recreation, which forces
        // a fresh playlist load with no age limit.
        boolean refreshCache = false;
        if (savedInstanceState != null)
        {
            // Restore the track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key names must match the ones written in onSaveInstanceState, or the values come
            // back null or false.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Example: a pending fetch item gives true; otherwise the showing flag decides.
            refreshCache = (gettingTrackItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects and sends its own
            // text.
            if (statusText != null)
                setTrackTitle(statusText);
            // A spinner request saved here is shown when the options menu is created.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated activity never auto-plays; only code that sets this flag later can start
        // track 0.
        resumeRefresh = false;

        // When the manager is already loading, its broadcast will deliver the playlist, so nothing
        // new is started.
        if (!Audio180785_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio180785_track_types,
                R.array.Audio180785_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 0 when metadata or the info dialog was active, and otherwise
                // one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylist((showingTrackInfo || refreshCache) ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // A playlist that needs no expansion is built in memory from the resource arrays,
                // with no manager round trip and no broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name is used in expandPlaylist, so both ways of building the playlist
                // produce the same name.
                expander.name = "Audio180785/" + "playlist_645972_633959_180785";
                expander = expander.fromResources(this,
                    R.array.Audio180785_track_files,
                    R.array.Audio180785_track_titles,
                    R.array.Audio180785_track_descriptions,
                    R.array.Audio180785_track_types);
                // The stored modes are set on the builder so the new playlist starts with the
                // user's shuffle and repeat choices.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                // refreshList creates the adapter on first use and scrolls to the saved list
                // position.
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; a recreated activity keeps the values
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                // The chained assignment gives both flags the same result from isExpandable.
                playlistExpandable =
                needRefreshAction =
                    Playlist.isExpandable(this,
                    R.array.Audio180785_track_types,
                    R.array.Audio180785_track_files);
            }

            // An expansion still running from before shows the spinner now; the EXPANDED or ERROR
            // broadcast hides it.
            if (Audio180785_PlaylistManager.isExpanding(this))
            {
                showProgressIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 makes applyColorTheme take the icon color from the toolbar theme.
        applyColorTheme(-1);

        // The rotation is read from the default display once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

    } // method onCreate


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's result is handled; any other code falls through to the
        // base class.
        switch (requestCode)
        {
        case REQUEST_SETTINGS_PERMISSION:
            // With write-settings granted, the pending sound request goes on to the storage
            // permission step. Without it the request is dropped.
            if (canWriteSettings())
            {
                // Both parts must be set; requestWritePermission stores them again, so the pending
                // state survives this step.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }
        // The base class still sees every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    } // method onActivityResult


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Save UI state changes to the savedInstanceState.
     * This bundle will be passed to onCreate if the process is
     * killed and restarted.
     *
     * @param savedInstanceState the bundle to save the state into.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Each key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when it exists; getParcelable then returns null on
        // restore.
        if (gettingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog text is saved so the info dialog can be shown again after recreation without
        // another fetch.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The current title is saved so onCreate can show it before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);
    } // method onSaveInstanceState


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    } // method onRestoreInstanceState


    /**
     * Called just before the activity becomes visible to the user.
     */
    @Override
    protected void onStart()
    {
        // Binds the audio service and registers the three receivers; onStop undoes each step.
        super.onStart();

        /*
         * Request binding to the service and register receivers to handle
         * audio state messages.
         */
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested only once until onStop resets both flags, even if onStart runs
        // again before the connection arrives.
        if (!audioServiceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop sets the field back
        // to null after unregistering, so no receiver is registered twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Before the service connects this disables the seek bar, because isPlayingCurrentPlaylist
        // is false with no service.
        updateSeekBar();

    } // method onStart


    @Override
    protected void onResume()
    {
        super.onResume();
    } // method onResume


    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Called just before the activity stops running.
     */
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist, cancels background sync, unbinds and unregisters, and
        // drops the view references that onStart and the broadcasts will look up again.
        super.onStop();

        // Saving is skipped while the manager is already saving, which keeps two save requests
        // from overlapping.
        if (playlistExpandable && !Audio180785_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            // cancel(true) makes isCancelled true inside the loop and stops onPostExecute from
            // redrawing the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /*
         * Unbind from services and unregister receivers
         */
        if (audioServiceBound || bindRequested)
        {
            // Either flag means bindService was called, so unbindService pairs with it even if the
            // connection never arrived.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered so no broadcast reaches the stopped activity; onStart
        // registers new ones.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These two are dropped so the next updateSeekBar or setTrackTitle finds the views again.
        trackTitleView = null;
        seekBar = null;

        // The blinker is started again by onServiceConnected after the next bind.
        if (progressBlinker != null)
            progressBlinker.stop();

        // A spinner left from an expansion is cleared; its flag becomes false as well, so it is
        // not shown again later.
        hideProgressIndicator();

    } // method onStop


    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause stores the list position, player state and current track, which refreshList
        // reads to restore the scroll.
        savePlaylistState();
        configChangeRetained = false;
    }


    @Override
    protected void onRestart()
    {
        // When the screen comes back, an expandable playlist is refreshed according to the
        // manager's last status.
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();
            // EXPANDED means a built playlist is ready, so expansion runs again. SAVED means it
            // can be loaded from the file with a one-day age limit. Other statuses do nothing.
            PlaylistStatus playlistStatus = Audio180785_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }

    } // method onRestart



    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, so the checked shuffle and repeat items always
        // match the stored modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks the off item; any other shuffle mode checks on.
                menuItem = subMenu.findItem(
                    (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = loadRepeatMode();
                int actionItemId;
                // Each repeat mode maps to its submenu item; an unexpected mode shows as off.
                switch (repeatMode)
                {
                case OFF:
                    actionItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    actionItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    actionItemId = R.id.repeat_mode_all;
                    break;

                default:
                    actionItemId = R.id.repeat_mode_off;
                    break;
                }
                menuItem = subMenu.findItem(actionItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onDestroy()
    {
        // Cancels the running metadata fetch and drops the pending item and the service reference.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // The service field is cleared here and not in onStop, so it stays usable between stop and
        // destroy.
        audioService = null;
    }

    /**
     * Called when the activity options menu is being requested for the first time.
     *
     * @param menu The options menu object we're adding things to.
     * @return Whether the menu is to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate menu resource file.
        MenuInflater menuInflater = getMenuInflater();
        // Share and refresh come from this menu file and are then kept or removed by the flags
        // below.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        /*
         * Place the Share menu item in the action bar if enabled.
         */
        if (shareMenuEnabled)
        {
            // Share is kept in the action bar with its icon only when the share menu is on;
            // otherwise it is removed.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable playlists; a spinner requested before the menu existed
        // is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showProgressIndicator();
        }
        else
        {
            // With no refresh item, later spinner requests are only remembered in progressActive.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);

    } // method onCreateOptionsMenu


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for the shuffle items, so the base class is also offered those.
        boolean handled = false;

        switch (item.getItemId())
        {
        // Share text comes first from the service's now-playing text plus a shareable URL, then
        // from the local current item, and finally from the app name.
        case R.id.share:
            handled = true;
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                // The "no track" string is never shared as if it were a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    nowPlayingText = (getString(R.string.listening_to, title));
                // Example: title "Intro" and a shareable URL give the listening-to text for
                // "Intro", then a space, then the URL.
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isUrlShareable())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item1.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlayingText = describeNowPlaying(playlist.getCurrentItem());
            }
            // When neither source gave text, the share says the user is listening to the app
            // itself.
            if (nowPlayingText.length() == 0)
            {
                nowPlayingText = (getString(R.string.listening_to, ArtHelper.getAppName(this, themeStyle)));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            break;

        case R.id.stop:
            handled = true;
            if (audioService != null)
            {
                // Stop is sent as a service intent using the action the service reports, instead
                // of a direct call.
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
            break;

        case R.id.refresh:
            handled = true;
            // The scroll position is stored first so the list can return to it after expansion
            // rebuilds it.
            savePlaylistState();
            expandPlaylist();
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat items take effect only when a playlist exists; without one they pass to the base
        // class.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

        // Shows the no-current-track message without moving the list.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;

    } // method onOptionsItemSelected


    /**
     * Asks the manager to read the stored playlist file if it is no older than maxAgeMillis. The
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.action.LOAD",
            null, Audio180785.this, Audio180785_PlaylistManager.class);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Implementation of onClickListener.onClick for the player controls.
     *
     * @param view the view object that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        // Handles the control bar buttons by view id; a null view does nothing.
        if (view != null)
        {
            int vID = view.getId();
            if (vID == R.id.play)
            {
                // Play hands the local playlist to the service first, so pressing play always
                // switches the service to this playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // The current index is sent; with no playlist, index 0 is sent.
                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (vID == R.id.pause)
            {
                // Pause and stop need the service; without it the press is ignored.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if (vID == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if (vID == R.id.prev)
            {
                // When the service plays this playlist, it moves back itself. Otherwise only the
                // local cursor moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (vID == R.id.next)
            {
                // Next works the same way: the service advances, or the local playlist advances
                // with a MANUAL reason.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (vID == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast saying which is
                // now on.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vID == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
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
    } // onClick


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);

    } // method setContentView


    /**
     * Return the names of the classes that can contain this activity as a child object.
     *
     * @return Names of the classes that can contain this activity as a child object.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the theme name this activity passes.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor)
    {
        // -1 means no swatch color; the control bar then keeps its background and only the icon
        // colors change.
        if (swatchColor != -1)
        {
            controlsBackgroundColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyColorTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }


    /*\
    ********************************************************************************
    **                              Support Methods
    ********************************************************************************
    /*/
    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call, because onStop may have cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is live only when the service plays this playlist; any other case disables
            // it.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration, so progress is set to zero.
                // The listener below is still installed.
                if (audioService.isPrepared())
                {
                    // The maximum equals the track duration, so positions map straight onto it.
                    // Example: duration 180000 and position 90000 put the thumb halfway.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means it was dropped in onStop or playTrack, so the
                    // service's now-playing text is shown again.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // -1 from the service means the duration is unknown, so the total shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress loop only while the service is actually
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call and always reads the current audioService
                // field.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user are handled; progress set in code also fires this
                        // callback and must not seek.
                        if (fromUser && audioService != null)
                        {
                            // The service seeks only for this playlist, but the time label follows
                            // the drag either way.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                // The buttons follow the service's real playing state every time the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service, or with another playlist playing, the bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    } // method updateSeekBar


    private void refreshList()
    {
        // Binds the current playlist to the list, restores the saved scroll and may auto-play when
        // resumeRefresh is set.
        if (recyclerView != null)
        {
            // The adapter is created once; later calls only swap its playlist, so the list keeps
            // its layout manager and position.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio180785));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the saved list position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                // listIndex comes from savePlaylistState in the activity's own preferences; 0 when
                // none was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (resumeRefresh && playlist != null && audioService != null)
            {
                boolean playerControlsPlaylist = playlist.matches(audioService.getPlaylist());
                // Java evaluates this as isStopped() || (isPaused() && !playerControlsPlaylist). A
                // stopped service, or one paused on another playlist, starts track 0; a pause on
                // this playlist is kept.
                if (audioService.isStopped() || audioService.isPaused() && !playerControlsPlaylist)
                    playTrack(0);
                // The flag is cleared even when nothing was played, so auto-play is tried only
                // once.
                resumeRefresh = false;
            }
        }
    } // method refreshList


    private void playTrack(int index)
    {
        // The local cursor moves first, so the service sees the chosen index when it takes the
        // playlist.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        // The item is read through the adapter; a missing adapter or item means nothing is sent to
        // the service.
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null)
        {
            // The service is switched to this playlist with retries reset and auto-play off, then
            // told to play the given index.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes the next updateSeekBar show the new track's title.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected
            // finishes the setup.
            if (!audioServiceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // When already bound, the seek bar is refreshed at once for the new track.
                updateSeekBar();
            }
        }
    }


    private String describeNowPlaying(AudioItem item)
    {
        // Builds a listening-to sentence for sharing from the item's title, artist, album, year
        // and, when shareable, its URL.
        String description = "";
        if (item != null)
        {
            description = item.title;
            if (description != null && description.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                // A field counts as present only when it is non-null and non-empty.
                boolean hasTrackArtist = (trackArtist != null && trackArtist.length() > 0),
                    hasTrackAlbum = (trackAlbum != null && trackAlbum.length() > 0),
                    hasTrackYear = (trackYear != null && trackYear.length() > 0);
                // Example: title "Intro", no artist, album "Live", year "2001" gives "Intro (Live,
                // 2001)"; with no extras the title stands alone.
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear)
                {
                    description += " (";
                    if (hasTrackArtist)
                    {
                        description += trackArtist;
                        if (hasTrackAlbum)
                            description += ", " + trackAlbum;
                        if (hasTrackYear)
                            description += ", " + trackYear;
                    }
                    else if (hasTrackAlbum)
                    {
                        description += trackAlbum;
                        if (hasTrackYear)
                            description += ", " + trackYear;
                    }
                    else if (hasTrackYear)
                    {
                        description += trackYear;
                    }
                    description += ")";
                }
                // A shareable URL follows the description after a single space.
                if (item.isUrlShareable())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            }
            else
            {
                // The assignment inside the condition tests the URI; without a title, the
                // description is the URI or empty.
                if ((description = item.uri) != null && description.length() > 0)
                    description = item.uri;
                else
                    description = "";
            }
        }
        // Even an empty description is wrapped in the listening-to format, so the result is never
        // an empty string.
        return getString(R.string.listening_to, description);
    }


    /**
     * Fill the track info fields from the given item and stream information.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        // The empty StreamInfo is compared by reference; empty or null info fills only the title
        // and description.
        if (info != null && info != StreamInfo.empty())
        {
            // The system line separator keeps the dialog text in the platform's own line ending.
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Five lines: online or offline by serverStatus being nonzero or zero, current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append(info.serverStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // method fillTrackInfo


    /**
     * Close the progress dialog and show the track info dialog for the given item.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The task and pending item are cleared before posting, so a cancel that comes in between
        // finds nothing to cancel.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            // The handler belongs to the main thread, so the dialog work runs there whichever
            // thread the fetch callback used.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The spinner dialog is removed, not just dismissed, so the next request
                    // builds and prepares a fresh one.
                    removeDialog(DIALOG_GETTING_METADATA);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The scroll is reset to the top and the flag is set before showDialog,
                    // because onPrepareDialog reads both.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    } // method showTrackInfo


    /**
     * updateRepeatIndicator
     * Change the indicator icon, depending on the user-selected repeat mode.
     *
     * @param mode ALL_TRACKS | ONE_TRACK | OFF
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // OFF uses the plain icon in the inactive color, ONE_TRACK the single-track icon, and
            // ALL_TRACKS the plain icon in the active color.
            switch (mode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeIconColorValue, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeIconColorValue, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    } // method updateRepeatIndicator


    /**
     * setRepeatMode
     * The user has requested a repeat mode from the UI. Set it.
     *
     * @param mode ALL_TRACKS | ONE_TRACK | OFF
     * @param message to display on toast, if any
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, the local playlist, the icon and preferences, so every
        // part agrees after one tap.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        /*
         * Save current repeat mode in application preferences.
         */
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so loadRepeatMode reads the new value right away.
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; indicator taps pass a message.
        if (message != null && message.length() > 0)
            showToast(message);

    } // method setRepeatMode


    /**
     * loadRepeatMode
     * Check for a user-selected repeat mode. If none, use the playlist repeat mode.
     * If no playlist, use the audio service repeat mode, and if all else fails, default
     * to repeat OFF.
     *
     * @return ALL_TRACKS | ONE_TRACK | OFF
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        // Reads the stored mode name, falling back to playlist, service and then OFF when nothing
        // was read.
        Playlist.RepeatMode mode = null;

        /*
         * Retrieve current repeat mode from application preferences.
         */
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        /*
         * If there is no user preference...
         */
        if (mode == null)
        {
            /*
             *  ...ask the playlist what it prefers, if it has one.
             */
            if (playlist != null)
                mode = playlist.repeatMode;

                /*
                 * ...otherwise ask the service, or use OFF.
                 */
            else
            {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }

        // The result is never null: each fallback branch assigns a value.
        return mode;

    } // method loadRepeatMode


    /**
     * updateShuffleIndicator
     * Change the indicator icon, depending on the user-selected shuffle mode.
     *
     * @param mode Shuffle mode: SHUFFLE | SEQUENTIAL
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // SEQUENTIAL redraws the shuffle icon in the inactive color; SHUFFLE only switches the
            // tint to active and keeps the current drawable.
            switch (mode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeIconColorValue, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    } // method updateShuffleIndicator


    /**
     * setPlaylistMode
     * The user has selected either shuffle or sequential play mode. Set the shuffle mode
     * in the local and service playlists, shuffle them if needed, update the indicator and
     * save the mode.
     *
     * @param mode   Shuffle mode: SHUFFLE | SEQUENTIAL
     * @param message to display on toast, if any
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The local playlist takes the mode and is reshuffled when SHUFFLE is chosen.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service may hold its own playlist object, which also needs the new mode.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // The service playlist is shuffled separately only when there is no local playlist or
            // its order differs from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        // The icon is redrawn from the chosen mode, not read back from the playlist.
        updateShuffleIndicator(mode);

        /*
         * Save shuffle mode in application preferences.
         */
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // Saved under PLAYLIST_MODE, the key loadShuffleMode reads.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    } // method setPlaylistMode


    /**
     * loadShuffleMode
     * Check for a user-selected shuffle mode. If none, use the playlist shuffle mode.
     * If no playlist, use the audio service shuffle mode, and if all else fails, default
     * to SEQUENTIAL.
     *
     * @return SHUFFLE | SEQUENTIAL
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Same fallback order as loadRepeatMode, ending in SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        /*
         * Retrieve current shuffle mode from application preferences.
         */
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // An unknown stored name makes valueOf throw; only names of ShuffleMode constants
            // should be written.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        /*
         * If there is no user preference...
         */
        if (mode == null)
        {
            /*
             *  ...ask the playlist what it prefers, if it has one.
             */
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }

            /*
             * ...otherwise ask the service, or use SEQUENTIAL.
             */
            else
            {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;

    } // method loadShuffleMode


    /**
     * setItemAsSound
     * Set the selected track as a ringtone, notification, or alarm sound.
     *
     * @param listIndex Index in the current playlist of the selected track.
     * @param soundType RingtoneManager sound type.
     */
    private void setItemAsSound(int listIndex, int soundType)
    {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {

            // The local copy of the field is used for both the lookup and the folder sent below.
            Playlist playlist = this.playlist;
            AudioItem item = null;
            if (playlist != null)
            {
                // An invalid index leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(listIndex))
                    item = playlist.getItem(listIndex);
                if (item != null)
                {
                    // Live streams are refused, with the sound type named in the toast.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }

                    else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Start the set ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type; a ringtone goes through only on a device that hasTelephony
                        // accepts.
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }

                    else
                    {
                        // A ringtone request on a device without phone service ends with this
                        // toast.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    } // method setItemAsSound


    private void showToast(String message)
    {
        // Empty messages are ignored and show no toast.
        if (message != null && message.length() > 0)
        {
            // The Toast is made once and reused, so each new message replaces the text on screen.
            if (toast == null)
                toast = Toast.makeText(Audio180785.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    } // method showToast


    /**
     * soundTypeName
     * Provide a consistent name for the chosen sound type for inclusion in toast text
     *
     * @param soundType RingtoneManager sound type.
     * @return Localized type name string
     */
    private String soundTypeName(int soundType)
    {
        String result;

        // Maps a RingtoneManager type to its localized name; any other value throws
        // IllegalArgumentException.
        switch (soundType)
        {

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
    } // method soundTypeName


    private void expandPlaylist()
    {
        // Builds an empty playlist shell in the manager's static holder and asks the manager to
        // fill it from the resource arrays, save it, and announce PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio180785_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The name and modes match the in-place build in onCreate.
        expander.name = "Audio180785/" + "playlist_645972_633959_180785";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The holder must be filled before startService, because the manager works on that
        // instance.
        Audio180785_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource array ids are sent instead of their contents; the manager reads the arrays
        // itself.
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio180785_track_files);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio180785_track_titles);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio180785_track_descriptions);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio180785_track_types);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows at once, or as soon as the menu exists.
        showProgressIndicator();

    } // method expandPlaylist


    private void setCurrentTime(String time)
    {
        // The label is looked up on first use and cached; a missing view makes the call do
        // nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    } // method setCurrentTime


    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(time);
    } // method setTotalTime


    private void setTrackTitle(String title)
    {
        // The text is stored even when the view is missing, so the title survives until the view
        // can show it.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    } // method setTrackTitle


    /**
     * Tint the player controls with the given icon color, or with the toolbar theme's
     * color when -1 is passed.
     */
    private void applyColorTheme(int iconColor)
    {
        // -1 takes the icon color from the toolbar theme, when one is set; any other value is used
        // as given.
        if (iconColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeIconColorValue = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
        {
            activeIconColorValue = iconColor;
        }
        // Inactive starts equal to active and is then derived from the toolbar theme, if there is
        // one.
        inactiveIconColor = activeIconColorValue;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveIconColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColorValue);

        // Play, pause, previous, next and both time labels take the active color; shuffle and
        // repeat take the inactive color until their update methods recolor them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeIconColorValue, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeIconColorValue, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeIconColorValue);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeIconColorValue);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeIconColorValue, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeIconColorValue, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeIconColorValue);
    } // method applyColorTheme


    @Override
    public void onTrackClick(int trackIndex)
    {
        // Selecting a track from the list plays it immediately
        if (trackIndex >= 0)
            playTrack(trackIndex);
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // The group id encodes the action and the item id encodes the track index;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry, added only when the item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasTelephony is true.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    } // method onCreateTrackContextMenu


    private void requestWritePermission(int requestCode, int trackIndex)
    {
        // The request is stored before any dialog, so the permission callbacks know which sound
        // and track to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // With storage permission missing, the system dialog is shown, after a rationale dialog
        // when the platform asks for one.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is used, so the result handler gets the
                                // right sound type.
                                ActivityCompat.requestPermissions(Audio180785.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        } // method onClick
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No rationale needed: ask directly; onRequestPermissionsResult finishes the job.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already held: the sound is set at once.
            switch (requestCode)
            {
            case REQUEST_STORAGE_FOR_RINGTONE:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_STORAGE_FOR_ALARM_SOUND:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            // The pending request is cleared after acting, so a later result cannot replay it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    } // method requestWritePermission


    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // Each storage request code sets its sound for the pending track only when the first
        // result is granted.
        switch (requestCode)
        {
        case REQUEST_STORAGE_FOR_RINGTONE:
            // An empty results array, which comes from an interrupted request, counts as denied.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_STORAGE_FOR_ALARM_SOUND:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            // Other codes go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared for every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        // The item id carries the track index set in onCreateTrackContextMenu; -1 is passed to the
        // base class.
        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            /*
             * The group ID identifies the menu operation; the item ID is the track index.
             */
            switch (item.getGroupId())
            {
            // Groups 1 to 3 first need write-settings access and then storage permission. Example:
            // with write-settings already allowed, group 2 goes straight to requestWritePermission
            // with the notification code.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestWritePermission(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
                    else
                        requestSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        requestWritePermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                    else
                        requestSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestWritePermission(REQUEST_STORAGE_FOR_ALARM_SOUND, trackIndex);
                    else
                        requestSettingsPermission(REQUEST_STORAGE_FOR_ALARM_SOUND, trackIndex);
                }
                break;

            case 4:
                if (shareContextEnabled)
                {
                    // Share builds a plain-text intent for the chosen track, or shows a toast when
                    // the track or playlist is missing.
                    String nowPlayingText = "";
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null)
                        {
                            // The track's own description is used, even if another track is
                            // playing.
                            nowPlayingText = describeNowPlaying(item1);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = (getString(R.string.listening_to, ArtHelper.getAppName(this, themeStyle)));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(Audio180785.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Audio180785.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    // The share chooser opens only when an intent was built.
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Group 6 shows the progress dialog; onPrepareDialog starts the fetch for
            // gettingTrackItem.
            case 6:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        item1.type.isLiveStream();
                        // The item must be set before showDialog, because onPrepareDialog reads
                        // it.
                        gettingTrackItem = item1;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                break;

            // Groups 11 and 12 download a downloadable, non-live item, either through the bound
            // cache service or by an intent to it; the fallback intent's AUTOPLAY extra is true
            // for 11 and false for 12.
            case 11:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(item1.uri, false, true);
                        else
                        {
                            Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
                                null,
                                Audio180785.this.getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(item1.uri, false, false);
                        else
                        {
                            Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
                                null,
                                Audio180785.this.getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Group 13 cancels a download and needs the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrack(trackIndex);
                break;

            case 15:
                playTrack(trackIndex);
                break;

            // Groups 16 and 17 pause or stop only when the chosen track is the current track of
            // the playlist the service is on.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Group 18 rewinds the chosen track: the service seeks to 0 when it is the playing
            // track, and the cache's stored progress is reset whenever the cache service is bound.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    boolean isCurrentTrackList =
                        playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrackList)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // Seeking to 0 restarts the current track without reloading it.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else
                    {
                        changed = false;
                    }
                    // The list is redrawn only when something was reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteFile(item1.uri);
                        else
                        {
                            Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE",
                                null,
                                Audio180785.this.getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups return the base class's answer straight away, without setting
                // handled.
                return super.onContextItemSelected(item);
            }
            // Every known group counts as handled, even when its checks did nothing.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;

    } // method onContextItemSelected


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its children.
            inflater = LayoutInflater.from(this);

            /*
             * Compose the track info dialog
             */
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Both OK and cancel clear the showing flag, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_GETTING_METADATA:
            ProgressDialog progressDialog = new ProgressDialog(Audio180785.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // The spinner is indeterminate because fetch progress is not reported.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {

                    // Cancelling stops the fetch, drops the pending item and removes the dialog,
                    // so nothing is shown later.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_GETTING_METADATA);
                    }
                }
            });

            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;

    } // method onCreateDialog


    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Runs each time a managed dialog is shown, including after recreation, so the content is
        // filled in here.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The dialog is filled only while the showing flag is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                View headingViewParent;
                TextView textView;
                TextView wholeTextView;
                View dividerView;
                // itemTitle is reused in turn for the title and each optional section.
                String itemTitle = trackInfoTitle;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing title shows a "no title" message instead of an empty header.
                    if (itemTitle != null && itemTitle.length() > 0)
                    {
                        textView.setText(itemTitle);
                    }
                    else
                    {
                        itemTitle = getString(R.string.track_has_no_title);
                        textView.setText(itemTitle);
                    }
                }

                /*
                 * For each optional element: if the item has data for it, make the heading,
                 * divider and text views visible, otherwise set them all to GONE.
                 */
                headingViewParent = trackInfoView.findViewById(R.id.artist_heading);
                dividerView = trackInfoView.findViewById(R.id.artist_line);
                wholeTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its value is
                // non-empty; otherwise all three are GONE.
                itemTitle = trackInfoArtist;
                if ((itemTitle != null && itemTitle.length() > 0))
                {
                    if (headingViewParent != null)
                        headingViewParent.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (wholeTextView != null)
                    {
                        wholeTextView.setText(itemTitle);
                        wholeTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingViewParent != null)
                        headingViewParent.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (wholeTextView != null)
                        wholeTextView.setVisibility(View.GONE);
                }

                headingViewParent = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                wholeTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                itemTitle = trackInfoAlbum;
                if ((itemTitle != null && itemTitle.length() > 0))
                {
                    if (headingViewParent != null)
                        headingViewParent.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (wholeTextView != null)
                    {
                        wholeTextView.setText(itemTitle);
                        wholeTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingViewParent != null)
                        headingViewParent.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (wholeTextView != null)
                        wholeTextView.setVisibility(View.GONE);
                }

                headingViewParent = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                wholeTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                itemTitle = trackInfoYear;
                if ((itemTitle != null && itemTitle.length() > 0))
                {
                    if (headingViewParent != null)
                        headingViewParent.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (wholeTextView != null)
                    {
                        wholeTextView.setText(itemTitle);
                        wholeTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingViewParent != null)
                        headingViewParent.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (wholeTextView != null)
                        wholeTextView.setVisibility(View.GONE);
                }

                headingViewParent = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                wholeTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                itemTitle = trackInfoShoutcast;
                if ((itemTitle != null && itemTitle.length() > 0))
                {
                    if (headingViewParent != null)
                        headingViewParent.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (wholeTextView != null)
                    {
                        wholeTextView.setText(itemTitle);
                        wholeTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingViewParent != null)
                        headingViewParent.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (wholeTextView != null)
                        wholeTextView.setVisibility(View.GONE);
                }

                headingViewParent = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                wholeTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                itemTitle = trackInfoDescription;
                if ((itemTitle != null && itemTitle.length() > 0))
                {
                    if (headingViewParent != null)
                        headingViewParent.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (wholeTextView != null)
                    {
                        wholeTextView.setText(itemTitle);
                        wholeTextView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied inside the description section, since that
                        // text is what makes the dialog scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posting waits until the views have been laid out, so scrollTo has a
                            // height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingViewParent != null)
                        headingViewParent.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (wholeTextView != null)
                        wholeTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_METADATA)
        {
            // The item is copied into a final local so the callbacks below capture it.
            final AudioItem item = gettingTrackItem;
            String url;
            if (item != null)
            {
                // Streams go to the network fetch unless the last fetch for this URI failed, in
                // which case the dialog opens with empty stream info.
                if (item.type.isLiveStream())
                {
                    // Stream
                    if (differsFromLastHtml(item.uri))
                    {
                        // Set again so that cancelling while the fetch runs clears the right item.
                        gettingTrackItem = item;
                        MetadataFetchTask.Callback fetchCallback = new MetadataFetchTask.Callback()
                        {
                            @Override
                            public void onMetadataFetched(MetadataFetchTask task, StreamInfo result)
                            {
                                // A stream whose status could not be read is remembered, so it is not asked again.
                                if (result == null)
                                {
                                    lastErrorHtml = item.uri;
                                }
                                onTrackInfo(result);
                            }

                            public void onTrackInfo(StreamInfo result)
                            {
                                showTrackInfo(item, result);
                            }

                        }; // anonymous inner class fetchCallback
                        // The task is stored so onDestroy or the cancel listener can cancel it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(fetchCallback);
                        Audio180785.this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    // Local or cached file
                    gettingTrackItem = item;
                    // For files the read tags are not used; null info is passed on, so
                    // fillTrackInfo fills only title and description.
                    TrackInfoTask.Callback fetchCallback = new TrackInfoTask.Callback()
                    {
                        @Override
                        public void onTrackInfoRead(TrackInfoTask task, AudioItem tags)
                        {
                            onTrackInfo(null);
                        }

                        public void onTrackInfo(StreamInfo result)
                        {
                            showTrackInfo(item, result);
                        }

                    }; // anonymous inner class fetchCallback

                    if (item.isAsset())
                    {
                        // An asset is opened as a file descriptor under the playlist folder.
                        AssetFetchTask mainTask = new AssetFetchTask(fetchCallback);
                        Audio180785.this.trackInfoTask = mainTask;
                        try
                        {
                            url = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves the URI as it is.
                            url = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened this way,
                            // which leads to the catch below.
                            mainTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
                        }
                        catch (IOException e)
                        {
                            // On failure the task and item are cleared, the spinner is removed,
                            // and a toast reports the error on the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_METADATA);
                                        Toast.makeText(Audio180785.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    }
                    else
                    {
                        // Other items are read as files by their URI.
                        FileFetchTask mainTask = new FileFetchTask(fetchCallback);
                        Audio180785.this.trackInfoTask = mainTask;
                        mainTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, for example after a restore without one, the spinner is
                // removed and an error toast shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_METADATA);
                            Toast.makeText(Audio180785.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    } // method onPrepareDialog


    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        // The request is stored before leaving for the settings screen; onActivityResult resumes
        // it from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system page where the user can allow this app to change
                        // system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixvalia.art.com.Siri.Siri.Voice"));
                        // The result comes back in onActivityResult with
                        // REQUEST_SETTINGS_PERMISSION.
                        startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or any other button drops the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } // method onClick
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    } // method requestSettingsPermission


    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();

    }


    private boolean differsFromLastHtml(String url)
    {
        // False for a null URL or for the URL of the last failed stream; true otherwise.
        return url != null && !url.equals(lastErrorHtml);
    }


    private boolean isCachedFile(String remoteUrl)
    {
        // True only with a bound cache service, a non-empty URL and an existing file at the cache
        // path.
        return audioCacheService != null && remoteUrl != null && remoteUrl.length() > 0
            && new File(audioCacheService.getPath(remoteUrl)).exists();
    } // method isCachedFile


    private boolean isPlayingCurrentPlaylist()
    {
        // The central guard for all playback UI: the service exists, the playlist exists, and the
        // service's playlist matches it.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }


    private boolean canWriteSettings()
    {
        // Before API 23 (M) no runtime grant exists, so writing settings is assumed allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }


    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony; a missing manager counts as telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private void showProgressIndicator()
    {
        // With the refresh item present, the spinner replaces its icon and no deferred request is
        // kept.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        }
        else
        {
            // Show it once the menu has been created
            progressActive = true;
        }
    } // method showProgressIndicator


    private void hideProgressIndicator()
    {
        // Removing the action view brings the refresh icon back; the deferred flag is cleared as
        // well.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressActive = false;
    } // method hideProgressIndicator


    /**
     * Hand the given playlist to the audio service, carrying over the service's current
     * track and player state when the service holds the same playlist.
     */
    private void attachPlaylistToService(Playlist playlist)
    {
        // Gives the playlist to the service, first copying the service's current track and state
        // when the service holds a matching playlist.
        if (audioService != null && playlist != null)
        {
            // With no service playlist, the new one is simply handed over.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Comparison state is reset before the identity and match checks below.
                Playlist.resetComparison();
                // When the service already holds the field's instance there is no index to carry
                // over, only the player state.
                if (!servicePlaylist.isSameInstance((Object) this.playlist))
                {
                    // A service playing a playlist that does not match keeps it; the method
                    // returns without handing over.
                    if (!servicePlaylist.matches(playlist))
                        return;
                    // The service's index is used when it points at the item the service is
                    // actually playing.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by URI; with no current item the index is -1.
                    if (
                        playingIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            playingIndex = playlist.indexOf(currentItem);
                            if (playingIndex == -1)
                                playingIndex = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }

                    // An index found in the new playlist becomes its current track; -1 or out of
                    // range leaves the cursor alone.
                    if (playlist.isValidIndex(playingIndex))
                    {
                        playlist.setCurrentIndex(playingIndex);
                    }
                }
                // The player state is copied so the saved state and the list rows match the
                // service.
                playlist.playerState = audioService.getState();
            }
            // The service now plays from the new object, with retries reset.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    } // method attachPlaylistToService


    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when playing and the service is on this playlist; otherwise play is
        // shown. Exactly one of the two is visible.
        boolean isPlayingRightPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingRightPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlayingRightPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    } // method updatePlayPauseButtons


    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            /*
             * Store the first fully visible item rather than the first partial one.
             */
            int curPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and the stored position becomes 0.
            if (curPosition == -1)
                curPosition = 0;
            // These are the activity's own preferences, apart from the modes file; refreshList
            // reads listIndex from here.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", curPosition);
                    if (playlist != null)
                    {
                        // The player state and current track are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private void savePlaylist()
    {
        // Hands the current playlist to the manager's holder and asks it to write the playlist
        // file; the manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio180785.PlaylistManager.action.SAVE",
            null, Audio180785.this, Audio180785_PlaylistManager.class);
        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The holder must be set before startService, since the manager saves whatever instance it
        // finds there.
        Audio180785_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

} // class Audio180785
