/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by action
 * intents, and reports each outcome by broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE,
 * and every step records a PlaylistStatus through setStatus, which keeps the instance field and
 * the shared-preferences copy in step so the static getStatus, isLoading, isSaving and isExpanding
 * helpers can read it from any ContextWrapper. The playlist produced by LOAD or EXPAND lives in a
 * static field shared by all instances, and EXPAND and SAVE work on whatever is there, so a LOAD
 * (or setLoadedPlaylist) must come first. CANCEL is acted on in onStartCommand on the caller's
 * thread, before the intent is queued, by raising a flag, cancelling the current loader and
 * expander, and stopping the service.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292457_PlaylistManager extends IntentService
{
  /**
   * Name of the private preferences file where setStatus keeps the last status under the key
   * "STATUS".
   */
  public static final String                PLAYLIST_MANAGER_PREFS = "com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager";

  // Action keys
  public static final String                IA_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.action.LOAD";
  public static final String                IA_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.action.EXPAND";
  public static final String                IA_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.action.SAVE";
  public static final String                IA_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.action.CANCEL";

  // Broadcast keys
  public static final String                BCA_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String                BCA_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String                BCA_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String                BCA_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String                BCA_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.ERROR";

  // Extra keys
  public static final String                XTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
  /**
   * Maximum playlist age in milliseconds. LOAD uses 86400000 (24 hours) when it is absent, and a
   * value of 0 or less turns the age check off.
   */
  public static final String                XTRA_MAX_AGE = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * This and the next three extras are string-array resource ids for EXPAND, read with a default
   * of 0 when absent.
   */
  public static final String                XTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
  public static final String                XTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
  public static final String                XTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String                XTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String                XTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
  public static final String                XTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String                XTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";

  /**
   * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus           status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load and each save, so cancelling reaches only the latest one.
   */
  private volatile Playlist.PlaylistLoader  loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by CANCEL and never cleared in this class, so later LOAD and EXPAND requests on the
   * same instance also report cancellation.
   */
  private volatile boolean                  cancelled;

  /**
   * Static, so it outlives any single service instance in the process and is what EXPAND and SAVE
   * read.
   */
  private static Playlist loadedPlaylist;

  public Audio292457_PlaylistManager()
  {
    super("Audio292457_PlaylistManager");
  }

  static Playlist getLoadedPlaylist() { return loadedPlaylist; }

  /**
   * Returns null when the playlist is stale, missing or unreadable, or when the loader is
   * cancelled or failed; the status is set for each of these. A cancelled loader that does not
   * throw leaves the status at LOADING; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge)
  {
    Playlist result = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before load so the age is measured from the moment of the request.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000 >
          // maxAge, so STALE. A timestamp in the future gives a negative age and is also STALE.
          final long age = now - loader.timestamp;
          if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
          {
            // Playlist is too old
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // read can fail on its own, so the status is chosen after it and may be ERROR_LOADING
            // even when result is not null.
            result = loader.read(this);
            setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException e)
      {
        // This catch must stay before the IOException one, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  static PlaylistStatus getStatus(final ContextWrapper ctx)
  {
    // Read the status from shared preferences
    final PlaylistStatus result;

    final SharedPreferences settings = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    // constant.
    if ((settings != null) && settings.contains("STATUS"))
      result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    else
      result = PlaylistStatus.UNKNOWN;

    return result;
  }

  static void setLoadedPlaylist(final Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlistToSave, final String filename)
  {
    // A null playlist or a null or empty name fails at once with ERROR_SAVING, without creating a
    // loader.
    if ((playlistToSave == null) || (filename == null) || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The loader wraps the playlist to save and becomes the field onDestroy and CANCEL act on.
    loader = new Playlist.PlaylistLoader(playlistToSave);
    if (loader != null)
    {
      try
      {
        loader.save(this, filename);
        // SAVED and the broadcast happen only if save returned without an IOException.
        setStatus(PlaylistStatus.SAVED);

        // Broadcast the playlist saved message
        final Intent bcIntent = new Intent();
        bcIntent.setAction(BCA_PLAYLIST_SAVED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(XTRA_FILENAME, filename);
  
        sendBroadcast(bcIntent);
      }
      catch (final IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void setStatus(final PlaylistStatus newStatus)
  {
    // The field is written first so broadcastError, which reads it, sees the new value.
    status = newStatus;

    // Update the status in shared preferences
    final SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (settings != null)
    {
      final SharedPreferences.Editor prefsEd = settings.edit();
      if (prefsEd != null)
      {
        prefsEd.putString("STATUS", newStatus.name());
        // commit writes synchronously, so getStatus called right after this returns the new value.
        prefsEd.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BCA_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status, which is why every caller sets the status before calling this.
    broadcastIntent.putExtra(XTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(XTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(XTRA_PLAYLIST_ID, playlistId);

    sendBroadcast(broadcastIntent);
  }

  static boolean isExpanding(final ContextWrapper ctx)
  {
    return (getStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(final ContextWrapper ctx)
  {
    PlaylistStatus thisStatus = getStatus(ctx);
    // EXPANDING counts as loading here and as saving in isSaving.
    return ((thisStatus == PlaylistStatus.LOADING) || (thisStatus == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(final ContextWrapper ctx)
  {
    PlaylistStatus thisStatus = getStatus(ctx);
    return ((thisStatus == PlaylistStatus.SAVING) || (thisStatus == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Stop the loader/expander/saver when the Service is killed
    if (status != PlaylistStatus.SAVING)
    {
      // If loading, set the loader state to CANCELLED to stop loading
      if ((loader != null) && (loader.isRunning() || loader.isPending()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null)
    {
      // Only a pending or running expander is cancelled; a finished one keeps its state.
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    // All action processing runs on this thread
    if (intent != null)
    {
      final String action = intent.getAction();
      if (IA_LOAD.equals(action))
      {
        String filename;
        long maxAge;

        // LOADING is set before the filename is checked, so isLoading is true for the whole
        // request.
        setStatus(PlaylistStatus.LOADING);

        filename = intent.getStringExtra(XTRA_FILENAME);
        maxAge = intent.getLongExtra(XTRA_MAX_AGE, 86400000L);

        if ((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation from the flag, the loader or the expander wins over any playlist that was
          // read; then loadedPlaylist is left unchanged.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
          {
            // Operation was cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                // Broadcast the playlist loaded message
                final Intent bcIntent = new Intent();
                bcIntent.setAction(BCA_PLAYLIST_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only on a successful, uncancelled load.
                loadedPlaylist = playlist;
                bcIntent.putExtra(XTRA_FILENAME, filename);

                sendBroadcast(bcIntent);
              }
            }
            else
            {
              // Broadcast the playlist not loaded message
              final Intent bcIntent = new Intent();
              bcIntent.setAction(BCA_PLAYLIST_NOT_LOADED);
              bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is one of STALE, NOT_FOUND or ERROR_LOADING.
              bcIntent.putExtra(XTRA_STATUS, status.name());
              bcIntent.putExtra(XTRA_FILENAME, filename);

              sendBroadcast(bcIntent);
            }
          }
        }
      }
      else if (IA_EXPAND.equals(action))
      {
        // Set before the input check, so an empty loadedPlaylist still passes through EXPANDING
        // before ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local so the rest of the request uses one playlist even if the static
        // field changes.
        final Playlist inputPlaylist = loadedPlaylist;
        if (inputPlaylist != null)
        {
          final String inputPlaylistId = inputPlaylist.id;
          final int filesResId = intent.getIntExtra(XTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(XTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(XTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(XTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(XTRA_FILENAME);
          boolean saveAfterExpanding;

          // Save the expanded playlist afterwards only if requested and the filename is not empty
          saveAfterExpanding = false;
          // A null filename passes this test, because "".equals(null) is false; savePlaylist then
          // ends in ERROR_SAVING.
          if (!("".equals(filename)) && intent.getBooleanExtra(XTRA_SAVE_AFTER_EXPANDING, false))
            saveAfterExpanding = true;

          Playlist expanded = null;
          // Checked before any resources are read, so a CANCEL that came earlier costs no
          // expansion work.
          if (cancelled)
          {
            // Ends here, so the cancelled request is not reported a second time as
            // ERROR_EXPANDING below.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylist != null ? inputPlaylist.id : null);
            return;
          }
          else if (inputPlaylist != null)
          {
            final Resources res = getResources();
            if (res != null)
            {
              expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
              if (expander != null)
              {
                // The four arrays are passed to expand in this order: files, titles, descriptions,
                // track types.
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);

                // Copy the properties of the existing playlist
                expander.description = inputPlaylist.description;
                expander.className = inputPlaylist.className;
                expander.shuffleMode = inputPlaylist.shuffleMode;
                expander.repeatMode = inputPlaylist.repeatMode;
                expander.expandMode = inputPlaylist.expandMode;

                // The expander was built with the input's id and name, so the new playlist keeps
                // them, and expanded.id matches inputPlaylistId.
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked before the result, so a cancelled expansion is reported as CANCELLED_EXPANDING
          // even if build returned a playlist.
          if ((expander != null) && expander.isCancelled())
          {
            // Operation was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            if (expanded != null)
            {
              // Broadcast the playlist expanded message
              final Intent bcIntent = new Intent();
              bcIntent.setAction(BCA_PLAYLIST_EXPANDED);
              bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Later SAVE requests write this expanded playlist, not the one that was loaded.
              loadedPlaylist = expanded;
              bcIntent.putExtra(XTRA_PLAYLIST_ID, expanded.id);

              sendBroadcast(bcIntent);
            }

            // Save the changed playlist to file?
            if (saveAfterExpanding)
              savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, inputPlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (IA_SAVE.equals(action))
      {
        // With no loaded playlist or no filename, savePlaylist changes this to ERROR_SAVING
        // straight away.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(XTRA_FILENAME);
        savePlaylist(loadedPlaylist, filename);
      }
      else if (IA_CANCEL.equals(action))
      {
        // Nothing to do here - see onStartCommand() for handling
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if (intent != null)
    {
      // This runs on the caller's thread before super queues the intent, so it can stop a request
      // already running in onHandleIntent. The CANCEL intent is still queued and onHandleIntent
      // ignores it.
      if (IA_CANCEL.equals(intent.getAction()))
      {
        // Cancel the loader/expander/saver
        cancelled = true;

        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();

        // Ends the service, which calls onDestroy and cancels the loader and expander there too.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
