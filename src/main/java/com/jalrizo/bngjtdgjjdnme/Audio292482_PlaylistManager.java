/*
 * Runs playlist work in the background: it loads a saved playlist from a file, expands the current
 * playlist from string-array resources, or saves the current playlist to a file, and reports each
 * outcome by broadcast. Load, expand and save requests are handled one at a time on the
 * IntentService worker thread. A cancel request is acted on in onStartCommand on the main thread,
 * so it can reach a job that is already running. A static field holds the current playlist:
 * loading and expanding replace it, expanding uses it as the template, and saving writes it out.
 * Each step records its status in shared preferences, so the static helper methods can read it
 * from any component.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Only one request runs at a time, so the storage and builder fields always refer to the current
 * or most recent job.
 */
public class Audio292482_PlaylistManager extends IntentService {
    
  // ########## Actions that this service handles
    
    public static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.action.LOAD";
    /**
     * Expands currentPlaylist using the four resource-ID extras and can then save the result to
     * EXTRA_FILENAME.
     */
    public static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.action.EXPAND";
    /**
     * Saves currentPlaylist to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand; onHandleIntent does nothing for it.
     */
    public static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.action.CANCEL";
    
  // ########## Broadcasts that this service sends
    
    public static final String BROADCAST_PLAYLIST_LOADED = 
        "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_PLAYLIST_ID of the newly expanded playlist, which is by then the current
     * playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  // Sent after a playlist was saved
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // Sent when an error occurs loading, expanding or saving a playlist
    public static final String BROADCAST_ERROR =
        "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.ERROR";
  
  // Sent when a playlist could not be loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
  // ########## Extras that this service responds to or sends in intents
    
    public static final String EXTRA_PLAYLIST_ID =
        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Integer ID of a string-array resource. It defaults to 0 when absent and is passed straight
     * to Resources.getStringArray, so each of the four IDs must name a string array.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Read in the same way as the other three resource IDs.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // The file name to use when saving the playlist
  // (if requested) or loading it
    public static final String EXTRA_FILENAME =
        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";

  // If a playlist was expanded, indicate whether the playlist should
  // be saved right after expanding
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Indicate how old (expressed in milliseconds) loaded playlists can be
  // (Ignored in the case of an expanded playlist)
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Status sent with error and not-loaded broadcasts
    public static final String EXTRA_STATUS =
        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
      
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. Inside the service it is replaced only after a
     * load or expand succeeds.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Volatile for the same reason as storage. It keeps the last expander, even after a later load
     * finishes.
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * In-memory copy of the last value passed to setStatus. The broadcasts read this copy, not the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only onStartCommand sets this, and nothing clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio292482_PlaylistManager() {
        super("Audio292482_PlaylistManager");
    }

