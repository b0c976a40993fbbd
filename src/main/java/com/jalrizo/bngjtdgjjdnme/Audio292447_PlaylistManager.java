/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, picking the branch by intent action. Each step records its progress through setStatus,
 * which also stores it in shared preferences so the static helpers can read it from other
 * components. Results reach callers only as broadcasts: loaded, not loaded, expanded, saved, or a
 * generic error that carries the status name. A loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE work on whatever the last load, expansion or setCurrentPlaylist left
 * there. A CANCEL request is handled in onStartCommand on the main thread, and the worker sees it
 * through volatile fields.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292447_PlaylistManager
extends IntentService
{
    /**
     * Replaced by every load and save, so it refers to the most recent one; volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker writes it.
     */
    private volatile Playlist.PlaylistLoader    loader;
    /**
     * Replaced by every EXPAND request and kept afterwards, so the LOAD branch's cancel check also
     * sees an expansion cancelled earlier.
     */
    private volatile Playlist.PlaylistExpander  expander;
    /**
     * Set by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean           cancelled;
    /**
     * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
     * they send.
     */
    private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static   Playlist          currentPlaylist;
    
    public Audio292447_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio292447_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A running save is left alone; loading and expanding are cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Sets the loader's state directly; the LOAD branch later sees it through
            // loader.isCancelled().
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status, including during a save.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because queued intents wait until the running request finishes; setting the
        // flags now lets the running load or expansion see them.
        if ((intent != null) && "com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued, but its onHandleIntent branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(
                                                        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long   maxAge   = intent.getLongExtra(
                                                        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                                                        86400000L);
                
                // A missing extra gives null, so the error broadcast then has no filename extra.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked after loading returns and takes precedence over a
                    // playlist that was read.
                    if (cancelled ||
                        ((loader != null)   && loader.isCancelled())        ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist; status stays as
                            // loadPlaylist left it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status may be STALE, NOT_FOUND or ERROR_LOADING. Receivers use it to
                        // tell these apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS",   status.name());
                        broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A single read of the static field, so the whole branch works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                final String  playlistId = 
                    ((basePlaylist == null) ? null : basePlaylist.id);
                
                if (basePlaylist != null) {
                    // Each resource ID defaults to 0 when its extra is absent and is passed
                    // unchanged to getStringArray.
                    final int    filesResId        =
                        intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int    titlesResId       =
                        intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int    descriptionsResId =
                        intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int    trackTypesResId   =
                        intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                        intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it. Example:
                    // filename null, flag true gives saveAfterExpanding true, and the save ends as
                    // ERROR_SAVING with an error broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));
                    
                    Playlist playlist = null;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        // Ends here, so the cancelled request is not reported a second time as
                        // ERROR_EXPANDING below.
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a CANCEL or onDestroy on the
                            // main thread can reach it.
                            expander = new Playlist.PlaylistExpander(
                                           basePlaylist.id, basePlaylist.name); 
                            if (expander != null) {
                                final String[]  files;
                                final String[]  titles;
                                final String[]  descriptions;
                                final String[]  trackTypes;
                                
                                files        = resources.getStringArray(filesResId);
                                titles       = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes   = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // Copies the base playlist's settings so the built playlist keeps
                                // them; only id and name go through the constructor.
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.className   = basePlaylist.className;
                                playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                                playlistExpander.repeatMode  = basePlaylist.repeatMode;
                                playlistExpander.expandMode  = basePlaylist.expandMode;
                                
                                playlist = playlistExpander.expand(files, titles,
                                                   descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // Runs after the EXPANDED broadcast; savePlaylist then moves status
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist: the error broadcast carries neither filename nor
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(
                    "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh enough;
     * otherwise returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    
                    // maxAge of zero or less turns the age check off, and a timestamp in the
                    // future counts as stale. Example: maxAge 86400000 and a file saved 25 hours
                    // ago gives age 90000000, so status is STALE and nothing is read.
                    if ((maxAge > 0) &&
                        ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfx) {
                // Caught ahead of IOException, of which it is a subclass, so a missing file
                // reports NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox)  {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Requires a non-null playlist and a non-empty filename; either one missing reports
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) &&
            (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist; storing it in the field lets onDestroy see it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException iox) {
                    iox.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and the preferences copy together, so the static helpers match what the
     * service last set.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        
        final SharedPreferences prefs =
            getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the status can be read back as soon as this
                // returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, plus filename or playlist ID only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; the stored value outlives the service, so
     * this reports the last status written even after it stops.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
            "com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf needs an exact constant name; setStatus only ever stores name() values.
            result = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a request is in its LOADING or EXPANDING step, as stored in preferences.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * SAVING is also stored by a plain SAVE request and by the save after expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Sets the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
