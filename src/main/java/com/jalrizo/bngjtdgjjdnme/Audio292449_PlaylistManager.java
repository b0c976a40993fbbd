package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Simple service to handle the loading / expanding / saving of playlists asynchronously in the background.
 * If the service has been started to carry out some playlist operations then it will finish as soon as these have been completed.
 */
public class Audio292449_PlaylistManager extends IntentService { 
	
	/**
	 * Static so the playlist outlives each service instance and can be read through getPlaylist()
	 * after the worker stops. It is set only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Kept in step with the "STATUS" preference by setStatus(); broadcastError() and the
	 * NOT_LOADED broadcast send this field's current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // The current status of the PlaylistManager;
	/**
	 * Volatile because onStartCommand() writes it on the main thread while onHandleIntent() reads
	 * it on the worker thread.
	 */
	private volatile boolean cancelled;    // Set once a cancel request has been received.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	   
    /*
     * Actions to control the service.
     */
    private static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.action.LOAD";    // Load a playlist from a given playlist file
    private static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.action.EXPAND";  // Expand a previously loaded playlist.
    private static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.action.CANCEL";
    
    /*
     * Valid broadcasts
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Accompanying extras (where necessary) used to pass relevant playlist detail.
    private static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";    
    private static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    
    /*
     * Constants:
     */
    public static final String SHARED_PREFERENCES_NAME = "com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which is computed in int arithmetic before widening. It is
     * well below the int limit of 2,147,483,647.
     */
    private static final long FRESHNESS_PERIOD = 1000 * 60 * 60 * 24; // = one day in milliseconds.
    
	
    public Audio292449_PlaylistManager() {
        super("Audio292449_PlaylistManager");
    }
    
    /** API **/
    
    static Playlist getPlaylist() {
    	return currentPlaylist;
    }
    
    static void setPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    
    /**
     * Reads the persisted status, so callers can query it without a running service. It is UNKNOWN
     * if nothing has been stored yet. valueOf() throws for any stored text that is not a constant
     * name; setStatus() only ever writes s.name().
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }
    
    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	// EXPANDING counts as loading because an expand replaces the current playlist.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return (status == PlaylistStatus.EXPANDING);
    	
    }
    static boolean isSaving(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	// EXPANDING counts as saving because an expand may end with a save when
    	// SAVE_AFTER_EXPANDING is set.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Attempt to load a playlist from file.
     * If the file is found but the result is determined to be too old (according to a preset or 
     * caller-specified period of relevance) then no playlist will be returned and its status will be 
     * set accordingly.
     * 
     * @param filename
     * @param freshnessPeriod maximum age in milliseconds; zero or less disables the check.
     * @return the loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long freshnessPeriod) {
    	// Returns null on STALE, NOT_FOUND and ERROR_LOADING. If the loader reports cancelled
    	// after load(), it also returns null and leaves the status unchanged.
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Taken before load() so age is measured from the start of the request.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long then = loader.timestamp;
					long age = now - then;
					// A negative age (a timestamp in the future) also counts as stale. For
					// example, with a period of 86,400,000 and a file modified 25 hours ago, age =
					// 90,000,000, so the status is STALE.
					if (freshnessPeriod > 0 && (age < 0 || age > freshnessPeriod)) {
						// We have an old file.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
    		} catch (FileNotFoundException e) {
				// This catch must precede the IOException catch, because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

    	}
    	
    	return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. On success the method returns before that path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy() and a cancel request can reach this loader.
			// onDestroy() leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		    	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		    		Intent broadcast = new Intent();
		    		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcast.putExtra(EXTRA_FILENAME, filename);
		    		sendBroadcast(broadcast);
		    		// All done. 
		    		return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		// Finally, we've failed.
    	broadcastError(filename, null);

    }
    
    /**
     * commit() writes synchronously, so getStatus() sees the new value before any broadcast that
     * follows it is sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor;
    	if (prefs != null && (editor = prefs.edit()) != null) {
    		editor.putString("STATUS", newStatus.name());
    		editor.commit();
    	}
    }
    
    /**
     * Sends the status from the last setStatus() call, so callers must set the status first. Null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
    }
    
    /** End of helper methods. **/
    
