/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * work by intent action in onHandleIntent and reporting each outcome as a broadcast. Each step
 * records a PlaylistStatus both in the status field and in private shared preferences, so the
 * static helpers can read the current state from any context without a service instance. The most
 * recent playlist is held in the static lastPlaylist: a successful load or expand replaces it, and
 * expand and save read it, so those two requests need a playlist to have been loaded, expanded or
 * set first. A cancel intent is acted on in onStartCommand, on arrival, where it flags the running
 * loader or expander and stops the service.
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

/**
 * The IntentService base class queues requests and hands them to onHandleIntent one at a time, so
 * load, expand and save never overlap within one instance; only cancel is also acted on outside
 * that queue.
 */
public class Audio292523_PlaylistManager extends IntentService
{
    // Manages loading, expanding and saving of playlists.

    public Audio292523_PlaylistManager() {
        // The base class uses this name for its worker thread.
        super("Audio292523_PlaylistManager");
    }

    /**
     * Null until a load, an expand or setPlaylist has stored a playlist.
     */
    static Playlist getPlaylist() {
        return lastPlaylist;
    }

    /**
     * The next expand or save request reads whatever playlist is stored here when it runs.
     */
    static void setPlaylist(Playlist pl) {
        lastPlaylist = pl;
    }

    /**
     * Reads the value setStatus persisted in the preferences file named by INTENT_ACTION_PREFIX;
     * if no status was ever written, UNKNOWN is returned, and valueOf throws
     * IllegalArgumentException for a stored string that names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(INTENT_ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String sStatus = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            ret           = PlaylistStatus.valueOf(sStatus);
        }
        return ret;
    }

    /**
     * These helpers re-read the preferences on every call, so each reflects the most recently
     * committed status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel the loading or expanding task.
        if  (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename  = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Without this extra the default age limit applies; a value of zero or below turns
                // the age check in loadPlaylist off.
                long   maxAgeMsecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // An empty or missing filename is rejected before any loader is created; the error
                // broadcast then carries only the status extra, as broadcastError drops a null
                // filename.
                if (filename == null || "".equals(filename)) {
                    // Error in arguments.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = this.loadPlaylist(filename, maxAgeMsecs);
                    // Any of three signs of cancellation wins over a returned playlist: the
                    // service flag set in onStartCommand, or a cancelled loader or expander.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancelled.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl == null) {
                        // Not loaded.
                        Intent bc = new Intent();
                        bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bc.putExtra(INTENT_EXTRA_STATUS, status.name());
                        bc.putExtra(INTENT_EXTRA_FILENAME, filename);
                        this.sendBroadcast(bc);
                    } else if (pl != null) {
                        // Loaded.
                        Intent bc = new Intent();
                        bc.setAction(BROADCAST_PLAYLIST_LOADED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling getPlaylist
                        // sees the new playlist; the status stays as loadPlaylist set it.
                        lastPlaylist = pl;
                        bc.putExtra(INTENT_EXTRA_FILENAME, filename);
                        this.sendBroadcast(bc);
                    }
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                // Expansion works on the stored playlist; resource ID extras that are absent
                // default to 0.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist iPlaylist        = lastPlaylist;
                String playlistID;
                int filesResID            = 0;
                int titlesResID           = 0;
                int descriptionsResID     = 0;
                int trackTypesResID       = 0;
                String filename           = null;
                boolean bSaveAfterExpand  = false;
                Playlist oPlaylist;
                if (iPlaylist == null) {
                    // Working playlist object not found.
                    Audio292523_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    playlistID = iPlaylist.id;
                    filesResID        = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID       , 0);
                    titlesResID       = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID      , 0);
                    descriptionsResID = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID   = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID , 0);
                    filename          = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // getStringExtra returns null for an absent extra and "".equals(null) is
                    // false, so a missing filename still reads the save flag; savePlaylist then
                    // rejects the null filename with ERROR_SAVING.
                    if (! "".equals(filename)) {
                        // Filename passed in.
                        // Then save the playlist after expanding it.
                        bSaveAfterExpand = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // Only the service flag is checked before expansion; a cancel arriving later
                    // is caught by the expander check further down.
                    if (this.cancelled) {
                        // Cancelled.
                        oPlaylist = null;
                        Audio292523_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, iPlaylist.id);
                        // Ends here, so the cancelled request is not reported a second time as
                        // ERROR_EXPANDING below.
                        return;
                    } else if (iPlaylist == null) {
                        // Working playlist object not found.
                        oPlaylist = null;
                    } else {
                        Resources res = this.getResources();
                        if (res == null) {
                            // Couldn't get resources.
                            oPlaylist = null;
                        } else {
                            // A new expander is made for each request and kept in the field so
                            // onStartCommand and onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(iPlaylist.id, iPlaylist.name);
                            if (expander == null) {
                                oPlaylist = null;
                            } else {
                                // The four arrays come from the resource IDs passed in the intent
                                // and are handed to expand together.
                                String        files[] = res.getStringArray(filesResID            );
                                String       titles[] = res.getStringArray(titlesResID           );
                                String descriptions[] = res.getStringArray(descriptionsResID     );
                                String   trackTypes[] = res.getStringArray(trackTypesResID       );
                                // Here we come! Let the expander expand!
                                expander.description = iPlaylist.description;
                                expander.className   = iPlaylist.className;
                                expander.shuffleMode = iPlaylist.shuffleMode;
                                expander.repeatMode  = iPlaylist.repeatMode;
                                expander.expandMode  = iPlaylist.expandMode;
                                // expand and build run synchronously on the worker thread, so a
                                // cancel during them is seen only at the isCancelled check that
                                // follows.
                                oPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander discards the result, even a built playlist, and reports
                    // CANCELLED_EXPANDING; when no expander was made, because resources were null,
                    // the null result leads to ERROR_EXPANDING.
                    if (expander == null || ! expander.isCancelled()) {
                        if (oPlaylist == null) {
                            // Not expanded.
                            Audio292523_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistID);
                        } else {
                            // Expanded.
                            Audio292523_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDED);
                            if (oPlaylist != null) {
                                Intent bc = new Intent();
                                bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bc.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the stored one before
                                // broadcasting, so a save after expanding and any later SAVE
                                // request use it.
                                lastPlaylist = oPlaylist;
                                bc.putExtra(INTENT_EXTRA_PLAYLIST_ID, oPlaylist.id);
                                this.sendBroadcast(bc);
                            }
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and ends as SAVED or ERROR_SAVING.
                            if (bSaveAfterExpand) {
                                // Also save it.
                                savePlaylist(oPlaylist, filename);
                            }
                        }
                    } else {
                        // Cancelled.
                        Audio292523_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is stored when this request is handled, which may have
                // been replaced by an earlier load or expand in the queue.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is what lets a
     * cancel reach work already running in onHandleIntent; the cancelled flag is never cleared, so
     * later load and expand requests handled by this instance are reported as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel the loading or expanding task.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                Audio292523_PlaylistManager.this.stopSelf();
            }
        }
        // Every intent, cancel included, goes to the base class and is queued; onHandleIntent does
        // nothing for cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist or a null or empty filename skips straight to the ERROR_SAVING tail at the
     * end.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (    pl == null || filename == null || "".equals(filename)) {
            // Invalid arguments; reported below.
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field, so a cancel from onStartCommand can also reach a save;
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bc = new Intent();
                bc.setAction(BROADCAST_PLAYLIST_SAVED);
                bc.addCategory(Intent.CATEGORY_DEFAULT);
                bc.putExtra(INTENT_EXTRA_FILENAME, filename);
                this.sendBroadcast(bc);
                // Returning here skips the shared error tail below.
                return;
            } catch (IOException e) {
                // The exception is printed and control falls through to ERROR_SAVING.
                e.printStackTrace();
            }
        }
        Audio292523_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the cached file loads, is young enough and reads; otherwise it
     * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING
     * when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilSecs) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            // Couldn't create loader.
        } else {
            try {
                // Taken before loading, so the age is measured from when the request began rather
                // than after the file read.
                long startMsecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed.
                    if (loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Success.
                    long msecs = startMsecs - loader.timestamp;
                    // Example: a timestamp of 1000 and a start of 50000 give an age of 49000 ms,
                    // well under the default limit, so the playlist is fresh; a negative age, from
                    // a timestamp later than the start, also counts as stale.
                    if (maxAgeMilSecs > 0 && (msecs < 0 || msecs > maxAgeMilSecs)) {
                        // Stale playlist cache.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Fresh.
                        ret = loader.read(this);
                        // hasFailed is checked again because read can fail after a successful
                        // load.
                        this.setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must precede the IOException one, since FileNotFoundException is a
                // subclass and would otherwise never be reached.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * The field is set first, so broadcastError and the not-loaded broadcast report the new value;
     * commit writes synchronously, so getStatus sees the change once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences                prefs = this.getSharedPreferences(INTENT_ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus last recorded, so each caller sets the status before
     * calling this.
     */
    private void broadcastError(String filename, String optionalPlaylistID) {
        Intent bc = new Intent();
        bc.setAction(BROADCAST_ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename       != null) bc.putExtra(INTENT_EXTRA_FILENAME   , filename       );
        if (optionalPlaylistID != null) bc.putExtra(INTENT_EXTRA_PLAYLIST_ID, optionalPlaylistID);
        this.sendBroadcast(bc);
    }

    /**
     * Also names the shared preferences file that holds the persisted status.
     */
    private static final String INTENT_ACTION_PREFIX     = "com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager";
    private static final String INTENT_ACTION_LOAD       = "com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_EXPAND     = "com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.action.EXPAND";
    private static final String INTENT_ACTION_SAVE       = "com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.action.SAVE";
    private static final String INTENT_ACTION_CANCEL     = "com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED     = "com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = "com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.ERROR";
    private static final String INTENT_EXTRA_FILENAME             = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS    = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_STATUS               = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
    private static final String INTENT_EXTRA_PLAYLIST_ID          = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_FILES_RES_ID         = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID        = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID   = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 86,400,000 ms, which is 24 hours.
     */
    private static final long   DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    private static final String PREFS_STATUS             = "STATUS";
    /**
     * Static, so it is shared by every service instance and by callers in the same process through
     * getPlaylist and setPlaylist.
     */
    private static Playlist   lastPlaylist;

    /**
     * Set only in onStartCommand and never reset within this class.
     */
    private volatile boolean  cancelled;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
     * cancel it on the main thread; the same applies to loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted status and supplies the status extra sent in broadcasts.
     */
    private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
}
