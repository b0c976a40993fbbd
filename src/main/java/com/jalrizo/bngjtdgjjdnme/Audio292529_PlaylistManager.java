/*
 * Runs playlist work on a background worker thread: LOAD, EXPAND and SAVE intents are handled in
 * onHandleIntent, which reads or replaces the static currentPlaylist and reports each outcome
 * through broadcasts. Every step records a PlaylistStatus in a volatile field and in private
 * shared preferences, so other components can poll it through the static status helpers without
 * binding to the service. EXPAND and SAVE work on whatever currentPlaylist holds, so they need an
 * earlier LOAD or setCurrentPlaylist. A CANCEL intent is caught in onStartCommand, which marks the
 * running loader and expander as cancelled and stops the service.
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
 * As an IntentService, it handles queued intents one at a time on a single worker thread, so
 * within one instance the load, expand and save paths never overlap.
 */
public class Audio292529_PlaylistManager extends IntentService {
	/**
	 * Shared through the static accessors; LOAD and EXPAND replace it only on success, and SAVE
	 * writes whatever it holds at the time.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These two hold the loader and expander of the request in progress, so that CANCEL and
	 * onDestroy, running on the main thread, can reach them; volatile makes the worker thread's
	 * latest assignment visible there.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader storage = null;
	
	/**
	 * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it, while other components read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND paths.
	 */
	private volatile boolean cancelled = false;
		
	public Audio292529_PlaylistManager() {
		super("Audio292529_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the stored data is fresh. A load that is cancelled leaves the status as
	 * it was; one that fails without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// The new loader is published to the field before loading so that a CANCEL arriving
		// mid-load can mark it cancelled.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Age is measured from when loading began, so a slow read does not push fresh data
				// past the limit.
				long loadStarted = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				if (!storage.isCancelled()) {
					if (!storage.hasFailed()) {
						// Data from the future or older than maxAgeMillis counts as stale
						long dataAge = loadStarted - storage.timestamp;
						// A maxAgeMillis of zero or less turns the check off. With one day,
						// 86400000, a timestamp 90000000 ms before loadStarted gives dataAge
						// 90000000 > 86400000, so the status is STALE and null is returned.
						if (maxAgeMillis > 0 && (dataAge < 0 || dataAge > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = storage.read(this);
							// hasFailed is asked again after read so that a failure during read
							// gives ERROR_LOADING rather than FRESH.
							setStatus(storage.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it needs no service instance; it gives UNKNOWN
	 * when no status has been written yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		// Nothing to save or no file name gives ERROR_SAVING with no SAVING step; a null filename
		// yields an error broadcast without a FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader is published because onDestroy leaves the loader alone
		// while the status is SAVING, letting the write finish.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage != null) {
			try {
				storage.save(this, filename);				
				
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(
				"com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is in place for pollers when
				// this returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * STATUS is taken from the field, so setStatus must be called first; FILENAME and PLAYLIST_ID
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here too, so this is true for both steps that build currentPlaylist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
		
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a loader still running or pending is marked
		// cancelled; the expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {  
	    	final String action = intent.getAction();
	    	if ("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.action.LOAD".equals(action)) {
	            setStatus(PlaylistStatus.LOADING);

	            String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
	    		// Without the extra the limit is 86400000 ms, one day; a caller can pass zero or
	    		// less to accept data of any age.
	    		long maxAgeMillis = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	            
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            } else {
		            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            // Cancellation is checked before the result, so a playlist read just before
		            // CANCEL arrived is dropped and currentPlaylist keeps its old value.
		            if (cancelled || (storage != null && storage.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            } else if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            } else if (playlist != null) {
		            	if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
				            // currentPlaylist is replaced before the broadcast goes out, so
				            // receivers can read the new one through getCurrentPlaylist.
				            currentPlaylist = playlist;
						broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
		            	}
		            } else {
		            	// The STATUS extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
		            	Intent broadcast = new Intent();
		            	broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		            	broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		            	sendBroadcast(broadcast);
		            }
	            }
	    	} else if ("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.action.EXPAND".equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            
	            String playlistId = null; 
	            // Taken once into a local so the whole expansion uses the same playlist even if
	            // setCurrentPlaylist is called meanwhile.
	            final Playlist playlist = currentPlaylist;
	            boolean saveOnCompletion = false;
	            String saveFilename = null;
	            if (playlist != null) {
	            	playlistId = playlist.id;
	                // Each id is 0 when its extra is absent; all four should name string-array
	                // resources, since getStringArray is called on each of them.
	                final int filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

	                saveFilename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
	                // Saving needs SAVE_AFTER_EXPANDING true and a FILENAME that is not empty; a
	                // null name still enables it, and savePlaylist then reports ERROR_SAVING.
	                saveOnCompletion = (!"".equals(saveFilename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

	                Playlist expandedPlaylist = null;
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                	// Ends here, so the cancelled request is not reported a second time as
	                	// ERROR_EXPANDING below.
	                	return;
	            	} else if (playlist != null) {
		                final Resources resources = getResources();
		                if (resources != null) {
		                	// The expander is published to the field before the long work so a
		                	// CANCEL can reach it; it takes the playlist's id, name, description,
		                	// class name and modes, and its tracks from the four arrays.
		                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		                	if (expander != null) {
		                        String[] filenames = resources.getStringArray(filesResId);
		                        String[] titles = resources.getStringArray(titlesResId);
		                        String[] descriptions = resources.getStringArray(descriptionsResId);
		                        String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		expander.description = playlist.description;
		                		expander.className = playlist.className;
		                		expander.shuffleMode = playlist.shuffleMode;
		                		expander.repeatMode = playlist.repeatMode;
		                		expander.expandMode = playlist.expandMode;
		                		expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
		                	}
		                }
	            	}
	                // An expander cancelled part-way is reported as CANCELLED_EXPANDING even if
	                // expansion returned a playlist.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
		            	if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
				            currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
		            	}
	                    // The save runs on the same worker thread after EXPANDED is broadcast, so
	                    // the status then moves to SAVING and then SAVED or ERROR_SAVING.
	                    if (saveOnCompletion) {
	                    	savePlaylist(expandedPlaylist, saveFilename);
	                    }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
	            } else {
	                // Without a current playlist there is nothing to expand, so the error carries
	                // neither a file name nor an id.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
	    	} else if ("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.action.SAVE".equals(action)) {
	            // SAVING is set here before the file name is checked; savePlaylist then sets the
	            // final status.
	            setStatus(PlaylistStatus.SAVING);
	        		
	            final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
	    		savePlaylist(currentPlaylist, filename);
	        } else if ("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.action.CANCEL".equals(action)) {
	        	// cancelling is handled in onStartCommand
	        }
    	}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as the intent arrives, before it is queued, which lets CANCEL
		// reach a request already being handled on the worker thread.
		if (intent != null && "com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