    /*
     * Lifecycle methods.
     */
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    /**
     * A loader that is mid-save is not cancelled, so that a save in progress is not interrupted.
     */
    @Override
	public void onDestroy() { 
    	// We don't want to cancel the loader in the middle of Saving the existing playlist.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	} 
    
	  
    /** The IntentService calls this method from the default worker thread with the intent that started the service. When this method
     * returns, IntentService stops the service, as appropriate.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Runs on the worker thread, one intent at a time in arrival order.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// When the extra is absent, the age limit defaults to one day.
    			final long freshnessPeriod = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FRESHNESS_PERIOD);
    			if (filename == null || "".equals(filename)) {
    				// No file to load from; report the error.
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
    			}
				Playlist playlist = loadPlaylist(filename, freshnessPeriod);

	    		
	    		// Check our cancelled status before attempting to broadcast whatever success or failure we may have achieved.
	    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		
	    		if (playlist != null) {
		    		if (playlist != null) {
		    			
		    			// Selectively broadcast our latest updates.
		    			Intent broadcast = new Intent();
		    			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Set before sendBroadcast() so that receivers reading getPlaylist() get
		    			// the new playlist.
		    			setPlaylist(playlist); // Update our current playlist.
		    			broadcast.putExtra(EXTRA_FILENAME, filename);
		    			sendBroadcast(broadcast);

		    		}
	    		}
	    		else {
	    			Intent broadcast = new Intent();
	    			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The status tells receivers why nothing was loaded, for example STALE,
	    			// NOT_FOUND or ERROR_LOADING.
	    			broadcast.putExtra(EXTRA_STATUS, status.name());
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			sendBroadcast(broadcast);	    					
	    		}
    		} 
    		else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Captured once so that a setPlaylist() call made elsewhere cannot change the stub
    			// partway through.
    			final Playlist stub = currentPlaylist;
    			if (stub != null) {
	    			String id = stub.id; // Set this early as it might be useful in the event of error.
	    			// Extract resource info:
	        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes this test. In that case savePlaylist() rejects it and
	    			// reports ERROR_SAVING.
	    			final boolean shouldSave = (!"".equals(savedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    			Playlist playlist = null;
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, stub.id);
		    			// Ends here, so the cancelled request is not reported a second time as
		    			// ERROR_EXPANDING below.
		    			return;
	    			}
	    			else {
	    				// Expand the stub playlist from the given resource arrays.
	    				final Resources res = this.getResources();
	    				if (res != null) {
							expander = (new Playlist.PlaylistExpander(stub.id, stub.name));
							if (expander != null) {
			        			final String[] files = res.getStringArray(filesResId);
			        	    	final String[] titles = res.getStringArray(titlesResId);
			        	    	final String[] descriptions = res.getStringArray(descriptionsResId);
			        	    	final String[] types = res.getStringArray(typesResId);
			    				expander.description = stub.description;
			    				expander.className = stub.className;
			    				expander.shuffleMode = stub.shuffleMode;
			    				expander.repeatMode = stub.repeatMode;
			    				expander.expandMode = stub.expandMode;
			    				playlist = expander.expand(files, titles, descriptions, types).build();
							}
	    				}
	    			}
		    		
		    		// Check our cancelled status before attempting to broadcast whatever success or failure we may have achieved.
		    		if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, id);
		    		}
		    		else if (playlist != null) {
		    			// EXPANDED is set before any save, and savePlaylist() then moves the
		    			// status on to SAVING and then SAVED or ERROR_SAVING.
		    			setStatus(PlaylistStatus.EXPANDED);
		    			if (playlist != null) {
			    			// Selectively broadcast our latest updates.
			    			Intent broadcast = new Intent();
			    			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			setPlaylist(playlist); // Update our current playlist.
			    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			sendBroadcast(broadcast);

			    		}
		    			// Check if we're required to save and go ahead and do so if necessary:
		    			if (shouldSave) {
		    				savePlaylist(playlist, savedFilename);
		    			}
		    		}
		    		else
		    		{
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, id);
		    		}
    			}
    			else {
    				// No loaded playlist to expand.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} 
    		else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		}
    		else if (ACTION_CANCEL.equals(action)) {
    			// The onStartCommand() method of this Service will handle the early cancellation tasks in our behalf.
    		}
    	}    	
    }

	/**
	 * Handles a cancel request by stopping any running loader / expander and stopping the service.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, so a cancel can reach a loader or
    	// expander that is still working on the worker thread. The cancel intent is still passed
    	// to super and is queued as well.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		this.cancelled = true;
    		if (this.loader != null)
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (this.expander != null)
    			this.expander.cancel();
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }


}
