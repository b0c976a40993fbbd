/*
 * Runs playlist jobs in a background IntentService: LOAD reads a saved playlist from a file and
 * accepts it only within a maximum age, EXPAND rebuilds the loaded playlist with track lists taken
 * from four string-array resources, and SAVE writes it to a file. Results go out as broadcasts in
 * the DEFAULT category. The current playlist lives in a static field that other classes read and
 * replace through package-level accessors. Each step records its status both in a field and in
 * private SharedPreferences, so static queries can report progress without a service instance.
 * CANCEL is caught in onStartCommand as it arrives; it flags the instance and cancels the active
 * loader or expander, which the worker thread checks after each step.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292531_PlaylistManager extends IntentService {
   /**
    * Shared by every instance and by other classes through the static accessors; LOAD and EXPAND
    * replace it, and SAVE writes it out.
    */
   private static Playlist loadedPlaylist;
   /**
    * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; no
    * code here clears it, so it lasts for the life of this service instance.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Replaced for every load and save, so that onDestroy and CANCEL reach whichever loader is
    * current.
    */
   private volatile Playlist.PlaylistLoader storage;
   /**
    * In-memory copy of the status last persisted by setStatus; broadcastError reads it for its
    * STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio292531_PlaylistManager() {
      super("Audio292531_PlaylistManager");
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING when no usable playlist results. If
    * the loader reports cancellation, the status is left unchanged.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist result = null;
      this.storage = new Playlist.PlaylistLoader();
      if (this.storage != null) {
         try {
            // Taken before load, so the time spent reading the file does not add to the age.
            long now = System.currentTimeMillis();
            this.storage.load(this, fileName);
            if (this.storage.isCancelled() || this.storage.hasFailed()) {
               if (this.storage.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            // a non-positive maximum age accepts a saved playlist of any age
            long age = now - this.storage.timestamp;
            // Example: with the one-day default, a playlist saved 90,000,000 ms ago has an age
            // above 86,400,000 and is STALE. A negative age, meaning a saved time later than now,
            // is STALE too unless the maximum is non-positive.
            if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
               result = this.storage.read(this);
               // A failed read still returns whatever read produced, with status ERROR_LOADING
               // rather than FRESH.
               this.setStatus(this.storage.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
               return result;
            }

            // result is still null here, so the final return hands back null.
            this.setStatus(PlaylistStatus.STALE);
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
         }
      }

      return result;
   }

   /**
    * Reads the persisted status, so it works from any context without a running service; with no
    * STATUS key the result stays UNKNOWN. valueOf throws if the stored string matches no constant,
    * and setStatus stores name() values.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * Writes a playlist to fileName and broadcasts PLAYLIST_SAVED with the name. A null playlist, a
    * null or empty name, or an IOException ends in ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
          this.setStatus(PlaylistStatus.SAVING);
          this.storage = new Playlist.PlaylistLoader(playlist);

          if(this.storage == null) {
              return;
          }

          try {
              this.storage.save(this, fileName);
              this.setStatus(PlaylistStatus.SAVED);
              Intent savedIntent = new Intent();
              savedIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_SAVED");
              savedIntent.addCategory("android.intent.category.DEFAULT");
              savedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", fileName);
              this.sendBroadcast(savedIntent);
              return;
          } catch (IOException e) {
              e.printStackTrace();
          }
      }

      // Reached for rejected input and after an IOException; a null fileName leaves FILENAME off
      // the error broadcast.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * Sets the field and commits to the same preferences file and STATUS key that getStatus reads.
    * commit writes synchronously, so a status read right after sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * Sends the ERROR broadcast with the current status field, so callers must call setStatus
    * first; FILENAME and PLAYLIST_ID are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(errorIntent);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, while isExpanding matches it
    * alone.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A save in progress is not cancelled; outside SAVING, a loader that is running or pending
      // is stopped by setting its state to CANCELLED.
      if(this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isRunning() || this.storage.isPending())) {
         this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
            // 86,400,000 ms is one day, used when the intent gives no maximum age.
            long maxAgeMillis = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Checked after loading, so a CANCEL that arrived mid-load reports
               // CANCELLED_LOADING in place of any load outcome.
               if(this.cancelled || this.storage != null && this.storage.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
                  return;
               }

               // Status stays as loadPlaylist left it. The static playlist is set before the
               // broadcast, so receivers calling getLoadedPlaylist find it.
               if(playlist != null) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     loadedPlaylist = playlist;
                     loadedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(loadedIntent);
                  }
                  return;
               }

               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory("android.intent.category.DEFAULT");
               // STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
               notLoadedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", fileName);
               this.sendBroadcast(notLoadedIntent);
               return;
            }

            // Reached when the file name is missing or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist already loaded; with none, it ends in
            // ERROR_EXPANDING with neither extra.
            Playlist current = loadedPlaylist;
            if(current != null) {
               String playlistId = current.id;
               // Each resource id is 0 when its extra is absent, so callers must supply all four
               // array ids.
               int filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A missing FILENAME extra gives null, which passes this check; savePlaylist then
               // rejects the null name with ERROR_SAVING.
               if(!"".equals(fileName)) {
                  boolean saveRequested = intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  saveAfterExpanding = false;
                  if(saveRequested) {
                     saveAfterExpanding = true;
                  }
               }

               Playlist expanded;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  expanded = null;
                  // Ends here, so the cancelled request is not reported a second time as
                  // ERROR_EXPANDING below.
                  return;
               } else if(current != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The new expander copies the current playlist's id, name and settings.
                     // expand then adds entries from the four arrays, and build produces the new
                     // playlist.
                     this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                     Playlist.PlaylistExpander builder = this.expander;
                     if(builder != null) {
                        builder.description = current.description;
                        builder.className = current.className;
                        builder.shuffleMode = current.shuffleMode;
                        builder.repeatMode = current.repeatMode;
                        builder.expandMode = current.expandMode;
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander filled = builder.expand(files, titles, descriptions, trackTypes);
                        expanded = filled.build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // A cancellation seen on the expander takes precedence over a built result.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     // Replaces the shared playlist before broadcasting its id.
                     loadedPlaylist = expanded;
                     expandedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.sendBroadcast(expandedIntent);
                  }

                  // Saving runs in this same job, so the status moves through EXPANDED and SAVING
                  // to SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves the shared playlist; with none loaded, savePlaylist reports ERROR_SAVING.
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"));
            return;
         }

         "com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.action.CANCEL".equals(action);
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // cancellation is handled here so it takes effect while a queued job is still running
      if(intent != null && "com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         // Runs on the main thread as CANCEL arrives, while the worker may be mid-job; the worker
         // sees the flag and the cancelled loader or expander at its next check.
         this.cancelled = true;
         if(this.storage != null) {
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Asks the service to stop, after which onDestroy repeats the cancellation for any
         // running loader or expander.
         this.stopSelf();
      }

      // CANCEL is still passed on and queued, and onHandleIntent takes no action for it.
      return super.onStartCommand(intent, flags, startId);
   }
}
