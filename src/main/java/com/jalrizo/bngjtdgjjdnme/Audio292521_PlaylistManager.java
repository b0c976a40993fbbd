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
 * {@link android.app.IntentService Intent Service} for managing the audio {@link Playlist playlist}
 * in the background.
 * </p>
 * Can load, save and expand a playlist, as well as get and set the current playlist and get the
 * current playlist's status.
 */
public class Audio292521_PlaylistManager extends IntentService
{
	/*
	 * 	ATTRIBUTES
	 */
	private static Playlist currentPlaylist; // the current playlist; uses getter and setter methods
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the service's worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // private status member

	// currently running PlaylistLoader or PlaylistExpander
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Kept in fields so that a CANCEL handled on the main thread can reach whichever loader or
	 * expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	// the current (running) PlaylistManager service has been cancelled
	private volatile boolean cancelled = false;
	
	/*
	 * 	CONSTRUCTOR
	 */
	public Audio292521_PlaylistManager() { super("Audio292521_PlaylistManager"); }

	/*
	 * 	GETTERS
	 */
	
	/**
	 * Gets the current playlist; null if it has not been set
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
    /**
     * Get the status of the current playlist, if available.
     */
    static PlaylistStatus getStatus(ContextWrapper parent)
    {
    	// by default, status is unknown (it might not have been loaded)
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
        // get the shared preferences for this service
        SharedPreferences sharedPref = parent.getSharedPreferences(
                "com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager",
                Context.MODE_PRIVATE);
        // Reads the persisted value rather than the field, so callers see the last status even
        // after the service instance is gone.
        if (sharedPref != null)
        {
        	// is there status info from a previous call to the service?
        	if (sharedPref.contains("STATUS"))
        	{
        		// setStatus always stores name(), so valueOf maps it back to the same constant.
        		result = PlaylistStatus.valueOf(sharedPref.getString(
        	    		"STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
    	
    	return result;
    }
	
	/**
	 * Whether the status stored in {@link SharedPreferences} is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper parent)
	{
		// Each helper re-reads SharedPreferences, so it reflects the last committed status of any
		// service instance.
		PlaylistStatus s = getStatus(parent);
		return (s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the status stored in {@link SharedPreferences} is expanding.
	 */
	static boolean isExpanding(ContextWrapper parent)
	{
		PlaylistStatus s = getStatus(parent);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the status stored in {@link SharedPreferences} is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper parent)
	{
		PlaylistStatus s = getStatus(parent);
		return (s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * 	SETTERS
	 */
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist newList) { currentPlaylist = newList; }	
	
	/*
	 * 	OTHER INTERNAL METHODS
	 */
	
	@Override
	public void onCreate() { super.onCreate(); }

	@Override
	public void onDestroy()
	{
		// stop any loader or expander, if they are running (or waiting);
		// a loader that is saving is left alone
		if (status != PlaylistStatus.SAVING) {
			// A loader that is saving is not cancelled, so a save in progress runs to completion.
			if (loader != null
					&& (loader.isRunning() || loader.isPending()))
			{
				// A loader is cancelled by setting its state directly; an expander by calling
				// cancel().
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService runs this on one worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// must always be !null; but just in case
		if (intent == null) {
			// A null intent is ignored and the stored status stays as it was.
			return;
		}
		
		// what do we need to do?
		final String action = intent.getAction();
		
		/*
		 * Load playlist
		 */
        if ("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.action.LOAD".equals(action)) {

        	// set status
    		setStatus(PlaylistStatus.LOADING);
            
    		// (possible) playlist to load
        	final String filename =
        		intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
        	
        	// what is the maximum age of the playlist (older ones are not loaded)
        	final long maxAge = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
        			86400000L);
        	
        	// load playlist from file
        	Playlist playlist = null;
        	// A missing or empty filename is reported as ERROR_LOADING without touching any
        	// loader.
        	if (filename == null || "".equals(filename)) // bogus filename
        	{
        		setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
        	}
        	else // non-bogus filename
        	{
        		// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; a null result
        		// means nothing is broadcast as loaded.
        		playlist = loadPlaylist(filename, maxAge);
    			
        		/* get attention if we *should* be cancelled because the loader or expander
        		 * has been cancelled (but because of the timing, isn't quite there yet)
        		 */
        		if (cancelled
        				|| (loader != null && loader.isCancelled())
        				|| (expander != null && expander.isCancelled()))
        		{
        			// Checked after the load because CANCEL arrives on the main thread while the
        			// load is still running.
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		}
        		else
        		{
        			if (playlist != null)
        			{
        				// send playlist to whomever's listening
                        if (playlist != null)
                        {
                    		// let the user know, in a callback, that the results are available
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                            		"com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist
                            // already see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
        			}
        			else // error loading
        			{		// let the user know, in a callback, about the error
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(
        							"com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					broadcastIntent.putExtra(
        							"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
        					broadcastIntent.putExtra(
        							"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		                    sendBroadcast(broadcastIntent);	
                    }
        		}
        	}
        }
        /*
         * Expand playlist
         */
        else if ("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.action.EXPAND".equals(action)) {
        		
    		// set status
    		setStatus(PlaylistStatus.EXPANDING);
        	
        	// Expansion always works on the static current playlist, so a LOAD or
        	// setCurrentPlaylist must come first.
        	final Playlist list = Audio292521_PlaylistManager.getCurrentPlaylist();
        	
        	if (list != null)
        	{	String playlistId = list.id;

				// app-specific resources used for building the playlist
				final int idFiles = intent.getIntExtra(
					"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
				// All four ids must name string arrays; the extras default to 0 when absent.
				final int idTitles = intent.getIntExtra(
					"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int idDescriptions = intent.getIntExtra(
					"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int idTrackTypes = intent.getIntExtra(
					"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				// optionally save the playlist
				String filename =
					intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off whatever the flag says; savePlaylist also
				// rejects null or empty names.
				boolean saveAfterExpanding = ("".equals(filename) ? false :
					intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				// the output
				Playlist playlist = null;

        		// Checked before expanding so a cancelled service does no expansion work.
        		if (cancelled)
        		{
	        		// send message to broadcast cancelled
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, list.id);
	        		// Ends here, so the cancelled request is not reported a second time as
	        		// ERROR_EXPANDING below.
	        		return;
        		}
        		else if (list != null) // we can start expanding
        		{
					final Resources res = getResources();
					if (res != null)
					{
						// expander
    					expander = new Playlist.PlaylistExpander(list.id, list.name);
        				if (expander != null)
        				{
        					// resources to build the playlist
        					final String[] files =
        						res.getStringArray(idFiles);
        					final String[] titles =
        						res.getStringArray(idTitles);
        					final String[] descriptions =
        						res.getStringArray(idDescriptions);
        					final String[] trackTypes =
        						res.getStringArray(idTrackTypes);

        					// copy the description, the screen's class name and the modes from the
        					// current playlist, not the items array
        					expander.description = list.description;
        					expander.className = list.className;
        					expander.shuffleMode = list.shuffleMode;
        					expander.repeatMode = list.repeatMode;
        					expander.expandMode = list.expandMode;
        					
        					// expand
            				playlist = expander
        						.expand(files, titles, descriptions, trackTypes)
        						.build();
        				}
					}
        		}
				
        		/* get attention if we *should* be cancelled because the loader or expander
        		 * has been cancelled (but because of the timing, isn't quite there yet)
        		 */
        		if (expander != null && expander.isCancelled())
        		{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        		}
        		else if (playlist != null)
        		{
					// done expanding; update status
        			setStatus(PlaylistStatus.EXPANDED);
        			
        			// send playlist to whomever's listening
					if (playlist != null)
					{
						// let the user know, in a callback, that the results are available
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(
								"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
					}

					// should we save after expanding?
					if (saveAfterExpanding)
					{
						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the final
						// stored status is the save's rather than EXPANDED.
						savePlaylist(playlist, filename);
					}
        		}
        		else // error expanding
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
        	}
        	else // no current playlist
			{		// cannot expand without a valid playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
			}
        }
        /*
         * Save playlist
         */
        else if ("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.action.SAVE".equals(action)) {
        	
    		// set status
    		setStatus(PlaylistStatus.SAVING);
        	
        	// Uses the static current playlist; a null playlist or empty filename ends in
        	// ERROR_SAVING.
        	savePlaylist(currentPlaylist,
        			intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"));
        }
        /*
         * Cancel
         */
        else if ("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.action.CANCEL".equals(action)) {
        	// cancellation is handled in onStartCommand
        }
	}
	
	/**
	 * For cases where the caller wants to cancel the PlaylistManager request
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// just in case
		if (intent == null) {
			// Null intents go straight to the superclass, which queues them for onHandleIntent;
			// that method ignores them.
			return super.onStartCommand(intent, flags, startId);
		}

        // what do we need to do?
        final String action = intent.getAction();
    	
    	// is this a cancellation request?
    	if ("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.action.CANCEL".equals(action))
    	{
    		// mark this service as cancelled
    		cancelled = true;
    		
    		// cancel loader or expander
    		if (loader != null)
			{	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	}
    		// Runs on the main thread before the intent is queued, so cancellation takes effect
    		// while an earlier intent is still being handled.
    		if (expander != null)
			{	expander.cancel();						}

			// cancelled means done: stop service
    		stopSelf();
    	}
    	
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
	 * Loads a playlist from file. Handles exceptions.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Stays null unless the file loads without error or cancellation and is young enough.
		Playlist playlist = null;
		
		// get a loader
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{				
				// Taken before loading, so age is measured from the start of the request.
				long timeEpoch = System.currentTimeMillis();
				// If the loader ends cancelled, no status is set here; if it ends with an error,
				// ERROR_LOADING is set. Either way the caller sees a null playlist.
				loader.load(this, filename);
				// neither cancelled nor error loading?
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// if loaded to expire anytime, or loaded within the last max-age milliseconds
					long age = timeEpoch - loader.timestamp;
					// Example: with the default maxAge of 86400000 (one day), a file stamped
					// 1800000 ms earlier is FRESH; maxAge <= 0 accepts any age; a negative age
					// (future stamp) is STALE.
					if (maxAge <= 0
							|| (age >= 0
								&& age <= maxAge))
					{
						// build the playlist from the loaded file
						playlist = loader.read(this);
						
						// set status
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
					else // too old
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) // error loading
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) // non-existent playlist
			{
        		// FileNotFoundException must be caught before IOException because it is a
        		// subclass.
        		setStatus(PlaylistStatus.NOT_FOUND);
				
				// reset to return that we could not load the playlist
				playlist = null;
			}
			catch (IOException e) // could not load
			{
				e.printStackTrace();
				
        		setStatus(PlaylistStatus.ERROR_LOADING);
				
				// reset to return that we could not load the playlist
				playlist = null;
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves a playlist to file. Handles exceptions.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Both a playlist and a non-empty filename are required; otherwise this reports
		// ERROR_SAVING.
		if (playlist != null
				&& filename != null && !"".equals(filename))
		{
			// The SAVING status makes onDestroy leave this loader running.
			setStatus(PlaylistStatus.SAVING);
			
			// create a loader for this playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{				
				loader.save(this, filename);

				// let the user know, in a callback, that the save is done
				setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                		"com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here skips the error report below.
                return;
			}
			catch (IOException e) // could not save
			{
				e.printStackTrace();
				// intentionally let fall through
			}
		}
		
		// Reached when the arguments are rejected or the save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    /**
     * Set the status of the current playlist, if available.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	// set the status member
    	status = newStatus;
    	
        // get the shared preferences for this service
        SharedPreferences sharedPref = getSharedPreferences(
                "com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
    		// add some data for this service
    		SharedPreferences.Editor editor = sharedPref.edit();
    		if (editor != null)
    		{
        		editor.putString("STATUS", newStatus.name());
        		// commit() writes synchronously, so getStatus from other components sees the new
        		// value at once.
        		editor.commit();
    		}
        }
    }

	/**
	 * Broadcast an error
	 */
	private void broadcastError(String filename, String playlistID)
	{
		// let the user know, in a callback, about the error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is always sent; FILENAME and PLAYLIST_ID are sent only when non-null.
		broadcastIntent.putExtra(
				"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(
					"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
        sendBroadcast(broadcastIntent);	
	}
}
