/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a broadcast Intent and stores the current PlaylistStatus in shared
 * preferences, so other components can poll it through readStatus and the is... helpers. Loading
 * reads a saved file through a PlaylistLoader and rejects it as STALE when its timestamp falls
 * outside the age limit. Expanding builds a new playlist from four string-array resources with a
 * PlaylistExpander, starting from the static currentPlaylist, and can save the result. Cancel
 * requests are handled in onStartCommand, ahead of the queue, by flagging the service and any live
 * loader or expander.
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

public class Audio292433_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.jalrizo.bngjtdgjjdnme.Audio292433";
	/**
	 * Extra keys use this shorter prefix, while actions and broadcasts use PACKAGE_NAME.
	 */
	private static final String EXTRA_PACKAGE_NAME = "com.jalrizo.bngjtdgjjdnme";

	public static final String ACTION_LOAD_PLAYLIST = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
    
    /**
     * Both status writers (updateStatus) and readers (readStatus) must use this preferences name
     * and the PLAYLIST_STATUS key.
     */
    public static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    public static final String PLAYLIST_STATUS = "STATUS";
    
    // messages returned in the Intent with a Broadcast
    public static final String ACTION_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";    	
	public static final String ACTION_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    
	// parameters sent in the Intent
	public static final String EXTRA_AUDIO_RES_IDS_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_STATUS = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// initial status until the first update
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		    
    /**
     * Static, so the playlist outlives each service instance, which is destroyed once its queue
     * empties; load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Replaced on every load and save; onStartCommand and onDestroy reach into it from the main
     * thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
   
    /**
     * Set only by a cancel request; load and expand check it before publishing a result.
     */
    private volatile boolean cancelled = false;

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * The status name sent is whatever the field holds at the call, so callers set the failure
     * status first; file name and playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Broadcast an Intent to bring the error to the attention of the UI 
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
   	 	if(fileName != null)
   	 		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
   	 	if(playlistId != null)
   	 		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
   	 	sendBroadcast(broadcastIntent);  	 
    }

    /**
     * Returns null for a cancelled, failed, stale or missing file, leaving the reason in status;
     * with ageLimit of zero or less the age check is skipped.
     */
    private Playlist loadPlaylist(final String fileName, long ageLimit) {
    	Playlist playlist = null;
    	playlistStore = new Playlist.PlaylistLoader();
    	if(playlistStore != null) {
    		try {
    			// Taken before load() so the time spent loading is not counted toward the
    			// playlist's age.
    			final long now = System.currentTimeMillis();
    			playlistStore.load(this, fileName);
    			// A cancelled load returns null without touching status, so status stays LOADING;
    			// a failed one sets ERROR_LOADING.
    			if(playlistStore.isCancelled() || playlistStore.hasFailed()) {
    				playlist = null;
    				if(playlistStore.hasFailed()) {
    					status = PlaylistStatus.ERROR_LOADING;
    					updateStatus(status);
    				}
    			} else {
    	    		// Example: with the default limit of 86400000 ms and a timestamp 172800000 ms
    	    		// before now, age exceeds the limit and the result is STALE; a timestamp later
    	    		// than now gives a negative age and is also STALE.
    	    		final long age = now - playlistStore.timestamp;
    				if(ageLimit > 0 && (age < 0 || age > ageLimit)) {
    					// playlist is older than the age limit
    					status = PlaylistStatus.STALE;
    					updateStatus(status); 
    	    		} else {
    					playlist = playlistStore.read(this);
    	    			// read() can fail after a good load, so hasFailed() is checked again.
    	    			status = playlistStore.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH;
    					updateStatus(status);		
    	    		}
       			}
    		} catch(final FileNotFoundException e) {
    			// no saved playlist file found
    			status = PlaylistStatus.NOT_FOUND;
    			// A missing file is reported as NOT_FOUND rather than as a load error.
    			updateStatus(status); 
    		} catch (final IOException e) {
    			e.printStackTrace();
    			status = PlaylistStatus.ERROR_LOADING;
    			updateStatus(status); 
    		}
    	}
    	return playlist;
    }
    
    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist == null || fileName == null || "".equals(fileName)) {
			status = PlaylistStatus.ERROR_SAVING;
			updateStatus(status);
	    	broadcastError(fileName, null);
			return;
		}					
		status = PlaylistStatus.SAVING;
		updateStatus(status);
		// The loader wraps the playlist being saved and replaces any earlier loader, so a later
		// cancel targets this save.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if(playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, fileName);
			// SAVED is stored before ACTION_SAVED is sent, so receivers that call readStatus see
			// the new status.
			status = PlaylistStatus.SAVED;
			updateStatus(status); 				
			final Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(ACTION_SAVED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	        sendBroadcast(broadcastIntent);
		} catch(final IOException e) {
			e.printStackTrace();
		    status = PlaylistStatus.ERROR_SAVING;
		    updateStatus(status); 
	    	broadcastError(fileName, null);
			return;  					
		}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// lets other components read the last saved status of this service
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
			if(prefs.contains(PLAYLIST_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
    	}
    	return(result);   	
    }
      
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
       
    /**
     * Like the helpers below, this reads the persisted status, not the field, so it works from any
     * component with a ContextWrapper.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    // persists the status so that it can be read with readStatus()
    private void updateStatus(PlaylistStatus status) {
        // commit() writes synchronously, so the new status is readable once this returns; the
        // parameter shadows the field.
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio292433_PlaylistManager() {
		// part of the constructor for the superClass
		super("Audio292433_PlaylistManager");	
	}
	
	@Override
	public void onCreate() {
		// call the superclass method first
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so an interrupted shutdown does not abort a
		// save in progress.
		if(status != PlaylistStatus.SAVING) {
			if(playlistStore != null) {
				// interrupt the loader if it is either loading or saving
				if(playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} else if(playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		} 
		// The expander is cancelled whether or not a save is under way.
		if(expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		// call the superClass method last
		super.onDestroy();
	}
	    
	/**
	 * Each request sets its starting status first, so pollers see LOADING, EXPANDING or SAVING
	 * while the work runs.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// runs on the IntentService worker thread
		
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				status = PlaylistStatus.LOADING;
				updateStatus(status);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is 24 hours (24 × 60 × 60 × 1000 ms); sending zero or a
				// negative value disables the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Load playlist from the saved file
				if(fileName == null || "".equals(fileName)) {
					status = PlaylistStatus.ERROR_LOADING;
					updateStatus(status);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// A result is published only if nothing was cancelled: the service flag, the
					// loader, or an expander left over from an earlier request.
					if(!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								// only publish playlist and filename if they are valid
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_LOADED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // currentPlaylist is set before the broadcast, so receivers can
						        // fetch it with getCurrentPlaylist.
						        currentPlaylist = playlist;
						        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// publish a failure 
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_NOT_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Carries the reason set by loadPlaylist(): NOT_FOUND, STALE or
					        // ERROR_LOADING.
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			    	        sendBroadcast(broadcastIntent);
						}	
					} else {
						// loading was cancelled
						status = PlaylistStatus.CANCELLED_LOADING;
						updateStatus(status);
	    	            broadcastError(fileName, null);
					}
				}
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				status = PlaylistStatus.EXPANDING; 
				updateStatus(status);
				// Expansion works from the playlist most recently loaded, expanded or set through
				// setCurrentPlaylist.
				final Playlist playlist = currentPlaylist;
				if(playlist != null) {
					final String playlistId = playlist.id;
					final Intent broadcastIntent = new Intent();
					// Each of the four extras must hold a valid string-array ID; getStringArray
					// throws Resources.NotFoundException for an ID that does not exist, such as
					// the default 0.
					final int audioDataResId = intent.getIntExtra(EXTRA_AUDIO_RES_IDS_RES_ID, 0);
				    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				    // An empty file name turns saving off; a null one passes this check, and
				    // savePlaylist then rejects it with ERROR_SAVING.
				    final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    Playlist expandedPlaylist = null;
				    // The cancel flag is checked only once, before expansion; a cancel during
				    // expansion is caught through expander.isCancelled() below.
				    if(cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						updateStatus(status);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
				    } else {
						if(playlist != null) {
				    		final Resources resources = this.getResources();
							if(resources != null) {						
								// The expander gets id and name here; the other playlist settings
								// are copied onto it before expand() runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if(expander != null) {
				    				final String[] audioDataArray = resources.getStringArray(audioDataResId);
				    				final String[] titlesArray = resources.getStringArray(titlesResId);
				    				final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
				    				final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
				    				expander.description = playlist.description;
				    				expander.className = playlist.className;
				    				expander.shuffleMode = playlist.shuffleMode;
				    				expander.repeatMode = playlist.repeatMode;
				    				expander.expandMode = playlist.expandMode;
				    				// expand() returns a builder, and build() produces the new
				    				// Playlist that replaces the current one on success.
				    				expandedPlaylist = expander.expand(audioDataArray, titlesArray,
				    					descriptionsArray, trackTypesArray).build();		    				
				    			}						
							}		
						}
	    			}
					// A cancel during expansion wins over any result, so a built playlist is
					// discarded.
					if(expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						updateStatus(status);
		    	        broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						status = PlaylistStatus.EXPANDED;
						updateStatus(status);
						if(expandedPlaylist != null) {
			    	        // *Only* publish Intent if it has a valid Playlist
			    	        broadcastIntent.setAction(ACTION_EXPANDED);
			    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	        // The expanded playlist replaces the current one before the broadcast,
			    	        // so a later save or expand uses it.
			    	        currentPlaylist = expandedPlaylist;
			    	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    	        sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
	    					savePlaylist(expandedPlaylist, fileName);
	    				}
					} else {
						// the expander could not be created or the expansion failed
						status = PlaylistStatus.ERROR_EXPANDING;
						updateStatus(status);
				    	broadcastError(null, playlistId);
					}
    			} else {
    				// no playlist has been loaded yet
    				status = PlaylistStatus.ERROR_EXPANDING;
    				// With no current playlist, the error broadcast carries neither file name nor
    				// playlist ID.
    				updateStatus(status);
			    	broadcastError(null, null);
    			}
    		} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
    			// save the current playlist to the given file
    			status = PlaylistStatus.SAVING;
    			updateStatus(status);
    			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// savePlaylist sets SAVING again itself and fails with ERROR_SAVING if no playlist
    			// is current or the file name is missing.
    			savePlaylist(currentPlaylist, fileName);
    		} else if(ACTION_CANCEL.equals(action)) {
    			// already handled by onStartCommand()
    		}					
		}
	}
	
	// cancel requests are handled here, before they are queued for onHandleIntent()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still inside
		// onHandleIntent.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf() leads to onDestroy, which cancels the loader and expander again
				// unless a save is running.
				this.stopSelf();
			}
		}
	    // The cancel Intent is queued as well and reaches the empty ACTION_CANCEL branch in
	    // onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
}
