/*
 * Loads, expands and saves one process-wide playlist on the IntentService worker thread, and
 * reports each outcome by broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE: LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from four string-array resources plus the
 * current playlist's settings and may then chain into savePlaylist, and SAVE writes the current
 * playlist. Each step records its status both in a volatile field and in private
 * SharedPreferences, so the static helpers can answer from outside the service. CANCEL is acted on
 * in onStartCommand on the main thread, which marks the live loader and expander cancelled while
 * the worker is still busy.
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

public class Audio292446_PlaylistManager extends IntentService {

  // current playlist
  private static Playlist currentPlaylist = null;

  // status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Returns the last status written by setStatus, or UNKNOWN when nothing has been stored yet; the
   * stored string always comes from a constant's name().
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref =
      contextWrapper.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null && pref.contains("STATUS")) {
      String statusStr = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  /**
   * This helper and the two below reread preferences on each call, so they reflect the latest
   * setStatus commit rather than any instance field.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  // loader and expander
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set only by CANCEL in onStartCommand and never reset here, so every request this instance
   * handles after a cancel ends as cancelled; volatile because the main thread writes it and the
   * worker thread reads it.
   */
  private volatile boolean cancelled = false;

  public Audio292446_PlaylistManager() {
    super("Audio292446_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // cancel loader
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here rather than in onHandleIntent because queued intents run one at a time, so
      // CANCEL would only be seen after the work it should stop had finished.
      if ("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        this.stopSelf();
      }
    }

    // The super call still queues the intent, including CANCEL, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
        // Despite the extra's name, this is the largest age a saved playlist may have to be read;
        // it defaults to one day in milliseconds.
        final long minReloadAgeMillisecs =
          intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, minReloadAgeMillisecs);
          // Cancellation is checked first, so a playlist that finished loading is still discarded
          // if a cancel arrived meanwhile.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent result = new Intent();
              result.setAction("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_LOADED");
              result.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced only on success; failed or cancelled loads leave
              // the previous one in place.
              currentPlaylist = playlist;
              result.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(result);
            }
          } else {
            // The reason is in status: STALE, NOT_FOUND or ERROR_LOADING.
            Intent result = new Intent();
            result.setAction("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
            result.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(result);
          }
        } else {
          // A missing or empty filename is reported as ERROR_LOADING without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = Audio292446_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null) { // nothing to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is captured now so the error broadcasts below still name the playlist being
        // expanded.
        String currentPlaylistId = currentPlaylist.id;
        Playlist playlist = null;
        final int filesResId =
          intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId =
          intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId =
          intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId =
          intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename =
          intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
        // An empty filename disables saving, but a null one passes this test and then fails in
        // savePlaylist, which reports ERROR_SAVING.
        final boolean saveAfterExpanding =
          (!"".equals(filename) &&
           intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true);

        if (cancelled) { // cancelled while starting
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          // Ends here, so the cancelled request is not reported a second time as
          // ERROR_EXPANDING below.
          return;
        } else if (currentPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Stored in the field rather than a local so that CANCEL and onDestroy can reach it
            // while expand is running.
            expander =
              new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if (expander != null) {
              // get files
              String[] tracks =
                resources.getStringArray(filesResId);

              // get titles
              String[] titles =
                resources.getStringArray(titlesResId);

              // get descriptions
              String[] descriptions =
                resources.getStringArray(descriptionsResId);

              // get track types resources
              String[] trackTypes =
                resources.getStringArray(trackTypesResId);

              // Carries the current playlist's description, class name and modes over to the
              // expanded one.
              expander.description = currentPlaylist.description;
              expander.className = currentPlaylist.className;
              expander.shuffleMode = currentPlaylist.shuffleMode;
              expander.repeatMode = currentPlaylist.repeatMode;
              expander.expandMode = currentPlaylist.expandMode;
              // expand and emit
              playlist =
                expander.expand(tracks, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after expanding, so a cancel during expand wins over a successfully built
        // playlist.
        if (expander != null && expander.isCancelled()) { // cancelled
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          if (playlist != null) {
            Intent result = new Intent();
            result.setAction("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            Audio292446_PlaylistManager.currentPlaylist = playlist;
            result.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            sendBroadcast(result);
          }
          // PLAYLIST_EXPANDED is already broadcast before the save, so receivers may see it
          // followed by ERROR with ERROR_SAVING.
          if (saveAfterExpanding == true) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      } else if ("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
        // Saves the shared playlist; if none exists yet, savePlaylist's guard reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else {
        if ("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.action.CANCEL".equals(action)) {
          // ignore
        }
      }
    }
  }

  /**
   * Returns null whenever it sets STALE, NOT_FOUND or ERROR_LOADING; on a cancel that is not a
   * failure it sets nothing, leaving LOADING, and the caller detects the cancel itself.
   */
  private Playlist loadPlaylist(String filename, long minReloadAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load so the age is measured from when the request started, not from after
        // file I/O.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long lastModified = loader.timestamp;
          long diff = now - lastModified;
          // A limit of zero or less turns the age check off. Example: limit 86400000 and a
          // timestamp 1000 ms before now give diff 1000, so the file is read; a timestamp later
          // than now gives a negative diff and STALE.
          if (minReloadAgeMillisecs <= 0 || (diff >= 0 && diff <= minReloadAgeMillisecs)) {
            playlist = loader.read(this);
            // read can fail after load succeeded, so hasFailed is checked again; the playlist read
            // returns is passed on either way.
            setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * This accessor and setCurrentPlaylist touch the same static field the worker thread replaces
   * after load and expand.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Every path except a successful save falls through to ERROR_SAVING, including a null playlist,
   * a null or empty filename and an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader while status is SAVING is what makes onDestroy leave this save
      // uncancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent result = new Intent();
          result.setAction("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_SAVED");
          result.addCategory(Intent.CATEGORY_DEFAULT);
          result.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(result);
          return; // success
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is set before the preference write, and commit writes synchronously, so readStatus
   * elsewhere sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences pref =
      getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The current status goes into every error broadcast so receivers can tell cancellation from
   * failure; the filename and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent result = new Intent();
    result.setAction("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.ERROR");
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      result.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      result.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(result);
  }
}
