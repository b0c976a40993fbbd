/*
 * An IntentService that loads a playlist from a file, rebuilds ("expands") the in-memory playlist
 * from four resource string arrays, and saves a playlist, handling one intent at a time on its
 * worker thread. Each step records a PlaylistStatus in a volatile field and in SharedPreferences
 * under "STATUS", so the static helpers can report progress from any ContextWrapper. Outcomes go
 * out as broadcasts with the default category. A loaded or expanded playlist is held in the static
 * currentPlaylist, which EXPAND and SAVE read, so a load or setCurrentPlaylist must come first.
 * CANCEL is handled early in onStartCommand, which flags any active loader or expander.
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

public class Audio292471_PlaylistManager extends IntentService {
	/**
	 * Preferences file that setStatus writes and getStatus reads; the "STATUS" key holds a
	 * PlaylistStatus constant name.
	 */
	static final String SHARED_PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager";
	
	static final String BROADCAST_PLAYLIST_LOADED			  = "com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED 		= "com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED 				= "com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	static final String BROADCAST_PLAYLIST_ERROR 				= "com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";	
	static final String EXTRA_FILENAME 	  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE 		= "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS		= "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";

	static final String SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;	
	
	private static final String ACTION_LOAD 	= "com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.action.LOAD";	
	private static final String ACTION_SAVE 	= "com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_RES_ID   = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRPS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID 	 = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so the playlist outlives this service instance and is still there for the next
	 * instance in the same process.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These four are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public Audio292471_PlaylistManager() {
		super("Audio292471_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = 
				wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	
		if (sharedPreferences!= null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts both as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Stops work still in progress, but leaves the loader alone while the status is SAVING so that
	 * a save can finish.
	 */
	@Override
	public void onDestroy() {
		
		// Saving should not be interrupted
		
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
					(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the int day constant widens to a long of 86,400,000
				// ms.
				final long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_PER_DAY);

				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					// Assign loader member
					
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loadPlaylist returns and wins over any result,
					// so a playlist read before the cancel arrived is dropped and not stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast goes out, so a receiver calling
							// getCurrentPlaylist gets this playlist.
							currentPlaylist = playlist;

							loaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loaded);
						}					
					}
					else {
						// The status extra carries what loadPlaylist set, such as NOT_FOUND, STALE
						// or ERROR_LOADING, so receivers can tell a missing or outdated file from
						// a failure.
						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);					
						sendBroadcast(notLoaded);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so the rest of this branch works on one playlist even if
				// the static is replaced.
				final Playlist current = currentPlaylist;
				final Playlist playlist; 

				if (current != null) {
					final String playlistId = current.id;
					// Each resource id falls back to 0 when its extra is absent, so all four
					// arrays are expected in the intent.
					final int filesResId  	  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptsResId  = intent.getIntExtra(EXTRA_DESCRPS_RES_ID, 0);
					final int typesResId      = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
				
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both the flag and a filename that is not empty; a null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = (   ! "".equals(filename)
													                 && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) );					
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					}
					else if (current != null) {
						final Resources resources = getResources();
											
						if (resources != null) {
							// Kept in the field so that onStartCommand or onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							
							if (expander != null) {
								final String[] files  	  = resources.getStringArray(filesResId);
								final String[] titles 	  = resources.getStringArray(titlesResId);
								final String[] descripts  = resources.getStringArray(descriptsResId);
								final String[] types  	  = resources.getStringArray(typesResId);
														
								// Carries the current playlist's settings over, so the expanded
								// playlist keeps them.
								expander.description = current.description;
								expander.className = current.className;
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								expander.expandMode = current.expandMode;

								playlist = expander.expand(files, titles, descripts, types).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}	
					
					// Checked before the result: a cancelled expansion is not published even if
					// build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					
						if (playlist != null) {
							final Intent expanded = new Intent();
						
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);										
							sendBroadcast(expanded);
						}
						// The save runs on the same worker thread after the broadcast, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// has neither extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches work already running
   * on the worker thread. cancelled is never reset, so later LOAD or EXPAND requests handled by
   * this instance end as cancelled. The CANCEL intent itself is still queued and then does
   * nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      
      if (loader != null) {
      	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // Set a flag for loader to cancel
      }
      if (expander != null) {
      	expander.cancel();  // Set a flag for expander to cancel
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }		

	/**
	 * Stores the new loader in the field so that a cancel can reach it. now is taken before load,
	 * so the playlist's age is measured from when loading started.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {  
				final long now = System.currentTimeMillis();

				loader.load(this, filename); // Throws IOException
				
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				}
				else {
					// Example: with maxAge 86,400,000 and timestamp 90,000,000 ms ago, the
					// playlist is STALE. A negative difference, meaning timestamp is in the
					// future, is stale too.
					final long timeSinceLastUpdate = now - loader.timestamp;
					
					// A maxAge of zero or less turns the age check off, and the file is always
					// read.
					if (maxAge > 0l && (timeSinceLastUpdate < 0l || timeSinceLastUpdate > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} 
					else {
						playlist = loader.read(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);  // Not an error condition
				playlist = null;
			}
			catch (IOException ioex) {
	  		ioex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;			
			}
		}
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so getStatus called from elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences sharedPreferences = 
				getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
		
	/**
	 * Sends the current status name, so callers set the status first; the filename and id extras
	 * are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent error = new Intent();
		
		error.setAction(BROADCAST_PLAYLIST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}

	/**
	 * Wraps the playlist in a loader to write it and stores it in the field, where onDestroy skips
	 * it while the status is SAVING. On success the method returns early; an IOException falls
	 * through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saved);
					return;
				}
				catch (IOException ioex) {
		  		ioex.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
