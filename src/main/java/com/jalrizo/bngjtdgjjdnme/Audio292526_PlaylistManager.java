package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistExpander;
import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistLoader;
import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager - Manages the loading and saving of the loaded playlist.<br/>
 * <br/>
 * Actions reported in broadcasts<br/>
 * -----------------------------<br/>
 * <code>com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_LOADED</code><br/>
 * <code>com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code><br/>
 * <code>com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_SAVED</code><br/>
 * <code>com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code><br/>
 * <code>com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.ERROR</code><br/>
 * 
 */
public class Audio292526_PlaylistManager extends IntentService {
	/**
	 * A constant string to identify the <code>INTENT</code> action LOAD.<br/>
	 * Adding this action to an intent instructs the PlaylistManager service to
	 * load the playlist file from the given filename into memory for later retrieval, if it
	 * is not stale and no errors occur. If the file was loaded successfully, PlaylistManager will
	 * broadcast an <code>PLAYLIST_LOADED</code> intent with the filename of the loaded file
	 * as its extra. Otherwise, it will broadcast a
	 * <code>PLAYLIST_NOT_LOADED</code> intent with a String extra for <code>EXTRA_STATUS</code>.
	 */
	public static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.action.LOAD";
	/**
	 * A constant string to identify the <code>INTENT</code> action EXPAND.<br/>
	 * Adding this action to an intent instructs the PlaylistManager service to
	 * expand the loaded playlist with the tracks from the string array resources given
	 * in the extras. If the playlist was expanded successfully, PlaylistManager will
	 * broadcast a <code>PLAYLIST_EXPANDED</code> intent with the string playlist id
	 * as its extras, and save it to <code>EXTRA_FILENAME</code> if
	 * <code>EXTRA_SAVE_AFTER_EXPANDING</code> is set. Otherwise, it will broadcast an <code>ERROR</code> intent 
	 * with a string extra for <code>EXTRA_STATUS</code>.
	 */
	public static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.action.EXPAND";
	/**
	 * A constant string to identify the <code>INTENT</code> action SAVE.<br/>
	 * Adding this action to an intent instructs the PlaylistManager service to
	 * save the expanded Playlist object to the given filename from the given <code>EXTRA_FILENAME</code>
	 * parameter. If the playlist was saved successfully, PlaylistManager will
	 * broadcast a <code>PLAYLIST_SAVED</code> intent with the string filename as its extras. If an
	 * error occurs when saving the playlist, an error message is broadcast containing a string
	 * extra for the status <code>EXTRA_STATUS</code> and a string extra for the 
	 * filename <code>EXTRA_FILENAME</code>.
	 */
	public static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.action.SAVE";
	/**
	 * A constant string to identify the <code>INTENT</code> action CANCEL.<br/>
	 * Adding this action to an intent instructs the PlaylistManager service to
	 * cancel loading or expanding.
	 */
	public static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.action.CANCEL";
	/**
	 * A constant string to identify the <code>INTENT</code> broadcast PLAYLIST_LOADED.<br/>
	 * PlaylistManager will broadcast an intent containing this action if the playlist
	 * file is successfully loaded into memory. The loaded playlist object data can be found inside
	 * the loadedPlaylist field of this class. The broadcast action extra string parameter contains
	 * the name of the file loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * A constant string to identify the <code>INTENT</code> broadcast PLAYLIST_EXPANDED.<br/>
	 * PlaylistManager will broadcast an intent containing this action if the playlist
	 * is successfully expanded into memory. The expanded playlist object data can be found inside
	 * the loadedPlaylist field of this class. The broadcast action extra string parameter contains
	 * the id of the playlist that was expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * A constant string to identify the <code>INTENT</code> broadcast PLAYLIST_SAVED.<br/>
	 * PlaylistManager will broadcast an intent containing this action if an expanded playlist is 
	 * successfully saved to disk. The loadedPlaylist object can be examined to obtain properties
	 * of the playlist saved. The broadcast action string extra parameter contains the filename of the
	 * file that was saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * A constant string to identify the <code>INTENT</code> broadcast PLAYLIST_NOT_LOADED.<br/>
	 * PlaylistManager will broadcast an intent containing this action if the playlist
	 * file cannot be loaded into memory for any reason. The broadcast action extra string parameter
	 * contains a code indicating the status.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * A constant string to identify the <code>INTENT</code> broadcast ERROR.<br/>
	 * PlaylistManager will broadcast an intent containing this action if an error occurs.
	 * The broadcast action extra string contains a code indicating the current status.
	 */
	public static final String BROADCAST_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.ERROR";
	/**
	 * A constant string to identify the <code>INTENT</code> string extra STATUS. This is used in
	 * the intent's extra to indicate a status code string.
	 */
    public static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	/**
	 * A constant string to identify the <code>INTENT</code> string extra FILENAME. This is used 
	 * in the intent's extra to indicate the playlist filename.
	 */
    public static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
    /**
     * A constant string to identify the <code>INTENT</code> string extra PLAYLIST_ID. This is used 
	 * in the intent's extra to indicate the playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A constant string to identify the <code>RECEIVER</code> int extra FILES_RES_ID. This is used 
	 * in the intent's extra to indicate the resource id of a string array containing the list of
	 * file paths to expand.
     */
    public static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A constant string to identify the <code>RECEIVER</code> int extra TITLES_RES_ID. This is used 
	 * in the intent's extra to indicate the resource id of a string array containing the list of
	 * titles, one for each file to expand.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * A constant string to identify the <code>RECEIVER</code> int extra DESCRIPTIONS_RES_ID. This is used 
	 * in the intent's extra to indicate the resource id of a string array containing the list of
	 * descriptions, one for each file to expand.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * A constant string to identify the <code>RECEIVER</code> int extra TRACK_TYPES_RES_ID. This is used 
	 * in the intent's extra to indicate the resource id of a string array containing the list of
	 * track types, one for each file to expand.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A constant string to identify the <code>RECEIVER</code> boolean extra SAVE_AFTER_EXPANDING. This is used 
	 * in the intent's extra to indicate the expanded playlist is to be saved after expanding is complete.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A constant string to identify the <code>RECEIVER</code> long extra MAX_AGE_MILLISECS. This is used 
	 * in the intent's extra to indicate the max age of the playlist file.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue
	 * empties; other components read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist; // Stores Playlist object data
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled; // Flag indicates if load or expand operation cancelled
	/**
	 * Broadcasts report this field; setStatus also writes it to shared preferences so that
	 * getStatus can see it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Stores the status of load or save
	/**
	 * Kept in fields, not locals, so that a CANCEL intent or onDestroy on the main thread can
	 * reach the running loader or expander.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Reads the status persisted by setStatus, so any component can check it without binding.
	 * Returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match those used in setStatus.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				retVal = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio292526_PlaylistManager() {
		super("Audio292526_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * CANCEL is handled here because this runs on the main thread before the intent is queued. In
	 * onHandleIntent it would wait behind the load or expand it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { // Cancel loading or expanding the playlist
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a running loader or expander.
				// The CANCEL intent is still passed to super below and is ignored by
				// onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // The default is 86400000 ms, which is 24 hours. A value of 0 or less turns off
			    // the age check in loadPlaylist.
			    final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			    // A null filename leaves the FILENAME extra out of the ERROR broadcast. An empty
			    // one is sent as "".
			    if (filename == null || "".equals(filename)) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    } else {
					final Playlist loadResult = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a load cancelled after reading
					// still reports CANCELLED_LOADING and leaves loadedPlaylist unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
			    	} else if (loadResult != null) {
				    	if (loadResult != null) {
				    		final Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Stored before the broadcast is sent, so receivers can fetch it
				    		// through getLoadedPlaylist.
				    		loadedPlaylist = loadResult;
				    		broadcastIntent. putExtra(EXTRA_FILENAME, filename);
				    		sendBroadcast(broadcastIntent);
				    	}
			    	} else {
						final Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// The status here is whatever loadPlaylist left, such as STALE,
			    		// NOT_FOUND or ERROR_LOADING.
			    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    		sendBroadcast(broadcastIntent);
			    	}
			    }
            } else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works on the playlist stored by a successful LOAD or by
				// setLoadedPlaylist. With none stored it reports ERROR_EXPANDING with no extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
			    Playlist expandedPlaylist = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
			    boolean save = false;
			    String filename = "";
				if (playlist != null) {
					playlistId = playlist.id;
					// Missing resource ids default to 0. getStringArray(0) throws
					// Resources.NotFoundException, so all four arrays must be supplied.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename with
					// the flag set still leads to savePlaylist, which reports ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
						    expander = new PlaylistExpander(playlist.id, playlist.name);
						    if (expander != null) {
						    	final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies playlist-level metadata so that the expanded playlist
								// keeps it.
								expander.description = playlist.description;
								expander.className = playlist.className;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.expandMode = playlist.expandMode;
							    // Expand the playlist
						    	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						    }
						}
					}
					// As with loading, cancellation takes priority over any result produced.
					if (expander != null && expander.isCancelled()) { // Check expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) { // Check the expanded playlist was generated without error
						setStatus(PlaylistStatus.EXPANDED);
				    	if (expandedPlaylist != null) {
				    		final Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Replaced before broadcasting, so receivers of EXPANDED read the
				    		// expanded playlist.
				    		loadedPlaylist = expandedPlaylist;
				    		broadcastIntent. putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		sendBroadcast(broadcastIntent);
				    	}
						// Save playlist if instructed
			    		if (save) {
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED first
							// and then SAVED or ERROR.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds at this moment. If it is null, ERROR_SAVING
				// is reported.
				savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {	
            	// Cancellation is handled in onStartCommand
            }
        }
	}
	
	/**
	 * <b>void</b> setStatus(<b>PlaylistStatus</b> status)<br/>
	 * --------------------------------<br/>
	 * Sets the status value in the shared preferences so that the status of this object
	 * can be checked by other components.
	 * @param status The status of this object.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError and the NOT_LOADED broadcast read it.
		this.status = status;
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so once setStatus returns, getStatus in this
				// process sees the new value.
				editor.commit();
			}
		}
	}	
	
	/**
	 * EXTRA_STATUS comes from the status field, so setStatus must be called before this. Null
	 * filename or playlistId values are left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * <b>Playlist</b> loadPlaylist(<b>String</b> filename, <b>long</b> maxAgeMillisecs)<br/>
	 * -------------------------------------------<br/>
	 * Loads the contents of the local app-owned file of the given filename containing the
	 * app's playlist data, unless it is older than the given maximum age.
	 * @param filename The name of the file to load
	 * @param maxAgeMillisecs The maximum age in milliseconds of the loaded playlist, or 0 or less for no limit.
	 * @return The loaded playlist, or null if it is stale or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retVal = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age measures up to the start of the load.
				long currentTimeMillisecs = System.currentTimeMillis();
		   		loader.load(this, filename);
		    	// A cancelled open leaves the status untouched and returns null; a failed open sets
		    	// ERROR_LOADING and returns null.
		    	if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Obtain modification time of playlist
					long fileModifiedTimeMillisecs = currentTimeMillisecs - loader.timestamp;
					// && binds tighter than ||. A negative age, meaning a modification time in the
					// future, counts as stale unless there is no limit.
					if (maxAgeMillisecs <= 0 || fileModifiedTimeMillisecs >= 0 && fileModifiedTimeMillisecs <= maxAgeMillisecs) {
						// Playlist is not stale
						retVal = loader.read(this);
						// A read that fails sets ERROR_LOADING instead of FRESH.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					} else { // Playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}
	
	/**
	 * <b>void</b> savePlaylist(<b>Playlist</b> playlist, <b>String</b> filename)<br/>
	 * ---------------------------<br/>
	 * Write the contents of the playlist to a disk file.
	 * @param playlist The playlist to save.
	 * @param filename The name of the filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left over from a load, so onDestroy and CANCEL now see this
			// writing loader.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only after write returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					// Broadcast information
					Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            sendBroadcast(broadcastIntent);				
		            
				} catch (IOException e) {
			    	e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, a writing loader is left to finish. In any other status, a
		// reading or writing loader is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		// IntentService's onDestroy quits the worker looper, so intents still queued are dropped.
		super.onDestroy();
	}
}
