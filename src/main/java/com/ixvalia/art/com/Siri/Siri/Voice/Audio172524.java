/*
 * Shows one audio playlist with transport controls and keeps it in step with a bound AudioService
 * and the Audio172524_PlaylistManager service. onCreate either builds the playlist from resource
 * arrays or asks the manager to load a saved copy. Results come back as broadcasts that swap in
 * the new list, merge it with the service through sync, and redraw the RecyclerView. onStart binds
 * the player and registers three receivers, and onStop undoes that, so every call that uses the
 * service must cope with audioService being null. Context-menu actions show track info through
 * dialogs 2 and 3, share tracks, manage cached files, or set a track as ringtone, notification or
 * alarm sound after a two-step permission flow.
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
 * The activity is its own click, track-click and context-menu listener, and refreshList passes it
 * to PlaylistAdapter three times so taps and long presses on rows land in onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio172524 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet chosen; onCreate replaces it with ArtHelper.getDefaultTitleId, and the
     * share paths pass it to ArtHelper.getAppName for the fallback text.
     */
    int themeColor = -1;

    /**
     * Holds the last text sent to setTrackTitle. It is saved as "StatusText" and re-applied in
     * onCreate, and the receiver compares it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * These four flags gate both the context-menu entries and their handlers in
     * onContextItemSelected; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * True when the track resource arrays need expanding by the playlist manager. It selects the
     * load-from-file path in onCreate and onRestart, keeps the refresh action, and makes onStop
     * save the playlist.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's list. When it matches the service's list, the service's instance is adopted
     * so both point at one object and share the current index.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheListener;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * True while dialog 2 is up. The dialog's OK and cancel handlers clear it, and it survives
     * restarts through the Bundle so onPrepareDialog refills the dialog after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The track info fields are filled by showTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and re-applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * URI of the last live stream whose metadata fetch returned null; isNewHtml skips fetching it
     * again. Volatile so a write from the fetch callback is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched. It is saved in the Bundle used for
     * Activity restart, to allow for screen rotations.
     */
    AudioItem pendingTrack;
    /**
     * The running track info task. The progress dialog's cancel handler and onDestroy cancel it,
     * and showTrackInfo clears it.
     */
    TrackInfoTask loader;

    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * checks it and attaches the spinner once the item is found.
     */
    private boolean progressSpinning;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or refreshList starts track 0 once and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private MenuItem refreshMenuItem;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * -1 means no request is pending. Otherwise these hold the sound type code (1 ringtone, 2
     * notification, 3 alarm) and the track position while the write-settings and storage
     * permission steps run.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private int lastRotation = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused so a new message replaces the text of one already showing instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Set when the non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; dialog
     * changes are posted through it so they run outside the dialog callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the current-time view between visible and invisible, so the time blinks
     * while playback is paused. It is started on the Paused state and stopped on the other states
     * and in onStop.
     */
    private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = blinkOn ? false : true;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Starting tint values until applyColors replaces them from the theme or toolbar swatch.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;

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

    /**
     * Reachability of the parent screen is decided by the shared ParentChecker for the "material"
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * bindRequested stops onStart from binding twice before the connection callback arrives;
     * onStop unbinds when either flag is set, then clears both.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Receives the AudioService instance and reconciles the service's playlist with the
     * activity's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is this app's ServiceBinder, whose serviceRef holds the service; the cast
            // assumes the bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            serviceBound = true;
            // The seek bar can only be filled now that positions and duration can be read from the
            // service.
            updateSeekBar();
            // A service already paused on this playlist means the time should blink straight away,
            // just as a Paused broadcast would do.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no tracks, it gets this list without autoplay. If its list
            // matches, the service's instance replaces ours and goes into the adapter, so the row
            // highlight follows the service's current index. A non-matching list is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio172524.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (Audio172524.this.playlist.matches(playlist)) {
                        Audio172524.this.playlist = playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // A refresh requested before the service was bound starts the first track now,
                // once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn here because the getters can fall back to the service's
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it requests loading of the cache data file, and
     * on disconnect it drops cacheListener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();

            cacheBound = true;
            cacheService.requestLoad("Audio172524_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Inflates the controls, wires listeners, restores saved state, then either builds the
     * playlist at once or asks the manager service to load it, and finally applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio172524_activity_title);

        // The controls layout is inflated into the stub. NO_ID keeps the id defined inside the
        // inflated layout instead of giving it the stub's id.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are only looked up when still null, so views cached earlier are kept.
        if ((playButton == null)) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if ((pauseButton == null)) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if ((imageButton != null)) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if ((imageButton != null)) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ((imageButton != null)) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if ((imageButton != null)) {
            imageButton.setOnClickListener(this);
        }

        // The playlist rows live in this RecyclerView; its adapter is created later in refreshList
        // once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ArtHelper.getDefaultTitleId(this);
        }

        // True when the Bundle shows a track info fetch or dialog in progress; such restarts load
        // the saved playlist with a zero max age.
        boolean activityRestarted = false;

        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html" and "GettingTrackInfo".
        if ((savedInstanceState != null)) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            activityRestarted = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text here keeps the bar showing the last status across rotation
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner wanted before the restart is re-shown when the menu is created.
            progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file. Otherwise one is built straight from the four parallel resource arrays and
        // shown.
        if (!Audio172524_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio172524_track_types, R.array.Audio172524_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24*60*60*1000 = 86,400,000 ms, one day, on a fresh launch; on
                // a restart with track info it is 0.
                loadPlaylist(showingTrackInfo || activityRestarted ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // The name given here is the same one expandPlaylist uses. The resource arrays
                // supply files, titles, descriptions and types in parallel.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio172524/playlist_645972_633959_172524";
                final Playlist.PlaylistExpander withResources =
                    expander.fromResources(this, R.array.Audio172524_track_files, R.array.Audio172524_track_titles,
                                    R.array.Audio172524_track_descriptions,
                                    R.array.Audio172524_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, expandability is only computed on a fresh start, because
            // a restart already restored it from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio172524_track_types, R.array.Audio172524_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before the restart gets its spinner back; the
            // PLAYLIST_EXPANDED or ERROR broadcast hides it.
            if (Audio172524_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        // The display rotation at creation is stored in lastRotation.
        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to derive the accent from the toolbar theme, because no swatch
        // colour exists yet.
        applyColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Preparing dialog 3
     * starts the fetch for pendingTrack, whose result later closes dialog 3 and opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        // Each of the five sections below follows one rule: a non-empty value shows its heading,
        // line and text, and an empty or null value hides all three with GONE so no blank rows
        // remain.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoTextView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null) {
                        // A missing title still shows a placeholder string, unlike the other
                        // sections, which disappear.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoTextView.setText(trackInfoTitle);
                        }
                        else {
                            trackInfoTextView.setText(
                                getString(R.string.track_has_no_title));
                        }
                    }

                    View trackInfoHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoHeadingLine =
                        trackInfoView.findViewById(R.id.artist_line);
                    trackInfoTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoArtist);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                    trackInfoHeadingLine =
                        trackInfoView.findViewById(R.id.album_line);
                    trackInfoTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoAlbum);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                    trackInfoHeadingLine =
                        trackInfoView.findViewById(R.id.year_line);
                    trackInfoTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoYear);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoHeadingLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoShoutcast);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                    trackInfoHeadingLine =
                        trackInfoView.findViewById(R.id.description_line);
                    trackInfoTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoDescription);
                            trackInfoTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; an earlier scrollTo would be limited by the unmeasured
                                // content height.
                                scrollView.post(new Runnable () {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoHeadingLine != null) {
                            trackInfoHeadingLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams get server metadata fetched unless their URI last failed. Other tracks
            // have tags read from an asset or a file. Every path ends in showTrackInfo.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // isNewHtml returns false for a null URI or the URI stored in lastBadHtml, so
                    // a stream that failed once is shown from playlist data alone.
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;

                        MetadataFetchTask.Callback callback =
                            new MetadataFetchTask.Callback() {
                                @Override
                                public void onMetadataFetched(MetadataFetchTask task, StreamInfo si) {
                                    // A stream whose status could not be read is remembered, so it is not asked again.
                                    if (si == null) {
                                        lastBadHtml = track.uri;
                                    }
                                    postExecute(si);
                                }

                                public void preExecute() {
                                    pendingTrack = track;
                                }

                                public void postExecute(StreamInfo si) {
                                    showTrackInfo(track, si);
                                }
                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        loader = metadataTask;
                        // The task receives the stream URI, and onMetadataFetched later passes the
                        // result or null to showTrackInfo.
                        metadataTask.execute(new String[]{track.uri});
                    }
                    else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrack = track;

                    TrackInfoTask.Callback callback =
                        new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoRead(TrackInfoTask task, AudioItem tags) {
                                // The tags read are not used; the dialog shows the playlist title
                                // and description with empty stream info.
                                postExecute(null);
                            }

                            public void preExecute() {
                                pendingTrack = track;
                            }

                            public void postExecute(String html) {
                                showTrackInfo(track, StreamInfo.empty());
                            }
                    };

                    // Assets are opened relative to the playlist folder when it is non-empty. For
                    // example, folder "music" and URI "a.mp3" give the asset path "music/a.mp3".
                    if (track.isAsset()) {
                        AssetFetchTask assetLoader = new AssetFetchTask(callback);
                        loader = assetLoader;
                        try {
                            String path = track.uri;
                            final String baseFilespec = (this.playlist != null) ? this.playlist.folder : null;
                            if (baseFilespec != null && !"".equals(baseFilespec)) {
                                path = baseFilespec + "/" + path;
                            }
                            AssetFileDescriptor afd =
                                getAssets().openFd(path);
                            assetLoader.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            loader = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable () {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileFetchTask fileLoader = new FileFetchTask(callback);
                        loader = fileLoader;
                        fileLoader.execute(new String[]{track.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable () {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the task state at once, then posts the UI work: remove the progress dialog, fill the
     * info fields, mark the info as showing and open dialog 2. The fields must be set before
     * showDialog(2), because onPrepareDialog reads them.
     */
    void showTrackInfo(AudioItem track, StreamInfo streamInfo) {
        final AudioItem item = track;
        final StreamInfo info = streamInfo;
        loader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable () {
                @Override
                public void run() {
                    removeDialog(3);

                    // Real metadata means non-null and not the StreamInfo.empty() object, compared
                    // by reference.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the track title, a blank
                            // line, then the song. For example, "Radio X" and "Song Y" give "Radio
                            // X", an empty line, and "Song Y".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A serverStatus of 0 reads as offline and any other value as online.
                        // Current and unique listeners, peak, max listeners and bitrate follow on
                        // separate lines.
                        trackInfoShoutcast = (info.serverStatus != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + eol +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These fields are always cleared, so the artist, album and year sections stay
                    // hidden in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The mode is read from a shared preferences file named after the activity package, defaulting
     * to SEQUENTIAL. Enum.valueOf throws if the stored text is not a constant name. The playlist
     * or service is only consulted when no mode was read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences =
                getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if ((audioService != null)) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE tints the icon with the accent colour; SEQUENTIAL and any other value use the
     * shuffle icon in the muted colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list, then to the service's list, then redraws the
     * indicator, persists the name under "PLAYLIST_MODE", and toasts desc if it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String desc) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playbackService = null;
        if ((audioService != null)) {
            playbackService = audioService.getPlaylist();
        }
        if ((playbackService != null)) {
            playbackService.shuffleMode = mode;
            // The service's list is shuffled separately only when its order differs from the
            // activity's list, which was already shuffled above.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !playbackService.hasSameOrder(playlist))) {
                playbackService.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences preferences =
            getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a getShuffleMode call right after this returns
                // the new mode.
                editor.commit();
            }
        }
        if ((desc != null && desc.length() > 0)) {
            showToast(desc);
        }
    }

    /**
     * Same lookup as getShuffleMode, with key "REPEAT_MODE" and default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences =
            getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if ((mode == null)) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if ((audioService != null)) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF shows the repeat icon muted, ONE_TRACK shows the repeat-one icon in the accent colour,
     * and ALL_TRACKS shows the repeat icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if ((indicator != null)) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so the next track change follows the new mode, then the local
     * list, the indicator and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String desc) {
        if ((audioService != null)) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences preferences =
            getSharedPreferences("com.ixvalia.art.com.Siri.Siri.Voice.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((desc != null) && (desc.length() > 0)) {
            showToast(desc);
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its children. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch (id) {
            case 2:
                final LayoutInflater layoutInflater =
                    LayoutInflater.from(Audio172524.this);
                trackInfoView =
                    layoutInflater.inflate(R.layout.audio_track_info, null);

                d = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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

            case 3:
                final ProgressDialog progressDialog =
                    new ProgressDialog(Audio172524.this);
                d = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling without a running task leaves the dialog to be closed by
                            // showTrackInfo or by Android's own cancel handling.
                            if (loader != null) {
                                loader.cancel(true);
                                loader = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved even while the view
     * is missing.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Updates the seek bar and current time from the service, then re-posts itself every 1000 ms
     * while playing. The loop ends on its own once playback stops, and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null)) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the time then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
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
     * True only when the service exists, this activity has a playlist, and that playlist matches
     * the one the service holds. Commands and UI updates tied to playback are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if ((audioService != null)) {
            Playlist playlistInService = audioService.getPlaylist();
            if ((playlist != null)) {
                if ((playlist.matches(playlistInService))) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * Looks up the seek bar again each call, because onStop clears the field. It enables the bar
     * only when the service is on this playlist, and the drag listener then seeks in the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when the cached view was cleared
                    // by onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Progress and max both use the service's position and duration values, so the
                    // bar spans the whole track. For example, a duration of 180000 and a position
                    // of 90000 put the thumb at the middle.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop for a track already playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                                                            int progress,
                                                            boolean fromUser) {
                            // Only user drags seek. Progress set by code also fires this callback,
                            // and seeking there would feed updates back into the player.
                            if (fromUser) {
                                if ((audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }
                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {}
                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {}
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service is on this
     * playlist, so another list playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldBePlaying = playing;
        if (shouldBePlaying) {
            shouldBePlaying = isPlayingThisPlaylist();
        }
        if ((playButton == null)) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldBePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ((pauseButton == null)) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldBePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A URI counts as cached only when the cache service is bound and the file at its cache path
     * exists on disk.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands newPlaylist to the service, first moving the service's current track index onto it so
     * a reloaded list still points at what is playing. If the service holds a different,
     * non-matching list, it returns early and the service keeps its own.
     */
    private void sync(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistInService = audioService.getPlaylist();
            if (playlistInService != null) {
                // The comparison state is reset before isSameInstance and matches run.
                Playlist.resetComparison();
                if (!playlistInService.isSameInstance((Object) playlist)) {
                    if (!playlistInService.matches(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = playlistInService.getCurrentIndex();
                    // The service's index is trusted unless it is -1 or no longer names the
                    // service's current item. In that case the current item is looked up in the
                    // new list, first as an item, then by URI.
                    if ((serviceTrackIndex == -1) ||
                        !AudioItem.areSame(playlistInService.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceTrackIndex = newPlaylist.indexOf(item);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Copying the player state lets the adapter show the right playing or paused state
                // for the new list's rows.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Binds the player service once and registers three receivers for playback, ringtone results
     * and playlist manager events. Each receiver is guarded by a null check, so a repeated onStart
     * does not register twice; onStop unregisters them and clears the fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent audioServiceIntent = new Intent("com.ixvalia.art.com.Siri.Siri.Voice.audio.action.START",
                                                       null, this, AudioService.class);
                audioServiceIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; the service broadcasts here carry only
            // action names.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Fills the seek bar immediately if the service is already bound from an earlier start.
        updateSeekBar();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is taken from the live
     * dialog view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * On return from the background, an expandable playlist is refreshed: an EXPANDED manager
     * status re-runs expansion, and a SAVED status reloads the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio172524_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here stores the list position and player state before the activity can be killed in
     * the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    /**
     * A swatch of -1 leaves the control background alone. applyColors then uses the swatch text
     * colour as the accent, or recomputes it from the theme when that is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases everything onStart set up. An expandable playlist is saved unless the manager is
     * already saving, and the blinking time is left visible so it does not stay hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio172524_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled so its loop stops early and its onPostExecute does not redraw
        // after onStop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped so updateSeekBar looks them up again and refills the title
        // from the service after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Cancels any running info fetch so its callback does not show dialogs for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the menu, keeps share as an always-visible icon or removes it, and keeps the
     * refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is stored so showRefreshSpinner and hideRefreshSpinner can swap its action
            // view; a spinner deferred through progressSpinning is attached now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressSpinning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings.
     * Returning with the permission resumes the saved sound request; returning without it drops
     * the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        saveWithPermission(pendingRequestCode, pendingRequestArg);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if ((shuffleModeMenuItem != null)) {
            final SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if ((shuffleModeSubMenu != null)) {
                MenuItem selectedShuffleModeMenuItem =
                    shuffleModeSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ((selectedShuffleModeMenuItem != null)) {
                    selectedShuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if ((repeatModeMenuItem != null)) {
            final SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if ((repeatModeSubMenu != null)) {
                int menuItemId = 0;
                switch (getRepeatMode()) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedRepeatModeMenuItem =
                    repeatModeSubMenu.findItem(menuItemId);

                if ((selectedRepeatModeMenuItem != null)) {
                    selectedRepeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text starts from the service's now-playing text, unless it is empty or the
            // no_track string, and appends the item's URI when it is shareable. Without a prepared
            // service the list's current track is described; the app name is the last fallback.
            case R.id.share:
                Intent shareIntent = null;
                String description = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isUrlShareable()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description =
                        getString(R.string.listening_to, ArtHelper.getAppName(this, themeColor));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                handled = true;
                break;

            // Stop is sent to the service as an intent rather than a direct call, so it arrives
            // through the service's normal command handling.
            case R.id.stop:
                if ((audioService != null)) {
                    final Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                   null, Audio172524.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu need a playlist.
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

            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the expanded list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the control bar: play, pause and stop go to the service as intents; previous, next,
     * shuffle and repeat are handled as described below.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The service is given this playlist before the play intent, so the track index in
                // the extra refers to this list. The index is 0 when there is no playlist.
                if ((audioService != null)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                   null, Audio172524.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if ((audioService != null)) {
                    final Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                                   null, Audio172524.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if ((audioService != null)) {
                    final Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                   null, Audio172524.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this list, previous goes to the service. Otherwise only the
                // local current index moves and the rows are redrawn to show the new selection.
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent =
                        new Intent(audioService.getPreviousAction(),
                                   null, Audio172524.this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                   null, Audio172524.this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    /**
     * Negative positions are ignored, since they name no row.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. The track info entry is added only when the item exists,
     * and ringtone only on devices with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (isPhoneTypeAllowed()) {
                        menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track position; item id -1 goes to the
     * superclass. Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuItemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Dialog 3 is shown for this track; its onPrepareDialog starts the fetch
                        // for pendingTrack.
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // On Android M and later, changing system sounds needs the user's
                    // write-settings grant, so a missing grant starts that request and the action
                    // resumes in onActivityResult.
                    if (canWriteSettings()) {
                        saveWithPermission(1, menuItemId);
                    }
                    else {
                        requestWriteSettings(1, menuItemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, menuItemId);
                    }
                    else {
                        requestWriteSettings(2, menuItemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, menuItemId);
                    }
                    else {
                        requestWriteSettings(3, menuItemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(menuItemId);
                        if (sharedItem != null) {
                            String description = describeTrack(sharedItem);
                            if (description.length() == 0) {
                                description =
                                    getString(R.string.listening_to, ArtHelper.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Groups 11 and 12 start a download of a downloadable, non-live track, with autoplay
            // on or off. They go through the cache service when bound, and otherwise through a
            // DOWNLOAD intent to AudioCacheService.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem1 = playlist.getItem(menuItemId);
                    if (audioItem1 != null) {
                        if (audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem1.uri, false, true);
                            }
                            else {
                                final Intent downloadIntent =
                                    new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem1.uri);
                                downloadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem1 = playlist.getItem(menuItemId);
                    if (audioItem1 != null) {
                        if (audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem1.uri, false, false);
                            }
                            else {
                                final Intent noAutoDownloadIntent =
                                    new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(), AudioCacheService.class);
                                noAutoDownloadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", audioItem1.uri);
                                noAutoDownloadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.AUTOPLAY", false);
                                startService(noAutoDownloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem cachedItem = playlist.getItem(menuItemId);
                        if (cachedItem != null) {
                            cacheService.cancelDownload(cachedItem.uri);
                        }
                    }
                }
                break;
            case 14:
                playTrack(menuItemId);
                break;
            case 15:
                playTrack(menuItemId);
                break;
            // Pause and stop act only when the row is the service's current track on this same
            // playlist. Auto-play is turned off first so the service does not move on by itself.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                    boolean isCurrentIndex =
                        isCurrentPlaylist && playlist.isCurrentIndex(menuItemId);
                    if (isCurrentIndex) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                       null, Audio172524.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                    boolean isCurrentIndex =
                        isCurrentPlaylist && playlist.isCurrentIndex(menuItemId);
                    if (isCurrentIndex) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                       null, Audio172524.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restart seeks to 0 if the row is playing now and resets the stored cache progress
            // for that URI to 0. The rows are redrawn only when one of these happened.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    boolean isCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                    boolean isCurrentIndex =
                        isCurrentPlaylist && playlist.isCurrentIndex(menuItemId);

                    if (isCurrentIndex) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemId), 0);
                        }
                        refresh = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemId), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, through the bound cache service or else a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    final AudioItem deletedItem = playlist.getItem(menuItemId);
                    if (deletedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(deletedItem.uri);
                        }
                        else {
                            final Intent deleteIntent =
                                new Intent("com.ixvalia.art.com.Siri.Siri.Voice.AudioCache.action.DELETE",
                                           null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.FROM_URI", deletedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds an empty playlist template with the shared name, current modes and owner, and gives
     * it to the manager statically before starting the EXPAND service. The manager fills it from
     * the four resource arrays and saves it to the JSON file. PLAYLIST_EXPANDED or ERROR_EXPANDING
     * later hides the spinner started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent =
            new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.action.EXPAND",
                       null, getApplicationContext(), Audio172524_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio172524/playlist_645972_633959_172524";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio172524_PlaylistManager.setPlaylist(expander.build());

        expandIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID", R.array.Audio172524_track_files);
        expandIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio172524_track_titles);
        expandIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio172524_track_descriptions);
        expandIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio172524_track_types);
        expandIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio172524_playlist.json");
        expandIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshSpinner();
    }

    /**
     * Playback broadcasts are acted on only while the service is on this playlist, so another
     * list's playback leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                String text;
                AudioService.PlaybackState playbackState;

                if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.STATE");
                    intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.PLAYER_TYPE", 0);
                    // The state extra is an AudioService.PlaybackState name, and valueOf throws if
                    // the extra is missing or unknown.
                    playbackState = AudioService.PlaybackState.valueOf(text);
                    switch (playbackState) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if ((seekBar != null)) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked when playback stops, unless it already shows
                            // the no_track string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the pause button right away and resets progress to 0:00
                        // before the track has a duration.
                        case Preparing:
                            if ((audioService != null)) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((seekBar != null)) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // updateSeekBar reads the new duration and restarts the once-a-second
                            // progress loop.
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so the playing marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                            intent.getIntExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. A non-empty text received while the
                    // service is stopped is blanked, unless the title already shows no_track.
                    text = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes are picked up through the state broadcasts.
                }
                else if ("com.ixvalia.art.com.Siri.Siri.Voice.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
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
     * Applies the manager's results. LOADED and EXPANDED adopt the new list with the stored modes
     * and merge it with the service; NOT_LOADED falls back to expanding; ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean audioServiceReplacePlaylist = false;
            Playlist.RepeatMode repeatMode = null;
            Playlist.ShuffleMode shuffleMode = null;
            if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check must run before this.playlist is replaced below: the service's list
                // is taken over only if it is empty or matches the old list.
                if ((audioService != null)) {
                    Playlist playlist = audioService.getPlaylist();
                    if ((playlist == null) || playlist.matches(Audio172524.this.playlist)) {
                        audioServiceReplacePlaylist = true;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio172524_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // sync runs before refreshList so the adapter already sees the current index
                    // and player state taken from the service.
                    sync(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back at once, with the stored shuffle and repeat
                    // modes applied.
                    savePlaylist();

                    if (audioServiceReplacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // A paused service on this list gets the blinking time again after the swap.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null)) {
                    Playlist playlist = audioService.getPlaylist();
                    if ((playlist == null) || playlist.matches(Audio172524.this.playlist)) {
                        audioServiceReplacePlaylist = true;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio172524_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    sync(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioServiceReplacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra is a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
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
                // The ringtone was set; nothing is shown.
            }
            else if ("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here.
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, with the
     * playlist's player state and current index; refreshList reads "listIndex" back. NO_POSITION
     * (no row fully visible) is saved as 0.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if ((preferences != null)) {
                SharedPreferences.Editor editor = preferences.edit();
                if ((editor != null)) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if ((playlist != null)) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android M no grant is needed, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE, a device without a phone radio, blocks ringtones; a missing telephony
     * service counts as allowed.
     */
    private boolean isPhoneTypeAllowed() {
        boolean allowed = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Creates the adapter on first use, with this activity as its three listeners, or swaps the
     * playlist into the existing one. It then scrolls to the saved position and starts a refresh
     * that was requested earlier.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if ((recyclerView.getAdapter() == null)) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio172524));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if ((adapter != null)) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if ((preferences != null)) {
                int listIndex = preferences.getInt("listIndex", 0);

                if ((layoutManager != null)) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh) {
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // A refresh starts track 0 when the service is stopped, or when it is paused
                    // on a different list; playback on this same list is left alone.
                    if (audioService.isStopped()) {
                        playTrack(0);
                    }
                    else if (audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * If the menu has not been created yet, progressSpinning records the request so
     * onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressSpinning = false;
        }
        else {
            progressSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressSpinning = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is younger than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent loadIntent =
            new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.action.LOAD",
                       null, Audio172524.this, Audio172524_PlaylistManager.class);
        loadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio172524_playlist.json");
        loadIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    private void savePlaylist() {
        final Intent saveIntent =
            new Intent("com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.action.SAVE",
                       null, Audio172524.this, Audio172524_PlaylistManager.class);
        saveIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME", "Audio172524_playlist.json");
        // The playlist is handed to the manager statically before the SAVE intent starts, because
        // the intent carries only the file name.
        Audio172524_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Selects the row, hands the playlist to the service and sends a play intent for that index.
     * If the service is not bound yet, it is bound with the same intent and the seek bar fills on
     * connect.
     */
    private void playTrack(int indexInPlaylist) {
        if ((playlist != null)) {
            playlist.setCurrentIndex(indexInPlaylist);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null)) {
            // The item is taken from the adapter. Nothing plays when the adapter has no item at
            // that index or the service is not bound.
            item = (AudioItem) adapter.getItem(indexInPlaylist);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent =
                new Intent(audioService.getPlayAction(),
                           null, Audio172524.this, audioService.getClass());
            playIntent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.extra.TRACK_INDEX", indexInPlaylist);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar re-read the now-playing text for
            // the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles. Cancel or back clears
     * the pending request.
     */
    private void requestWriteSettings(int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent manageWriteSettingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            manageWriteSettingsIntent.setData(Uri.parse("package:com.ixvalia.art.com.Siri.Siri.Voice"));
                            startActivityForResult(
                                manageWriteSettingsIntent, 50);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. When it is missing, the storage request
     * uses the sound type code (1, 2 or 3) as its request code, so onRequestPermissionsResult can
     * map it back. When granted, the sound is set at once and the pending request is cleared.
     */
    private void saveWithPermission(int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        boolean permissionGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            // When Android advises showing a rationale, the request waits for the user's OK;
            // cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio172524.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void showToast(String description) {
        if (description != null && description.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(description);
                toast.show();
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, using the position saved
     * in pendingRequestArg. The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * The same click listener serves OK and Cancel; callers tell them apart by the which argument,
     * BUTTON_POSITIVE or negative.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused, and ringtones
     * are refused on devices without a phone radio. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the sound type, and reports back by broadcast.
     */
    private void setAsSound(int trackPosition, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if ((playlist != null)) {
                if ((playlist.isValidIndex(trackPosition))) {
                    selectedItem = playlist.getItem(trackPosition);
                }

                if ((selectedItem != null)) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneTypeAllowed() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent =
                            new Intent(this,
                                       SetRingtoneService.class);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixvalia.art.com.Siri.Siri.Voice.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * The accent comes from the argument, or from the toolbar theme's icon colour when the
     * argument is -1. The muted colour is the theme's inactive variant of the accent, or the
     * accent itself when no toolbar theme is set.
     */
    private void applyColors(int accentColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;
        }
        else {
            int toolbarThemeId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor =
                    ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }

        mutedColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            mutedColor =
                ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if ((imageView != null)) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if ((imageView != null)) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if ((textView != null)) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if ((textView != null)) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if ((imageView != null)) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if ((imageView != null)) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start muted here; their update methods re-tint them with the accent
        // when a mode is active.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if ((imageView != null)) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if ((imageView != null)) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if ((textView != null)) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Builds the title, then album, artist and year in parentheses joined by commas, then the URI
     * if it is shareable. For example, title "Song", album "A" and year "1999" give "Song (A,
     * 1999)". A track without a title is described by its URI alone. The result always passes
     * through the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                final String trackAlbum = item.album;
                final String trackArtist = item.artist;
                final String trackYear = item.year;
                final boolean hasAlbum =
                    (trackAlbum != null) && (trackAlbum.length() > 0);
                final boolean hasArtist =
                    (trackArtist != null) && (trackArtist.length() > 0);
                final boolean hasYear =
                    (trackYear != null) && (trackYear.length() > 0);
                description = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += trackAlbum;
                        if (hasArtist) {
                            description += ", " + trackArtist;
                        }
                        if (hasYear) {
                            description += ", " + trackYear;
                        }
                    }
                    else if (hasArtist) {
                        description += trackArtist;
                        if (hasYear) {
                            description += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        description += trackYear;
                    }
                    description += ")";
                }
                if (item.isUrlShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                final String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
                else {
                    description = "";
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Background pass that brings cache entries in line with playback and the files on disk. owner
     * must be set before execute. The task returns whether anything changed, and onPostExecute
     * redraws the list only then and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio172524 owner;

        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            boolean changed;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Downloaded marks are cleared unless this storage flag is set and the file still
                // exists on disk.
                boolean deleteAfterPlayback = CachePolicy.isStorageAvailable();
                boolean downloadNewFiles = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean matchingPlaylist =
                        owner.playlist.matches(owner.audioService.getPlaylist());
                    // The service's current item is used only when it plays this same list;
                    // otherwise a placeholder item from AudioItem.empty() is compared.
                    AudioItem currentTrack =
                        matchingPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem itemAt = owner.playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;
                            boolean isCurrentTrack = itemAt.isSameAs(currentTrack);
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A downloaded file is only kept if it should be and still exists.
                                if (cacheItem.downloaded && !(deleteAfterPlayback && owner.isCached(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on and
                                // the track is downloadable and not live.
                                if (downloadNewFiles && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                        owner.cacheService.startDownload(itemAt.uri, false, false);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!matchingPlaylist || !isCurrentTrack)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while it is paused.
                            if (matchingPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the downloaded marks are reconciled.
                    int playlistSize = owner.playlist.size();
                    changed = false;
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem itemAt = owner.playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;
                            if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).downloaded
                                    && !(deleteAfterPlayback && owner.isCached(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The task returns a Boolean, so the cast matches the value doInBackground produced.
            Boolean b = (Boolean)changed;
            if ((!isCancelled()) && b.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter localAdapter = owner.recyclerView.getAdapter();
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
