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
 * Manager for loading, expanding and saving playlists in a background thread.
 * Results are reported to listening components with broadcast intents.
 */
public class Audio292490_PlaylistManager extends IntentService
{
	/**
	 * Returns the current loaded (or expanded) playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio292490_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns the last known saved playlist status, if any, else PlaylistStatus.UNKNOWN .
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// try to fetch the playlist status from SharedPreferences
		SharedPreferences appPrefs = context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager", Context.MODE_PRIVATE);
		// This preferences name and the key must match those written by setStatus.
		if(appPrefs != null && appPrefs.contains("STATUS"))
		{
		    // valueOf throws if the stored name is no longer a PlaylistStatus constant, e.g. after
		    // renaming one.
		    result = PlaylistStatus.valueOf(appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}    
    
	/**
	 * Returns whether a playlist is being expanded, its status is PlaylistStatus.EXPANDING .
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return Audio292490_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether a playlist is being loaded or expanded,
	 * its status is checked to be PlaylistStatus.LOADING or PlaylistStatus.EXPANDING .
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio292490_PlaylistManager.getStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns whether a playlist is being saved or expanded,
     * its status is checked to be PlaylistStatus.SAVING or PlaylistStatus.EXPANDING.
     */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio292490_PlaylistManager.getStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Constructor that simply assigns a name to the service,
	 * useful to be visible in debug.
	 */
	public Audio292490_PlaylistManager()
	{
		super("Audio292490_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// An in-progress save is not cancelled, so a loaded playlist is still written when the
		// service stops.
		if(
		   this.status != PlaylistStatus.SAVING &&                      // do not shutdown controlled way saving an already loaded playlist
		   this.fileLoader != null &&
		   (this.fileLoader.isPending() || this.fileLoader.isRunning()
		   )
		  )
		{
			// try to cancel in controlled way the loader
			this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// expander - cancel only when waiting or working
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())
		  )
		{
			// try to cancel in controlled way the expander
			this.expander.cancel();
		}
		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            // This block runs on the IntentService worker thread, one intent at a time; only
            // CANCEL is acted on earlier, in onStartCommand.
            if("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.action.LOAD".equals(action))
            {
            	this.setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
            	// max age of cache in milliseconds
            	final long maxAge = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000);
            	// try to load the playlist
            	Playlist loaded = null;
            	if(filename != null && !"".equals(filename))
            	{
            		// Returns a playlist only when the file is fresh; otherwise it leaves STALE,
            		// NOT_FOUND, ERROR_LOADING or the earlier status behind.
            		loaded = this.loadPlaylist(filename, maxAge);
                    // check loaded object for validity
	            	if(this.cancelled ||
	            	   (this.fileLoader != null && this.fileLoader.isCancelled()
	            	   ) ||
	            	   (this.expander != null && this.expander.isCancelled()
	            	   )
	            	  )
	            	{
	            		// Cancellation is checked before the result, so a cancelled load is
	            		// reported as cancelled even if a playlist was read. The status is set
	            		// first because broadcastError sends this.status.
	            		this.setStatus(PlaylistStatus.CANCELLED_LOADING); // broadcasted
	            		this.broadcastError(filename, null);
	            	}
	            	else if(loaded != null)
	            	{
	             		// send to listening activities a broadcast intent, to assign the loaded playlist
	            		if(loaded != null)
	            		{
	                        Intent localIntent = new Intent();
	                        localIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // broadcast the loaded playlist
	                        Audio292490_PlaylistManager.setCurrentPlaylist(loaded);
	                        // put bundle in intent
	                        localIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
	                        // send broadcast 
	                        this.sendBroadcast(localIntent);
	            		}
	            	}
	            	else // if(loaded == null)
	            	{
	            		// the playlist is stale, missing or could not be read:
	            		// tell the listening clients, together with the current status
						Intent localIntent = new Intent();
	                    localIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // set the extras
	                    localIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", this.status.name());
	                    localIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
	                    // send broadcast 
	                    this.sendBroadcast(localIntent);
	            	}
            	}
            	else
            	{
            		// corrupted or empty filename
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
             		this.broadcastError(filename, null);
            	}
            } // ACTION_LOAD
            else if("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.action.EXPAND".equals(action))
            {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist oldPlaylist = Audio292490_PlaylistManager.getCurrentPlaylist();
            	// Stays null when there is no current playlist, so the error broadcast then has no
            	// PLAYLIST_ID extra.
            	String oldPlaylistId = null; // cache the original playlist id
            	if(oldPlaylist != null)
            	{
            		// just in case the same file is reloaded in between,
            		// cache the original playlist id, so as to send it in case of error.
            		oldPlaylistId = oldPlaylist.id;
	            	// sets the min parameters for expanding
	            	final int filesResId        = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResId       = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResId   = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String filename= intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
	            	// A missing filename is null, and !"".equals(null) is true, so saveAfter can
	            	// be true here; savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	
	            	Playlist expanded = null;
	            	// Set from onStartCommand on the main thread; the field is volatile so this
	            	// thread sees it.
	            	if(this.cancelled)
	            	{
	            		// mark the expanding as cancelled, so that it can be queried later
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING); // broadcasted
	            		this.broadcastError(null, oldPlaylist.id);
	            		// Ends here, so the cancelled request is not reported a second time as
	            		// ERROR_EXPANDING below.
	            		return;
	            	} // if(this.cancelled)
	            	else if(oldPlaylist != null)
	            	{
	            		final Resources resources = this.getResources();
	            		if (resources != null)
	            		{
		            		// Stored in the field before expanding, so a CANCEL or onDestroy can
		            		// cancel it while expand runs.
		            		this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
		            		if (this.expander != null)
		            		{
			            		final String[] files        = resources.getStringArray(filesResId);
			            		final String[] titles       = resources.getStringArray(titlesResId);
			            		final String[] descriptions = resources.getStringArray(descriptionsResId);
			            		final String[] trackTypes   = resources.getStringArray(trackTypesResId);
			            		// set expander vars from playlist
			            		this.expander.description = oldPlaylist.description;
			            		this.expander.className = oldPlaylist.className;
			            		this.expander.shuffleMode = oldPlaylist.shuffleMode;
			            		this.expander.repeatMode = oldPlaylist.repeatMode;
			            		this.expander.expandMode = oldPlaylist.expandMode;
			            		// ------------------------------------------------------ //
			            		// ----------- PLAYLIST EXPAND AT SERVICE END ----------- //
								// ------------------------------------------------------ //
			            		expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
		            		} // if (this.expander != null)
	            		} // if (resources != null)
	            	} // if(this.cancelled) { ... } else if(oldPlaylist != null) {...}
	            	
	            	// for multiple checks, load once
	            	Playlist.PlaylistExpander m_expander = this.expander;
	            	// The local copy is read once so both checks use the same expander. A cancel
	            	// wins even when expand returned a playlist.
	            	if(m_expander != null && m_expander.isCancelled())
	            	{
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING); // broadcasted
	            		this.broadcastError(null, oldPlaylistId);
	            	}
	            	// check loaded object for validity
	            	else if(expanded != null)
	            	{
	             		// If saveAfter is set, savePlaylist later moves this to SAVING, then to
	             		// SAVED or ERROR_SAVING.
	             		this.setStatus(PlaylistStatus.EXPANDED); // broadcasted
	             		// send to listening activities a broadcast intent, to assign the loaded playlist
	            		if(expanded != null)
	            		{
	                        Intent localIntent = new Intent();
	                        localIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // broadcast the loaded playlist
	                        Audio292490_PlaylistManager.setCurrentPlaylist(expanded);
	                        // put bundle in intent
	                        localIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	                        // send broadcast 
	                        this.sendBroadcast(localIntent);
	            		}
	            		
	            		// The save runs after PLAYLIST_EXPANDED is sent, so receivers get the
	            		// playlist before it is written.
	            		if(saveAfter)
	            		{
	            			// try to save the expanded playlist
	            			this.savePlaylist(expanded, filename);
	            		}
	            	}
	                else
	                {
	                	// the playlist could not be expanded
	             		this.setStatus(PlaylistStatus.ERROR_EXPANDING); // broadcasted
	             		this.broadcastError(null, oldPlaylistId);
	                }
            	}
            	else // if(oldPlaylist != null) 
            	{
             		// Reached only when there is no current playlist to expand.
             		this.setStatus(PlaylistStatus.ERROR_EXPANDING); // broadcasted
             		this.broadcastError(null, oldPlaylistId);
            	}
            } // ACTION_EXPAND
            else if("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.action.SAVE".equals(action))
            {
            	this.setStatus(PlaylistStatus.SAVING);
            	// A null current playlist, or a null or empty filename, ends in ERROR_SAVING plus
            	// an error broadcast.
            	this.savePlaylist(Audio292490_PlaylistManager.getCurrentPlaylist(),
            			intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"));
            } // ACTION_SAVE
            else if("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.action.CANCEL".equals(action))
            {
            	// cancelling is handled in onStartCommand()
            } // ACTION_CANCEL
        } // if (intent != null)
	}


	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist playlist = null;
		// Stored in the field before loading, so a CANCEL from onStartCommand can mark this loader
		// cancelled mid-load.
		this.fileLoader = new Playlist.PlaylistLoader();
        if (this.fileLoader != null)
        {
        	try 
            {
                // Taken before the load, so the age is measured from when the request started.
                final long now = System.currentTimeMillis();
                this.fileLoader.load(this, filename); 
                if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed())
                {
                    // With the default maxAge of 86,400,000, a file modified 2 hours ago has cacheAge
                    // 7,200,000 and is fresh. A negative age, from a modification time in the
                    // future, counts as stale.
                    final long cacheAge = now - this.fileLoader.timestamp;
                    // a max age of 0 or less skips the freshness check
                    if (maxAge <= 0 || (cacheAge >= 0 && cacheAge <= maxAge) )
                    {
                        // Load playlist 
                        playlist = this.fileLoader.read(this);
                        this.setStatus(this.fileLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    }
                	else 
                	{
                		this.setStatus(PlaylistStatus.STALE);
					}
                } // if (!this.fileLoader.isCancelled())
                else if (this.fileLoader.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } // try
            catch (final FileNotFoundException e)
            {
            	// This catch must stay before the IOException one, since FileNotFoundException is
            	// a subclass of it.
            	this.setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (final IOException e)
	        {
	        	e.printStackTrace();
	        	this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        } // if (this.fileLoader != null)
		
		// Null unless the file was read, not cancelled or failed, and fresh.
		return playlist;
	}
	
	/**
	 * Whether last request to cancel loading or saving of a playlist was made.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Will contain last loader used, if any loading or saving was done.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	/**
	 * Will contain last expander used, if any expanding was done.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * The currently loaded playlist (or expanded playlist), if it was done successfully, otherwise null.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The current status of the playlist manager, as set by {@link #setStatus(PlaylistStatus status) }.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist is shared by every component in the process, not by one service
	 * instance.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		Audio292490_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves playlist to filename and reports the result as PLAYLIST_SAVED or as an ERROR broadcast
	 * carrying ERROR_SAVING.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		// nothing to save or no file name given
		if(playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
     		this.broadcastError(filename, null);
			return;
		}
       	this.setStatus(PlaylistStatus.SAVING);
       	// Replaces the field, so a later CANCEL targets the saving loader; onDestroy leaves it
       	// alone while the status is SAVING.
       	this.fileLoader = new Playlist.PlaylistLoader(playlist);
		if(this.fileLoader == null)
		{
			return;
		}
		try
		{
			this.fileLoader.save(this, filename);
     		this.setStatus(PlaylistStatus.SAVED);
     		// send to listening activities a broadcast intent, after saving completed 
            Intent localIntent = new Intent();
            localIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // put bundle in intent
            localIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
            // broadcast 
            this.sendBroadcast(localIntent);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
	     	this.setStatus(PlaylistStatus.ERROR_SAVING);
     		this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the current status of the playlist manager, as defined
	 * in {@link PlaylistStatus PlaylistStatus},
	 * saving it into the shared preferences of the application.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, so broadcastError sends the new status even if the preferences
		// cannot be written.
		this.status = status;
		// try to save the state into SharedPreferences, to always get it from any Context 
		SharedPreferences appPrefs = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager", Context.MODE_PRIVATE);
		if(appPrefs != null)
        {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				// Stored by name(); getStatus parses it back with valueOf.
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus from any Context sees the value once
				// this returns.
				editor.commit();
			} // if (editor != null)
        } // if(appPrefs != null)
	}
	
	/**
	 * Broadcasts an error event carrying the current status.
	 * @param filename the name of the file being loaded or saved, if any
	 * @param playlistId the id of the expanded playlist, if that was the error
	 */
    private void broadcastError(String filename, String playlistId)
    {
        // Callers set the status before calling this, because the STATUS extra is read from
        // this.status.
        Intent localIntent = new Intent();
        localIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // put bundle in intent
        localIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null)
        {
            localIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);        	
        }
        if(playlistId != null)
        {
            localIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);        	
        }
        // send broadcast 
        this.sendBroadcast(localIntent);
    }
    
	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL act on the job in
	 * progress instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            if("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.action.CANCEL".equals(action))
            {
            	// This flag is never reset, so every later LOAD or EXPAND handled by this instance
            	// is reported as cancelled.
            	this.cancelled = true; // even for marking failure only!!!
            	if (this.fileLoader != null) 
            	{
					this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
            	if(this.expander != null) 
            	{
					this.expander.cancel();
				}
            	// Once this instance stops, onDestroy also cancels any loader or expander still
            	// waiting or running.
            	this.stopSelf();
            }
        } // if (intent != null)
		// CANCEL is still queued here and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);		
	}
}
