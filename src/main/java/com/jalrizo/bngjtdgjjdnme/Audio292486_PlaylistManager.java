/*
 * Runs playlist load, expand and save requests on the worker thread of an IntentService and
 * reports each outcome as a broadcast intent. Progress is kept as a PlaylistStatus, both in the
 * status field and in private shared preferences under "STATUS", so the static helpers can query
 * it from other components without binding. A loaded or expanded playlist is stored in the static
 * current_playlist, which ACTION_EXPAND and ACTION_SAVE then work on, so an expand or save needs a
 * playlist set by an earlier load or by setCurrentPlaylist. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, which flags the service and cancels whichever loader or
 * expander the worker holds.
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
 * IntentService queues intents and handles them one at a time, so a load, expand or save never
 * overlaps another within this service. The exception is ACTION_CANCEL, which takes effect in
 * onStartCommand before it is queued.
 */
public class Audio292486_PlaylistManager extends IntentService {

    public static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast sent here carries CATEGORY_DEFAULT, and failures go out as BROADCAST_ERROR
     * with EXTRA_STATUS giving the status name.
     */
    public static final String BROADCAST_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of zero or below turns off the age check in loadPlaylist; when the extra is absent,
     * 86400000 ms (one day) is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any single service instance for as long as the process lives, and
     * package code reads it directly.
     */
    private static Playlist current_playlist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set, it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each expand request and read by onStartCommand and onDestroy to cancel work
     * still in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Replaced by each load and save, so a cancel reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the persisted "STATUS"; broadcastError and the not-loaded broadcast report this
     * field, so it must be updated before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio292486_PlaylistManager() {
        super("Audio292486_PlaylistManager");
    }

    // package scope
    static Playlist getCurrentPlaylist() {
        return current_playlist;
    }

    /**
     * Loads a playlist from a file; returns null if it is missing, stale or unreadable.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age compares the file's timestamp
                // against the moment the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the read is cancelled, the status is left unchanged (still LOADING when called
                // from onHandleIntent) and null is returned; if it fails without an exception, the
                // status is ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with a max age of 86400000, a timestamp 1000 ms before now gives an
                    // age of 1000, which counts as fresh. A timestamp ahead of now gives a
                    // negative age, which counts as STALE.
                    long age = now - playlistLoader.timestamp;
                    if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // The data is read only after load succeeded and the age check passed, and
                        // a failure during the read is reported as ERROR_LOADING.
                        playlist = playlistLoader.read(this);
                        updateStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // package scope
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus current_status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one in updateStatus, or the status will read as
        // UNKNOWN.
        SharedPreferences sp = context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager",
                MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS"))) {
            // Values here are written by updateStatus as enum names, so valueOf maps them back. A
            // key that is absent keeps UNKNOWN.
            current_status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return current_status;
    }

    // package scope
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other package code supply the playlist that a later ACTION_EXPAND or ACTION_SAVE
        // will use.
        current_playlist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * @param playlist The playlist to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the save starts, so onDestroy sees it and leaves this loader
            // uncancelled.
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException e) {
                    // An I/O failure falls through to ERROR_SAVING and the error broadcast.
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus new_status) {
        // The field is set first so that broadcasts built right after this call carry the new
        // status.
        status = new_status;
        SharedPreferences sp = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager",
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", new_status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(intent);
    }

    // package scope
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they reflect the last value written even
        // when no service instance is running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // package scope
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus current_status = readStatus(context);
        return ((current_status == PlaylistStatus.LOADING)
                || (current_status == PlaylistStatus.EXPANDING));
    }

    // package scope
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus current_status = readStatus(context);
        return ((current_status == PlaylistStatus.SAVING)
                || (current_status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so destroying the service does not cancel a
        // write. An expander still pending or running is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // The loader is cancelled by setting its state directly, the same way
                // onStartCommand does it.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null)
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true from the start of the request.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age_millisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends the request as ERROR_LOADING without touching
                // the file system.
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked after loadPlaylist returns, whether it came from the
                    // service flag, the loader or an expander left from an expand request, and it
                    // takes priority over a playlist that was actually read.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // cancelled
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent new_intent = new Intent();
                            new_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // current_playlist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist; the status remains FRESH as
                            // set by loadPlaylist.
                            current_playlist = playlist;
                            new_intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(new_intent);
                        }
                    } else {
                        // EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent new_intent = new Intent();
                        new_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        new_intent.putExtra(EXTRA_STATUS, status.name());
                        new_intent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(new_intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by a previous load, expand or
                // setCurrentPlaylist.
                final Playlist old_playlist = current_playlist;
                String old_playlist_id = null;
                if (old_playlist != null) {
                    old_playlist_id = old_playlist.id;
                    Playlist new_playlist = null;
                    // A resource id missing from the intent becomes 0.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String save_to_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so the flag can be true and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean save_after_expanding = (
                            !"".equals(save_to_filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        // Ends here, so the cancelled request is not reported a second time as
                        // ERROR_EXPANDING below.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist.id);
                        return;
                    } else if (old_playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander reuses the old playlist's id and name, so the expanded
                            // playlist keeps the same id that is broadcast below.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    old_playlist.id,
                                    old_playlist.name);
                            if (playlistExpander != null) {
                                final String[] filenames = resources.getStringArray(
                                        files_res_id);
                                final String[] titles = resources.getStringArray(
                                        titles_res_id);
                                final String[] descriptions = resources.getStringArray(
                                        descriptions_res_id);
                                final String[] track_types = resources.getStringArray(
                                        track_types_res_id);
                                // Description, class name, shuffle, repeat and expand modes are
                                // copied so the expanded playlist keeps the old playlist's
                                // settings.
                                playlistExpander.description =
                                        old_playlist.description;
                                playlistExpander.className =
                                        old_playlist.className;
                                playlistExpander.shuffleMode =
                                        old_playlist.shuffleMode;
                                playlistExpander.repeatMode =
                                        old_playlist.repeatMode;
                                playlistExpander.expandMode =
                                        old_playlist.expandMode;
                                // The four arrays are passed side by side to expand, and build()
                                // produces the replacement playlist.
                                new_playlist = playlistExpander.expand(
                                        filenames,
                                        titles,
                                        descriptions,
                                        track_types).build();
                            }
                        }
                    }
                    // An expander cancelled while expand ran is reported as CANCELLED_EXPANDING,
                    // even if it returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // cancelled
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist.id);
                    } else if (new_playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (new_playlist != null) {
                            final Intent new_intent = new Intent();
                            new_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // current_playlist is replaced before the broadcast, so receivers see
                            // the expanded playlist.
                            current_playlist = new_playlist;
                            new_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                            sendBroadcast(new_intent);
                        }
                        // Saving runs after the expanded broadcast, moving the status from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(new_playlist, save_to_filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and old_playlist_id is
                    // still null, so the error broadcast carries no playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, old_playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The static current playlist is saved; if none has been set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(current_playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the work
        // already running instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without an id asks the service to stop once it is idle, which triggers
            // onDestroy and its cancellation of remaining work.
            stopSelf();
        }
        // The cancel intent still goes to IntentService, and onHandleIntent does nothing with
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
