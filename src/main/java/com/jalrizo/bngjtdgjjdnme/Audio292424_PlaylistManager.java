/*
 * Runs playlist work in the background: it loads a playlist from a file, expands it from four
 * string-array resources and saves it, each on request through LOAD, EXPAND and SAVE intents.
 * onHandleIntent handles queued requests one at a time on the worker thread and shares one static
 * current playlist between them. Every step sets a PlaylistStatus that is also written to private
 * SharedPreferences, so the static helpers can report it without a service reference. Results go
 * out as broadcasts with filename, status or playlist id extras. A CANCEL intent is caught in
 * onStartCommand, ahead of the queue, and flags the service, loader and expander.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292424_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader   playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives this service instance; EXPAND and SAVE act on whatever was last
     * loaded, expanded or passed to setCurrentPlaylist.
     */
    private static Playlist       currentPlaylist;
    /**
     * In-memory copy of the stored status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it for their STATUS extra.
     */
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; while true, a LOAD ends as CANCELLED_LOADING and an EXPAND stops
     * before expanding.
     */
    private volatile boolean         cancelled;
    
    public Audio292424_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio292424_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when loading succeeds and its age passes the check; otherwise
     * returns null with the reason left in status. A max age of zero or less skips the age check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        
        if (playlistStore != null) {
            try {
                // Taken before load, so the time the load itself takes does not add to the
                // playlist's age.
                final long timeNow  = System.currentTimeMillis();
                playlistStore.load(this, filename);
                
                // On a cancelled load, the status stays at what the caller set (LOADING) and null
                // is returned; a failed load with no exception sets ERROR_LOADING.
                if (! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
                    // With the default max age of 86400000 ms, a timestamp 3600000 ms before
                    // timeNow is read, one 90000000 ms before is STALE, and one 5000 ms after
                    // gives age -5000, also STALE.
                    final long playlistAge = timeNow - playlistStore.timestamp;
                    
                    // With a positive max age, playlists saved too long ago or in the future are stale
                    if (maxAgeInMilliSecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeInMilliSecs)) {
                        playlist = playlistStore.read(this);
                        // hasFailed is checked again after read, so a failure while reading is
                        // reported as ERROR_LOADING instead of FRESH.
                        setStatus(playlistStore.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
                else if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the stored value, not the field, so any context can call it; with no STATUS key it
     * returns UNKNOWN, and a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must stay the same file name that setStatus writes to.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Changes only the shared playlist; no status is set and nothing is broadcast.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename; an IOException ends as ERROR_SAVING
     * plus an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            // Set here as well as by the SAVE action, so a save after EXPAND also shows SAVING,
            // which onDestroy checks.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent doneIntent = new Intent();
                    doneIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(doneIntent);
                    // Skips the shared error tail below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both for rejected arguments and for a failed save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a getStatus call from elsewhere right after sees the new
     * value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        final SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra always holds the current status name; the filename and playlist id extras
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) errorIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) errorIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }
    
    /**
     * These three answer from the stored status through getStatus.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is running or pending, and not while status
        // is SAVING, when it is the loader doing the save.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                // With no extra, the max age is 86400000 ms, which is 24 hours.
                final long maxAgeInMilliSecs = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // An empty or absent filename is rejected before any loader is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // Cancellation can come from the service flag, the loader or the expander; any
                    // one of them turns the result into CANCELLED_LOADING, even if a playlist was
                    // loaded.
                    if (! cancelled && ! (playlistStore != null && playlistStore.isCancelled()) && ! (playlistExpander != null && playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent doneIntent = new Intent();
                                doneIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only on success, so a failed or cancelled load keeps
                                // the previous playlist.
                                currentPlaylist = loadedPlaylist;
                                doneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(doneIntent);
                            }
                        }
                        else {
                            final Intent doneIntent = new Intent();
                            doneIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The receiver gets STALE, NOT_FOUND or ERROR_LOADING.
                            doneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
                            doneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(doneIntent);
                       }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the shared playlist; when there is none, the request ends as
                // ERROR_EXPANDING with no id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = getCurrentPlaylist();

                if (playlistToExpand != null) {
                    final String currentPlaylistId = playlistToExpand.id;
                    // Each id must name a string-array resource; expandPlaylist reads all four.
                    final int    tracksResId       = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int    titlesResId       = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int    descrResId        = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int    trackTypesResId   = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename          = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty check, so with the flag set,
                    // savePlaylist is called and reports ERROR_SAVING.
                    final boolean saveAfterExpand  = (! "".equals(filename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    final Playlist expandedPlaylist;
                    
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        // Ends here, so the cancelled request is not reported a second time as
                        // ERROR_EXPANDING below.
                        return;
                    }
                    else expandedPlaylist = (playlistToExpand != null ? expandPlaylist(playlistToExpand, tracksResId, titlesResId, descrResId, trackTypesResId) : null);
                    
                    // The id captured before expanding is reported, since currentPlaylist may not
                    // be replaced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null) {
                            final Intent doneIntent = new Intent();
                            doneIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before any save, so a later SAVE request writes the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            doneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(doneIntent);
                        }
                        // Runs after the PLAYLIST_EXPANDED broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns null if getResources gives null, otherwise whatever build returns. The expander is
     * kept in the field while it works, so a CANCEL arriving meanwhile can call cancel on it.
     */
    private Playlist expandPlaylist(final Playlist sourcePlaylist, final int filesResId, final int titlesResId, final int descrResId, final int tracktypesResId) {
        Playlist expandedPlaylist = null;
        
        final Resources resources = getResources();
        
        if (resources != null) {
            // The expanded playlist keeps the source id and name and copies the source's
            // description, the screen's class name and the modes below.
            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            
            if (playlistExpander != null) {
                // The four arrays go to expand as parallel lists.
                final String[] files        = resources.getStringArray(filesResId);
                final String[] titles       = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descrResId);
                final String[] trackTypes   = resources.getStringArray(tracktypesResId);
                
                final Playlist.PlaylistExpander expander = playlistExpander;
                // The description, class name and three modes come from the source; the tracks
                // come only from the arrays.
                expander.description = sourcePlaylist.description;
                expander.className   = sourcePlaylist.className;
                expander.shuffleMode = sourcePlaylist.shuffleMode;
                expander.repeatMode  = sourcePlaylist.repeatMode;
                expander.expandMode  = sourcePlaylist.expandMode;
                expandedPlaylist     = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy. The intent still reaches super and later onHandleIntent, where CANCEL does nothing.
     * stopSelf leads to onDestroy, which cancels the helpers again if they are still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
