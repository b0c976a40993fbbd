/*
 * Loads, expands and saves one shared playlist on the service's worker thread, and reports each
 * outcome by broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions: loading
 * and saving go through a Playlist.PlaylistLoader, and expanding builds a new playlist from four
 * string-array resources through a Playlist.PlaylistExpander. Each phase is written both to the
 * status field and to private shared preferences, so the static queries can read it from other
 * components without a service instance. A CANCEL intent is caught in onStartCommand on the main
 * thread, so it can flag the loader or expander while the worker is still busy.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292431_PlaylistManager extends IntentService {
  /**
   * Process-wide playlist, replaced only by a successful load or expand and read by EXPAND and
   * SAVE as their input.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Mirrors the persisted status for this instance; sendError and the NOT_LOADED broadcast send
   * its name, and onDestroy checks it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a CANCEL and read by the worker; nothing in this class sets it back
   * to false.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted status, so the answer can outlast the service instance that wrote it.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
  }
  
  /**
   * Gives UNKNOWN when no status has been stored yet; a stored value is turned back into the enum
   * by its name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }    
    return result;
  }

  /**
   * commit writes synchronously, so a component that calls getStatus on receiving the broadcast
   * that follows sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra lets a receiver of the single ERROR action tell a cancel from a failure; the
   * file name and id are added only when known.
   */
  private void sendError(String fileName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  /**
   * Returns a playlist only when it was fetched as FRESH. Otherwise it returns null with status
   * STALE, NOT_FOUND or ERROR_LOADING. If the loader is cancelled after load(), the status
   * stays as it was.
   */
  private Playlist loadPlaylist(String playlistFileName, long maxAgeInMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Example with the default one-day limit: a file stamped 30 hours before now gives age
        // 108000000 > 86400000, so the status becomes STALE and nothing is read; a stamp in the
        // future gives a negative age, also STALE. A maxAgeInMillis of zero or less skips the age
        // check.
        long now = System.currentTimeMillis();
        loader.load(this, playlistFileName);
        if ((!loader.isCancelled()) && (!loader.hasFailed())) {
          long age = now - loader.timestamp;
          if ((maxAgeInMillis > 0) && ((age < 0) || (age > maxAgeInMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.read(this);
            setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fex) {
        // Caught before IOException, its superclass, so a missing file is reported as NOT_FOUND
        // and not as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException io) {
        io.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Rejects a null playlist or a null or empty name as ERROR_SAVING with an error broadcast.
   * Otherwise it replaces the loader field with a saving loader, then sets SAVED and broadcasts
   * PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String playlistFileName) {
    boolean err = false;
    if ((playlist == null) || (playlistFileName == null) || ("".equals(playlistFileName))) {
      err = true;
    } else {
      this.setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, playlistFileName);
          this.setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", playlistFileName);
          sendBroadcast(broadcastIntent);
        } catch (IOException io) {
          io.printStackTrace();
          err = true;
        }
      }
    }
    if (err) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.sendError(playlistFileName, null);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is left alone, so a save under way is not marked
    // cancelled on destroy.
    if (status != PlaylistStatus.SAVING && loader != null && (
        loader.isRunning() || loader.isPending())) {
      // mark the loader as cancelled
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String playlistFileName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
        // Without the extra, a stored playlist counts as fresh for 86400000 ms, that is 24 hours.
        long maxAgeInMillis = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((playlistFileName == null) || ("".equals(playlistFileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(playlistFileName, null);
        } else {
          Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMillis);
          // Checked after loading, so a cancel that arrives during the load wins over a playlist
          // that was read, and is reported as CANCELLED_LOADING.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(playlistFileName, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so a receiver calling getCurrentPlaylist already gets
                // the loaded playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", playlistFileName);
                sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status names why nothing was loaded, as set by loadPlaylist: STALE, NOT_FOUND
              // or ERROR_LOADING.
              broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", playlistFileName);
              sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if ("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null) {
          String playlistId = source.id;
          // The four resource ids each default to 0, which names no resource, so the caller is
          // expected to pass all of them.
          int arrayId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesArrayId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsArrayId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesArrayId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
          // An empty name turns saving off; a null name passes this test, and savePlaylist then
          // reports it as ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, source.id);
            // Ends here, so the cancelled request is not reported a second time as
            // ERROR_EXPANDING below.
            return;
          } else if (source != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander starts from the source's id and name, and the arrays below supply the
              // track files, titles, descriptions and types.
              expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (expander != null) {
                String[] trackFiles = res.getStringArray(arrayId);
                String[] trackTitles = res.getStringArray(titlesArrayId);
                String[] trackDescriptions = res.getStringArray(descriptionsArrayId);
                String[] trackTypes = res.getStringArray(typesArrayId);
                // Copies the source's description, the screen's class name and the modes so the
                // expanded playlist keeps them.
                expander.description = source.description;
                expander.className = source.className;
                expander.shuffleMode = source.shuffleMode;
                expander.repeatMode = source.repeatMode;
                expander.expandMode = source.expandMode;
                playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrived while expanding takes precedence over a built playlist, which is
          // then dropped unannounced.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one before the broadcast, which carries
              // its id.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(broadcastIntent);
            }
            // Saving runs only after the EXPANDED broadcast, so the status then moves on to SAVING
            // and ends as SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistId);
          }
        } else {
          // Without a current playlist there is nothing to expand, so the error carries neither a
          // file name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, null);
        }
      } else if ("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String playlistFileName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist was last loaded or expanded; a null one ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, playlistFileName);
      } else if ("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a CANCEL reaches the running job at
    // once instead of waiting behind it. The super call still queues the CANCEL, which
    // onHandleIntent then ignores.
    if ((intent != null) && ("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service leads to onDestroy, which cancels again any loader or expander still
      // running or pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  public Audio292431_PlaylistManager() {
    // The name is given to the worker thread that runs onHandleIntent.
    super("Audio292431_PlaylistManager");
  }
}
