/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Every step records a PlaylistStatus in a volatile field
 * and also in private shared preferences under "STATUS", so the static helpers can report progress
 * to any ContextWrapper without binding to the service. A loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so EXPAND needs an earlier LOAD or setPlaylist call.
 * CANCEL is handled in onStartCommand on the calling thread instead of being queued, so it can
 * reach the loader or expander of the request already running.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292450_PlaylistManager extends IntentService {

    /**
     * Loader from the latest load or save. It is kept in a field, and is volatile, so
     * onStartCommand and onDestroy can mark it cancelled from another thread while the worker uses
     * it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander from the latest EXPAND, kept for the same cross-thread cancellation as storage.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before expanding,
     * so they report cancellation instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Last status set through setStatus. broadcastError and the not-loaded broadcast send its
     * name, so it must be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance for as long as the process lives, and
     * other classes reach it through getPlaylist and setPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio292450_PlaylistManager() {
        super("Audio292450_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored string that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * This and the next two helpers read preferences again on every call, so they reflect the last
     * setStatus from any instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMs = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Any of the three cancellation signals wins, even if a playlist was read.
                    // That playlist is then dropped and currentPlaylist keeps its old value.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING. If the loader failed without throwing, it is
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls getPlaylist
                            // sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so the rest of the expansion uses one
                // consistent object.
                Playlist orig = currentPlaylist;
                Playlist playlist = null;

                if(orig != null) {
                    final String id = orig.id;
                    // A missing resource-id extra leaves 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                    // A missing filename gives !"".equals(null), which is true. With the flag set,
                    // saveAfterExpand is then true, and savePlaylist later reports ERROR_SAVING
                    // for the null name.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Cancellation is checked before any resources are read or an expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                        // Ends here, so the cancelled request is not reported a second time as
                        // ERROR_EXPANDING below.
                        return;
                    } else if (orig != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander goes into the field before expand() runs, so a CANCEL
                            // arriving during the expansion can reach it.
                            expander = new Playlist.PlaylistExpander(orig.id, orig.name);
                            if (expander != null) {
                                String[] fileUrls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

                                // Metadata is copied from the original so the expanded playlist
                                // keeps its description, class name and modes.
                                expander.description = orig.description;

                                expander.className = orig.className;
                                expander.shuffleMode = orig.shuffleMode;
                                expander.repeatMode = orig.repeatMode;
                                expander.expandMode = orig.expandMode;
                                playlist = expander.expand(fileUrls, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so PLAYLIST_EXPANDED receivers can fetch
                            // the expanded playlist through getPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point. A null playlist ends in
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. Otherwise it returns null and leaves
     * STALE, NOT_FOUND or ERROR_LOADING. If the load was cancelled without failing, the status
     * stays LOADING and the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist loadedPlaylist = null;

        // Assigned before load() starts, so onStartCommand can cancel this loader in the middle of
        // the load.
        storage = new Playlist.PlaylistLoader();
        if(storage != null) {
            try {
                // The time is taken before load(), so the time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                if(!storage.isCancelled() && !storage.hasFailed()) {
                    long playlistAgeMillis = now - storage.timestamp;

                    // A maxAgeMs of 0 or less turns off the age check. A timestamp in the future
                    // gives a negative age and counts as stale. For example, a playlist saved 25
                    // hours ago has an age of 90000000 ms, which is more than 86400000, so it is
                    // STALE and read() is skipped.
                    if (maxAgeMs > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // The age check passed, for example 3600000 ms old against the 86400000
                        // default, so the playlist is read.
                        loadedPlaylist = storage.read(this);
                        // FRESH is set only after the read succeeds; a failed read sets
                        // ERROR_LOADING.
                        setStatus(storage.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * errorSaving stays true unless save() returns normally. A null playlist, a null or empty
     * filename, or an IOException therefore all end in ERROR_SAVING and an error broadcast. Other
     * exceptions propagate to the caller.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving = true;  //start by assuming the worst
        if(playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the EXPAND path arrives with status EXPANDED. onDestroy reads
            // SAVING to decide not to cancel the save.
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces any load loader, so onDestroy checks
            // this save's state.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    errorSaving = false;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }

            } else {
                return;
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before the broadcast that usually
     * follows, and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status name set by the caller just before. The filename and id extras are added
     * only when they are non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
        if(id != null)
            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so an unfinished save is not
        // interrupted. A pending or running load or expansion is cancelled before the service goes
        // away.
        if(status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

}
