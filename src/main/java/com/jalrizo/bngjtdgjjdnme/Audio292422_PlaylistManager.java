/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each result to other components through broadcasts. The current step is written to
 * SharedPreferences by setStatus, so the static readStatus, isLoading, isExpanding and isSaving
 * can query it without a service instance. The static currentPlaylist carries data between
 * requests: LOAD and EXPAND replace it, while EXPAND and SAVE read it. A CANCEL request is caught
 * in onStartCommand on the main thread. It sets the cancelled flag, cancels the running loader or
 * expander, and stops the service, while onHandleIntent checks those flags after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio292422_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file; the status is stored under PREF_KEY_STATUS as the enum
     * constant's name().
     */
    private static final String SHARED_PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty; it is null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send it as the STATUS extra, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    // Used to check current state of file and expansion operations
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Both are replaced at the start of each load, save or expand, so the main thread can reach
     * the running operation to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates the service; the name is used for its worker thread.
     */
    public Audio292422_PlaylistManager() {
        super("Audio292422_PlaylistManager");
    }

    /**
     * Loads most recent playlist saved to disk
     *
     * @param filename           name of playlist file
     * @param maxFileAgeMillis maximum allowed age of file in milliseconds
     * @return Freshly loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxFileAgeMillis) {

        // Stays null on every cancelled, failed, missing or stale path, so callers must look at
        // the status and loader flags to learn why.
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
        // as cancelled while it runs.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // Taken before the load, so the file's age is measured from when the request
                // started, not from when reading finished.
                final long loadStartTimeMillisc = System.currentTimeMillis();

                // Load file from disk
                fileLoader.load(this, filename);

                // A cancelled load returns null and leaves the status as set by the caller; a
                // failed one returns null with ERROR_LOADING.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // Run was interrupted
                    if (fileLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check that file has not gone stale
                    final long ageMillisc = loadStartTimeMillisc - fileLoader.timestamp;
                    // An age of 0 or less in maxFileAgeMillis turns the check off, and a negative
                    // age (loader timestamp later than now) counts as stale. Example: with the
                    // 86400000 ms default and a timestamp 25 hours old, age is 90000000, which
                    // exceeds the limit, so the status is STALE and null is returned.
                    if (maxFileAgeMillis > 0 && (ageMillisc < 0 || ageMillisc > maxFileAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read playlist from the loaded file
                        playlist = fileLoader.read(this);

                        // read can fail after a successful load, so hasFailed is checked a second
                        // time; the playlist is returned as read gave it in either case.
                        setStatus(fileLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Counts EXPANDING as loading; isSaving counts it too, so during an expansion both return
     * true.
     */
    static boolean isLoading(ContextWrapper cxt) {
        PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cxt) {
        return readStatus(cxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cxt) {
        PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A missing key gives UNKNOWN; a stored string that matches no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Saves the playlist to disk
     *
     * @param filename name of the file containing the list
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null filename passed to broadcastError is simply left out of the intent.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in fileLoader like a load, but onDestroy leaves it alone while the status is
            // SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.save(this, filename);

                // SAVED is written before the broadcast, so a receiver that calls readStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);

                // Fire broadcast that list has been saved
                final Intent intent = new Intent();
                intent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so the new status is already readable
     * through readStatus when this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so each caller sets the error status first and then
     * calls this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Fire broadcast that an operation failed or was cancelled
        final Intent intent = new Intent();
        intent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked CANCELLED unless a save is in progress, so
        // an interrupted save is not reported as cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.action.LOAD".equals(action)) {
                // Written before any file access so isLoading is already true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; a sender can pass 0 or a negative value to skip the age
                // check in loadPlaylist.
                final long maxFileAgeMillisec = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // Default 24 hours

                Playlist playlist = null;

                // Fails before a loader is created, so fileLoader may still refer to an earlier
                // operation.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxFileAgeMillisec);

                    // Any of three signals counts as cancellation: the service flag, the loader,
                    // or an expander left from an earlier EXPAND on this instance.
                    // CANCELLED_LOADING then overwrites whatever status loadPlaylist wrote.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Load was not interrupted
                        if (playlist != null) {
                            // Successfully loaded
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast, so receivers calling
                                // getCurrentPlaylist get the new list.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Playlist on disk couldn't be loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left, such as NOT_FOUND, STALE
                            // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Playlist to expand
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Each id must name a string-array resource; the default 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException for
                    // it.
                    final int filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // A null filename passes this test; savePlaylist later rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        savePlaylist = true;
                    }

                    Playlist newPlaylist = null;

                    // A CANCEL that arrives before expansion starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Ends here, so the cancelled request is not reported a second time as
                        // ERROR_EXPANDING below.
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Set up expander
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                // Get string arrays from res
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy additional values from the current playlist
                                expander.description = playlist.description;
                                expander.className = playlist.className;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.expandMode = playlist.expandMode;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Operation was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers reading
                            // getCurrentPlaylist see the expanded list.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again for valid input, or goes straight to ERROR_SAVING
                // when the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);

                // Save current playlist to the given file
                final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled by onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind the running request.
            if ("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }

        // The super call queues every intent, CANCEL included, for onHandleIntent, where a CANCEL
        // has no further effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