    /**
     * Null until a load, expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the loader reports cancelled or failed, when the file is too old, when it
     * is missing, or on an I/O error. In the cancelled case the status is left as the caller set
     * it, and in the failed case it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        
        storage = new Playlist.PlaylistLoader();
            
        if (storage != null) {
            try {
                // The time is taken before load(), so the time spent loading does not count toward
                // the file's age.
                long currTime = System.currentTimeMillis();
                storage.load(this, filename);
                // Cancellation is checked together with failure, and then again on its own, so a
                // cancelled load does not record ERROR_LOADING.
                if (storage.isCancelled() ||
                    storage.hasFailed()) {
                    pl = null;
                    if (!storage.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                // Were we requested that the playlist must be no older
                // than a certain number of milliseconds?
                    long age = currTime - storage.timestamp;
                    // A maxAge of 0 or less turns the age check off. For example, with the default
                    // 86400000 and a timestamp one hour old, age is 3600000 and the file is read.
                    // A timestamp in the future gives a negative age and counts as STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        pl = storage.read(this);
                        // read() can fail after a successful load, so the failure flag is checked
                        // again here.
                        setStatus(storage.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    } else {
                        pl = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to keep NOT_FOUND apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                pl = null;
            } catch(IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                pl = null;
            }
        }

        return pl;
    }
    
  // Retrieve the current status of the service
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than the instance field, so it works from any component
        // even when the service is not running.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences pref = context.getSharedPreferences(
                                     "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager",
                                     MODE_PRIVATE);
        
        // valueOf throws IllegalArgumentException if the stored string is not a constant name.
        // setStatus always stores stat.name().
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                         pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
        
  // ########## Static utility methods
    
  // Replace the current playlist
    static void setCurrentPlaylist(Playlist pl) {
        // Lets other components give the service a playlist to expand or save.
        currentPlaylist = pl;
    }
    
    private void savePlaylist(Playlist pl, String filename) {
        // A null or empty file name is rejected before any loader is made. The error broadcast
        // then carries ERROR_SAVING and the file name, if there is one.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the loader is assigned to storage makes onDestroy skip cancelling
        // it.
        setStatus(PlaylistStatus.SAVING);
        
        // Wraps the playlist in a loader used only for writing, and stores it in the shared field.
        storage = new Playlist.PlaylistLoader(pl);
        if (storage == null) {
            return;
        }
        
        try {
            storage.save(this, filename);
            // The status is SAVED before the broadcast, so a receiver that calls getStatus sees
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            
          // Inform others that the playlist was saved
            Intent broadcastIntent = new Intent();
            
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            
            sendBroadcast(broadcastIntent);
        } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

  // Save the status of the service so that it can be retrieved later
    private void setStatus(PlaylistStatus stat) {
        // The field is updated first, so broadcastError can read the new status even if the
        // preferences are unavailable.
        status = stat;
        
        SharedPreferences pref = getSharedPreferences(
                                     "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager",
                                     MODE_PRIVATE);
        
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            
            if (edit != null) {
                edit.putString("STATUS", stat.name());
                // commit() writes synchronously, unlike apply(), so getStatus returns the new
                // value by the time any broadcast after it is sent.
                edit.commit();
            }
        }
    }
    
    /**
     * Sends the in-memory status, so callers must call setStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        // Extras are added only when given. Load and save errors pass the file name, and expand
        // errors pass the playlist ID.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(broadcastIntent);
    }

    /**
     * Like the helpers below, this reads the persisted status, so it reflects the last recorded
     * step.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
  // Is the playlist manager loading or expanding a playlist?
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

  // Is the playlist manager saving or expanding a playlist?
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled. Any other loader that is running
        // or pending is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && 
            storage != null && (storage.isRunning() || storage.isPending())) {
            // The loader is cancelled by setting its state directly, while the expander below is
            // cancelled through its cancel() method.
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        
        // IntentService's own onDestroy stops its worker looper, so this must run last.
        super.onDestroy();
    }
    
    // @see android.app.IntentService#onHandleIntent(android.content.Intent)
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist pl = null;
                
                // An empty or missing file name ends the request with ERROR_LOADING and no further
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Any one of the instance flag, a cancelled loader or a cancelled earlier expander
                // turns the result into CANCELLED_LOADING, even if a playlist was read.
                if (!cancelled &&
                    (storage == null || !storage.isCancelled()) &&
                    (builder == null || !builder.isCancelled())) {
                    if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The shared playlist is replaced only here, after a successful load
                            // that was not cancelled.
                            currentPlaylist = pl;
                            
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Receivers get the reason in EXTRA_STATUS and can decide whether to retry
                        // or expand instead.
                        Intent broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is
                        // ERROR_LOADING if the loader reported failure.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status is set before broadcastError, so the error broadcast carries
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local copy of the static field keeps the template fixed even if
                // setCurrentPlaylist runs during the expansion.
                Playlist protoPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist pl = null;
                String filename = null;
                boolean saveAfterExpand = false;
                
                if (protoPlaylist != null) {
                    playlistId = protoPlaylist.id;
                    
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test because "".equals(null) is false, and
                    // savePlaylist later reports it as ERROR_SAVING.
                    saveAfterExpand = 
                        (!"".equals(filename)) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // This checks for a cancel that arrived before the resources were read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, protoPlaylist.id);
                        // Ends here, so the cancelled request is not reported a second time as
                        // ERROR_EXPANDING below.
                        return;
                    } else if (protoPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the template's ID and name, so the expanded
                            // playlist keeps the same ID in the EXPANDED broadcast.
                            builder = new Playlist.PlaylistExpander(protoPlaylist.id,
                                                                    protoPlaylist.name);
                            
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // These settings are copied from the template, so the expanded
                                // playlist keeps its description, class, shuffle, repeat and
                                // expand modes.
                                builder.description = protoPlaylist.description;
                                builder.className = protoPlaylist.className;
                                builder.shuffleMode = protoPlaylist.shuffleMode;
                                builder.repeatMode = protoPlaylist.repeatMode;
                                builder.expandMode = protoPlaylist.expandMode;
                                
                                // The four arrays are passed in a fixed order: files, titles,
                                // descriptions and then track types.
                                pl = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    // Expansion needs a current playlist as its template. Without one, the error
                    // broadcast carries no file name and no ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // Cancellation is checked before the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The expanded playlist replaces the template before the broadcast, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = pl;
                        
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        sendBroadcast(broadcastIntent);
                    }
                    
                    // The save runs in the same request after the EXPANDED broadcast, so the
                    // status then moves on to SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again unless it rejects the input, so this mainly
                // covers the time before that call.
                setStatus(PlaylistStatus.SAVING);
                
                // The save uses whatever playlist is current when this request is handled.
                Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // This runs on the main thread as soon as the cancel is delivered, not after the
            // request that is running, so it can interrupt the current job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (storage != null) {
                    // Only the job that is running or was last assigned is marked. Requests still
                    // waiting in the queue are not touched here.
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (builder != null) {
                    builder.cancel();
                }
                
                // stopSelf ends the service, which leads to onDestroy and its own cancellation of
                // any running or pending loader or expander.
                stopSelf();
            }
        }
        
        // The superclass call also queues ACTION_CANCEL for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
