/*
 * Background IntentService that loads, expands and saves one playlist held in a static field. It
 * announces each outcome by broadcast and stores a status name in SharedPreferences, so other
 * components can poll it through getStatus, isLoading, isSaving and isExpanding. onHandleIntent
 * runs each queued LOAD, EXPAND or SAVE intent on the worker thread. It uses
 * Playlist.PlaylistLoader to read and write files and Playlist.PlaylistExpander to build a
 * playlist from string-array resources. CANCEL is acted on earlier, in onStartCommand, which sets
 * the cancelled flag, cancels any loader or expander and stops the service.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio172524_PlaylistManager extends IntentService
{
  // INTENT ACTION CONSTANTS

  private static final String ACTION_LOAD = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.action.CANCEL";

  // INTENT BROADCAST ACTION CONSTANTS

  private static final String BROADCAST_PLAYLIST_LOADED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager.broadcast.ERROR";

  // INTENT EXTRA CONSTANTS

  private static final String EXTRA_FILENAME = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.ixvalia.art.com.Siri.Siri.Voice.PlaylistManager.extra.STATUS";

  /**
   * Preferences file shared by setStatus and getStatus; its key "STATUS" holds a PlaylistStatus
   * name, so any context can read the status even after the service has stopped.
   */
  private static final String SHARED_PREFS_PLAYLIST_MGR_STATUS = "com.ixvalia.art.com.Siri.Siri.Voice.Audio172524.PlaylistManager";
  
  /**
   * Static, so it outlives each service instance; replaced by a successful LOAD or EXPAND and by
   * setPlaylist, and read by getPlaylist, EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Set only by a CANCEL in onStartCommand and never cleared, so once set every later LOAD or
   * EXPAND handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; read by broadcastError, the PLAYLIST_NOT_LOADED
   * broadcast and onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Volatile because the worker thread replaces these while onStartCommand and onDestroy, on the
   * main thread, read them to cancel work.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio172524_PlaylistManager()
  {
    super("Audio172524_PlaylistManager");
  } // constructor

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  } // getPlaylist()

  /**
   * Returns a playlist only when the file loads and is fresh. Otherwise it returns null after
   * setting STALE, ERROR_LOADING or NOT_FOUND, or leaves the status unchanged if the loader was
   * cancelled without failing.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {

    // Try to read the playlist...

    Playlist playlist = null;

    // Setup a playlist loader...

    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Attempt to load it, and if successful, read it...

        final long now = System.currentTimeMillis();

        // now was taken before this call, so the file's age is measured from the start of the
        // request and excludes the time spent loading.
        loader.load(this, filename);

        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Check if the loaded playlist is still fresh...

          final long lastModification = (now - loader.lastModified);

          // A maxAgeMillis of zero or less turns the check off, and a modification time in the
          // future gives a negative age that also counts as stale. For example, with the default
          // of 86,400,000 ms, a file modified 25 hours ago has an age of 90,000,000 ms and is
          // marked STALE without being read.
          if ((maxAgeMillis > 0) && ((lastModification < 0) || (lastModification > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          } // if
          else
          {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          } // else
        } // if

        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        } // else if

      } // try

      catch (final FileNotFoundException e) // no playlist file found
      {
        // FileNotFoundException must be caught ahead of its superclass IOException, so a missing
        // file gives NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } // catch

      catch (final IOException e)
      {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      } // catch

    } // if

    return (playlist);

  } // loadPlaylist()

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a PlaylistStatus
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences statusPrefs = context.getSharedPreferences(SHARED_PREFS_PLAYLIST_MGR_STATUS,
        Context.MODE_PRIVATE);

    if ((statusPrefs != null) && (statusPrefs.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    } // if

    return (status);

  } // getStatus()

  /**
   * Replaces the shared playlist directly, with no broadcast and no status change.
   */
  static void setPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  } // setPlaylist()

  /**
   * On success it broadcasts PLAYLIST_SAVED with the filename, and the return skips the error
   * path. A null playlist, a null or empty filename, or an IOException all fall through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);

      // Kept in the shared field, so a CANCEL in onStartCommand marks this writer too, while
      // onDestroy leaves it alone as long as the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null)
      {
        return;
      } // if

      try
      {
        loader.write(this, filename);

        setStatus(PlaylistStatus.SAVED);

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);

        return;

      } // try

      catch (final IOException e)
      {
        e.printStackTrace();
      } // catch

    } // if

    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);

  } // savePlaylist()

  /**
   * The field is set first so broadcastError reports it. commit writes synchronously, so a
   * receiver of any broadcast that follows can already read the new value through getStatus.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;

    final SharedPreferences statusPrefs = getSharedPreferences(SHARED_PREFS_PLAYLIST_MGR_STATUS, Context.MODE_PRIVATE);

    if (statusPrefs != null)
    {
      final SharedPreferences.Editor editor = statusPrefs.edit();

      if (editor != null)
      {
        editor.putString("STATUS", status.name());

        editor.commit();
      } // if

    } // if
    
  } // setStatus()

  /**
   * Sends the current status name plus the filename and playlist id when non-null. Every caller
   * sets a failure status first, so EXTRA_STATUS says why.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    } // if

    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    } // if

    sendBroadcast(intent);

  } // broadcastError()

  static boolean isExpanding(final ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  } // isExpanding()

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so either check reports busy
   * during an expansion.
   */
  static boolean isLoading(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  } // isLoading()

  static boolean isSaving(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  } // isSaving()

  @Override
  public void onCreate()
  {
    super.onCreate();
  } // onCreate()

  /**
   * Cancels a loader only while it is reading or writing and the status is not SAVING, so
   * destroying the service does not interrupt a save; a running or pending expander is cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isReading()) || (loader.isWriting())))
    {
      // Cancellation is done by setting the loader's state field directly, as onStartCommand does.
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    } // if

    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
    {
      expander.cancel();
    } // if

    super.onDestroy();
  } // onDestroy()

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // Set before the filename is checked, so pollers see LOADING for the whole request, even
        // one that fails at once for a null or empty filename.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L));

        if ((filename != null) && (!"".equals(filename)))
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // The cancel flag, a cancelled loader, or a cancelled expander left from an earlier
          // EXPAND in this instance each turn the outcome into CANCELLED_LOADING, even if a
          // playlist was read.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast is sent, so a receiver calling getPlaylist gets the
                // new playlist.
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcastIntent);

              } // if

            } // if
            
            else
            {
              // The status left by loadPlaylist, such as STALE or NOT_FOUND, travels in
              // EXTRA_STATUS to tell the receiver why nothing was loaded.
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);

              sendBroadcast(broadcastIntent);

            } // else

          } // if

          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          } // else

        } // if

        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        } // else

      } // if

      else if (ACTION_EXPAND.equals(action))
      {
        // With no current playlist, this branch ends in ERROR_EXPANDING with neither a filename
        // nor an id.
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = currentPlaylist;

        if (playlist != null)
        {
          final String playlistId = playlist.id;

          // Read resource IDs...

          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          // Each id defaults to 0 when absent, and all four go to getStringArray, so a caller must
          // supply every one.
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          Playlist expandedPlaylist = null;

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving; a null one does not, and savePlaylist then rejects
          // it with ERROR_SAVING.
          final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);

            return;

          } // if

          else if (playlist != null)
          {
            // Retrieve the string arrays of track resources from resources...

            final Resources resources = getResources();

            if (resources != null)
            {
              // The expander takes id and title here and copies timestamp, owner, description and
              // artwork from the source, so only the tracks come from the resource arrays.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

              if (expander != null)
              {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.timestamp = playlist.timestamp;
                expander.ownerId = playlist.ownerId;
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;

                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

              } // if

            } // if

          } // else if

          // Checked before the result, so a cancel during expansion wins even when a playlist was
          // built.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);

          } // if

          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null)
            {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = expandedPlaylist;

              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              sendBroadcast(broadcastIntent);

              // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
              // and SAVED or ERROR_SAVING.
              if (saveAfterExpanding)
              {
                savePlaylist(expandedPlaylist, filename);
              } // if

            } // if

          } // else if

          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistId);
          } // else

        } // if

        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        } // else

      } // else if

      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again itself; a null currentPlaylist or filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } // else if

      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand()
      } // else if

    } // if

  } // onHandleIntent()

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes effect
   * while the worker is still busy with an earlier intent. The CANCEL intent is still passed to
   * super and later reaches the empty branch in onHandleIntent.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        } // if

        if (expander != null)
        {
          expander.cancel();
        } // if

        stopSelf();

      } // if

    } // if

    return (super.onStartCommand(intent, flags, startId));

  } // onStartCommand()

} // class Audio172524_PlaylistManager
