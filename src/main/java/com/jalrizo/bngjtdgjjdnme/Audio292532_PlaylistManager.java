/*
 * Runs playlist load, expand and save requests in order on the IntentService worker thread,
 * keeping the result in a static current playlist that other code reads through the static
 * accessors. LOAD reads a stored file through a loader and checks its age, EXPAND builds a fuller
 * playlist from the current one plus four string-array resources and can then save it, and SAVE
 * writes the current playlist to a file. Each step writes its status to shared preferences, so the
 * static predicates can query it without a service instance. Each request ends in a broadcast
 * naming its outcome. A CANCEL intent is acted on in onStartCommand, which flags the active loader
 * or expander while the worker thread is busy.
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

public class Audio292532_PlaylistManager extends IntentService {
	/**
	 * Static and shared across instances; set only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each holds the most recent loader or expander and is not cleared after use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset, so later requests handled by the same instance also
	 * see it.
	 */
	private volatile boolean cancelled; 
	/**
	 * In-memory copy of the stored status; broadcastError and the NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status from preferences rather than the field, so it works from any context;
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			_status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return _status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus _status = getStoredStatus(context);
		return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus _status = getStoredStatus(context);
		return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The field is updated first, then commit() writes synchronously, so a getStoredStatus call on
	 * another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", pStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Shared failure broadcast for all actions; receivers tell the cause from the STATUS extra, so
	 * setStatus must run before this. Load and save errors pass the filename, expand errors the
	 * playlist id, and null extras are left out.
	 */
	private void broadcastError(String filename, String id) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			bcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (id != null) {
			bcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		
		sendBroadcast(bcastIntent);
	}	
	
			
	/**
	 * Returns a playlist only when the file loaded and is within the age limit, otherwise null
	 * with the reason left in status. The loader is stored in the field before load so a CANCEL
	 * arriving meanwhile can mark it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader fails without throwing, status becomes ERROR_LOADING and the
				// caller's NOT_LOADED broadcast carries that status.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// now is read before load, so age counts from the request start. With the
					// default limit of 86400000 ms and a timestamp 90000000 ms before now, age
					// exceeds the limit and the result is STALE; a timestamp after now gives a
					// negative age, also STALE unless the limit is non-positive.
					long age = now - loader.timestamp;
					
					// A non-positive maximum age accepts any stored playlist.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.read(this);
						// hasFailed is checked again after read, so a failure during read is
						// recorded as ERROR_LOADING rather than FRESH.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Called by SAVE and by EXPAND when saving is requested; a missing playlist or a null or empty
	 * filename fails before any write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; since status is SAVING, onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcastIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	public Audio292532_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio292532_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			} 
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Don't try to cancel save.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null 
				&& (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null
			&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				// Set before the filename is checked, so isLoadingOrExpanding reports true from
				// the start of the request.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86400000 ms, that is 24 hours.
				long maxAgeMilliseconds = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) { // filenames should never be blank or null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation wins over a loaded result: a returned playlist is dropped and
					// CANCELLED_LOADING is broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							bcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcastIntent);
						}
					} else {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing was loaded, for example NOT_FOUND or
						// STALE.
						bcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
						bcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcastIntent);
					}
				}
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expands whatever currentPlaylist holds, so an earlier LOAD or setCurrentPlaylist
				// call must have provided it.
				Playlist rawPlaylist = currentPlaylist;
				
				if (rawPlaylist != null) {
					String id = rawPlaylist.id;
					int filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					
					// A null filename passes this check, so save then depends only on the flag and
					// savePlaylist rejects the filename with ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before any resource is read, so a CANCEL received during an earlier
					// request stops this one at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else if (rawPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// Stored in the field before expanding so onStartCommand or onDestroy
							// can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descrs = resources.getStringArray(descrsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the raw playlist's description, class
								// name and modes.
								expander.description = rawPlaylist.description;
								expander.className = rawPlaylist.className;
								expander.shuffleMode = rawPlaylist.shuffleMode;
								expander.repeatMode = rawPlaylist.repeatMode;
								expander.expandMode = rawPlaylist.expandMode;
								playlist = expander.expand(files, titles, descrs, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion is reported by playlist id even if build returned
					// a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(bcastIntent);
							}
							
							// Status passes EXPANDED before savePlaylist sets SAVING and then
							// SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// No current playlist: the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"));
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.action.CANCEL".equals(action)) {
				//done in onStartCommand above
			}
		}
	}
}
