/*
 * Loads, expands and saves playlists on an IntentService worker thread, choosing the work by
 * intent action in onHandleIntent and reporting results as broadcast intents with extras. Every
 * status change goes through updateStatus, which stores it in a volatile field and also commits it
 * to SharedPreferences. That lets static helpers such as readStatus, isLoading and isSaving query
 * it from other components. The static currentPlaylist links the actions: a successful LOAD or
 * EXPAND replaces it, and EXPAND and SAVE read it. A CANCEL intent is handled in onStartCommand on
 * the main thread, where it sets the cancelled flag, marks the active loader or expander cancelled
 * and stops the service.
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

public class Audio292418_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance within the process; it is shared by LOAD,
     * EXPAND, SAVE and the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent in onStartCommand; LOAD checks it after loading and
     * EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * An IntentService must always have a constructor that calls the
     * super constructor. The string supplied to the super constructor is used
     * to give a name to the IntentService's worker thread.
     */

    public Audio292418_PlaylistManager()
    {
        // this is only used to name the worker
        super("Audio292418_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the read playlist, or null when loading was cancelled, failed, found the file stale
     * or missing; in the last three cases the status is updated to say which.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The clock is read before loading, so the age compares the file's timestamp with
                // the moment the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // After a cancelled open, this returns null without touching the status, which
                // stays LOADING; after a failed open the status is ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: with maxAge 86400000 (24 hours) and a timestamp two days old,
                    // fileAge is 172800000 > maxAge, so the file counts as STALE; a future
                    // timestamp gives a negative age and is also stale.
                    long fileAge = now - playlistLoader.timestamp;

                    // A maxAge of zero or less turns off the age check.
                    if (!(maxAge <= 0))
                    {
                        if (fileAge < 0 || fileAge > maxAge)
                        {
                            // expired, treat as nonexistent

                            this.updateStatus(PlaylistStatus.STALE);

                            return null;
                        }
                    }

                    playlist = playlistLoader.read(this);

                    // read can fail even after a successful load, so hasFailed is checked again
                    // here.
                    this.updateStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                }
                else if (playlistLoader.hasFailed())
                {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e1)
            {
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager", Context.MODE_PRIVATE);

        if (
                settings != null &&
                settings.contains("STATUS")
        )
        {
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", status.name())
            );
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status moves to SAVING and then either SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING with an error broadcast after an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;

        if (
                playlist == null ||
                filename == null ||
                "".equals(filename)
        )
        {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.updateStatus(PlaylistStatus.SAVING);

        try
        {
            playlistLoader = new Playlist.PlaylistLoader(playlist);
    
            if (playlistLoader == null)
            {
                return;
            }
        
            playlistLoader.save(this, filename);

            success = true;
        }
        catch (IOException ex)
        {
           ex.printStackTrace();
        }

        if (success)
        {
            this.updateStatus(PlaylistStatus.SAVED);

            final Intent response = new Intent();

            response.setAction("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);

            this.sendBroadcast(response);
        }
        else
        {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences settings = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status name; the filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent response = new Intent();

        response.setAction("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);

        response.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            response.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            response.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(response);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // don't cancel in 'saving' state

        if (status != PlaylistStatus.SAVING && playlistLoader != null)
        {
            // The loader is cancelled only outside SAVING, so a save in progress is left to
            // finish; the expander is cancelled in any status.
            if (playlistLoader.isRunning() || playlistLoader.isPending())
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
               playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
	 * This method is invoked by the startService() call of the client
	 */

    @Override
    protected void onHandleIntent(Intent allIntent)
    {
        // A null intent is ignored.
        if (allIntent != null)
        {
            final String actionToBePerformed = allIntent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.action.LOAD".equals(actionToBePerformed))
            {
                this.updateStatus(PlaylistStatus.LOADING);

                String filename = allIntent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                // Without the extra, maxAge defaults to 86400000 ms, which is 24 hours.
                long maxAge = allIntent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                // A missing or empty filename ends the request with ERROR_LOADING before any load
                // is tried.
                if (filename != null && !"".equals(filename))
                {
                    playlist = this.loadPlaylist(filename, maxAge);
                }
                else
                {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // Cancellation checked after loading overrides whatever status loadPlaylist set,
                // even if a playlist was read.
                if (
                        cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())
                )
                {
                    this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // success; reply with the playlist

                if (playlist != null)
                {
                    Intent response = new Intent();

                    response.setAction("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
        
                    if (playlist != null)
                    {
                    	// currentPlaylist is replaced only when a load produced a playlist.
                    	currentPlaylist = playlist;
                        response.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                    }
        
                    sendBroadcast(response);
                }
                else
                {
                    // This reply carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent response = new Intent();

                    response.setAction("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);

                    response.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
                    response.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
        
                    sendBroadcast(response);
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.action.EXPAND".equals(actionToBePerformed))
            {
                this.updateStatus(PlaylistStatus.EXPANDING);

            	// EXPAND works on whatever currentPlaylist holds, so an earlier LOAD or
            	// setCurrentPlaylist is needed, or the request fails with ERROR_EXPANDING.
            	Playlist toBeExpanded = currentPlaylist;
                Playlist expandedPlaylist = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String saveFilename = null;
                boolean saveAfterExpanding = false;

                if (toBeExpanded != null)
                {
                    filesResId = allIntent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = allIntent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = allIntent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = allIntent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFilename = allIntent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the boolean extra set and a non-empty filename;
                    // a null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(saveFilename) && allIntent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                else
                {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                if (cancelled)
                {
                    // Ends here, so the cancelled request is not reported a second time as
                    // ERROR_EXPANDING below.
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, toBeExpanded.id);
                    return;
                }
                else if (toBeExpanded != null)
                {
                    Resources resources = this.getResources();

                    if (resources != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);

                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander expander = playlistExpander;

                            // The description, the screen's class name and the modes are carried
                            // over from the source playlist before expand runs.
                            expander.description = toBeExpanded.description;
                            expander.className = toBeExpanded.className;
                            expander.shuffleMode = toBeExpanded.shuffleMode;
                            expander.repeatMode = toBeExpanded.repeatMode;
                            expander.expandMode = toBeExpanded.expandMode;

                            // The four resource arrays are passed in parallel to expand, and build
                            // turns the expander's result into the new playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This catches a cancel that reached the expander while expand was running, after
                // the earlier check of the cancelled flag had passed.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, toBeExpanded.id);
                    return;
                }

                if (expandedPlaylist == null)
                {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, toBeExpanded.id);
                }
                else
                {
                    // After EXPANDED is broadcast, an optional save moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING, with its own broadcast.
                    this.updateStatus(PlaylistStatus.EXPANDED);

                    Intent response = new Intent();

                    response.setAction("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
        
                    if (expandedPlaylist != null)
                    {
                    	currentPlaylist = expandedPlaylist;
                        response.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    }
        
                    sendBroadcast(response);

                    if (saveAfterExpanding)
                    {
                        this.savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.action.SAVE".equals(actionToBePerformed))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                this.updateStatus(PlaylistStatus.SAVING);

                Playlist toBeSaved = currentPlaylist;
                String filename = allIntent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");

                this.savePlaylist(toBeSaved, filename);
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.action.CANCEL".equals(actionToBePerformed))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * onHandleIntent handles one intent at a time on the worker thread, so a queued CANCEL would
     * arrive only after the current job ended. Handling it here on the main thread lets it reach
     * the running loader or expander at once. The super call still queues the intent, where
     * onHandleIntent ignores CANCEL.
     */
    @Override
    public int onStartCommand(Intent allIntent, int flags, int startId)
    {
    	// handle cancellation right away instead of queueing it for onHandleIntent
    	
        if (allIntent != null)
        {
        	String actionToBePerformed = allIntent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.action.CANCEL".equals(actionToBePerformed))
            {
                cancelled = true;

            	if (playlistLoader != null)
            	{
		        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
	        	
            	if (playlistExpander != null)
            	{
	        		playlistExpander.cancel();
            	}
	        	
            	// Stopping the service leads to onDestroy, which repeats its own cancel checks on
            	// the loader and expander.
            	stopSelf();
            }
        }

        return super.onStartCommand(allIntent, flags, startId);
    }
}
