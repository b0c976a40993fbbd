/*
 * Runs playlist loading, saving and expansion on a background worker thread. It reports each
 * outcome with a broadcast and keeps a status in shared preferences, so other components can poll
 * it through the static readStatus helpers. onHandleIntent picks a branch by action: LOAD goes
 * through loadPlaylist, SAVE writes the static currentPlaylist, and EXPAND builds a new playlist
 * from four string-array resources and may then save it. Each successful load or expansion
 * replaces currentPlaylist before its broadcast goes out. A cancel arrives in onStartCommand on
 * the main thread and sets volatile flags that the worker checks after its step returns.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Static method calls:
 * 		void 					setCurrentPlaylist(Playlist)
 * 		Playlist 				getCurrentPlaylist()
 * 		PlaylistStatus 			readStatus(ContextWrapper)
 * 		boolean 				isLoadingOrExpanding(ContextWrapper)
 * 		boolean 				isSavingOrExpanding(ContextWrapper)
 * 		boolean					isExpanding(ContextWrapper)  
 * Service intent actions and extra data:
 *		ACTION_CANCEL
 * 		ACTION_EXPAND                 EXTRA_PLAYLIST_FILE_NAME  (used for saving)
 * 									  EXTRA_FILES_RES_ID        (required)
 * 									  EXTRA_TITLES_RES_ID       (required)
 * 									  EXTRA_DESCRIPTIONS_RES_ID (required)
 * 									  EXTRA_TRACK_TYPES_RES_ID  (required)
 * 									  EXTRA_SAVE_AFTER_EXPANDING
 * 		ACTION_LOAD                   EXTRA_PLAYLIST_FILE_NAME  (required)
 * 		ACTION_SAVE					  (uses current playlist)
 */
public class Audio292460_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last status as an enum name under STATUS_PREF_KEY; both the
	 * service and the static readers use it.
	 */
	public static final String PREFS_FILE = "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager";
	public static final String STATUS_PREF_KEY = "STATUS";

	public static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_PLAYLIST_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_PLAYLIST_FILE_NAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";

	/**
	 * Shared between the worker thread, which replaces it after a load or expansion, and callers
	 * of the static getter and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander; 
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Set by onStartCommand on a cancel intent; the LOAD and EXPAND branches read it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcasts send its name, so it must be set before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	public Audio292460_PlaylistManager() {
		super("Audio292460_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only for a fresh, successful read; otherwise it returns null and the
	 * status says why. Example: with a max age of 86,400,000 ms and a file timestamp two days old,
	 * the age is 172,800,000, which is over the limit, so the result is STALE and null. A future
	 * timestamp gives a negative age and is also stale. A max age of zero or less skips the age
	 * check. If the loader is cancelled without failing, the status is left unchanged.
	 */
	private Playlist loadPlaylist(String pFileName, long pMaxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before load, so the age is measured from the start of the call.
				long now = System.currentTimeMillis();
				playlistLoader.load(this,pFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = now - playlistLoader.timestamp;
					if (pMaxAgeMillis > 0 && (playlistAge < 0 || playlistAge > pMaxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistLoader.read(this);
						setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so any component can see the worker's last setStatus. It gives
	 * UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored name
	 * that is not a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_FILE,MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING plus an error broadcast.
	 * Otherwise the status moves SAVING, then SAVED, then a SAVED broadcast carrying the file
	 * name, or to ERROR_SAVING if save throws.
	 */
	private void savePlaylist(Playlist pPlaylist, String pFileName) {
		if (pPlaylist == null || pFileName == null || "".equals(pFileName)) {
			// error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFileName,null);
		} else {
			setStatus(PlaylistStatus.SAVING);			
			playlistLoader = new Playlist.PlaylistLoader(pPlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, pFileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME,pFileName);
					sendBroadcast(broadcastIntent);				
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(pFileName,null);
				}
			}
		}
	}

	/**
	 * Uses commit, which writes synchronously, so the new status is stored before any broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			PREFS_FILE,MODE_PRIVATE);
		if (prefs != null) {
			Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREF_KEY,newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the error or cancel status first. Extras are
	 * attached only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME,fileName);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistID);
		sendBroadcast(broadcastIntent);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while the persisted status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  (status == PlaylistStatus.LOADING ||
				 status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  (status == PlaylistStatus.SAVING ||
				 status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so only loads in progress are cancelled here; a
		// pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel(); // cancel
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent pIntent) {
		if (pIntent != null) {
			final String action = pIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = pIntent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, the default max age when the intent has no
				// EXTRA_MAX_AGE_MILLISECS; the L suffixes keep the arithmetic in long.
				long oneDayInMillis = 24L * 60L * 60L * 1000L;
				long maxAgeMillis = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDayInMillis);
				if (fileName != null && !"".equals(fileName)) {
					Playlist resultPlaylist = loadPlaylist(fileName,maxAgeMillis);
					// Checked after loadPlaylist returns. If any cancel flag is set, the request
					// is reported as CANCELLED_LOADING rather than as loaded or not loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
									 (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);
					} else {
						// NOT_LOADED carries the status left by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
						if (resultPlaylist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,status.name());
							broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME,fileName);
							sendBroadcast(broadcastIntent);
						} else if (resultPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = resultPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME,fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or ERROR_SAVING itself.
				setStatus(PlaylistStatus.SAVING);
				String fileName = pIntent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
				savePlaylist(currentPlaylist,fileName);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist resultPlaylist = null;
					String playlistID = playlist.id;
					int filesID = pIntent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesID = pIntent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsID = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesID = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String fileName = pIntent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
					// Saving is chosen only for a non-empty name. A null name still passes this
					// test and takes the extra's value, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(fileName) ? 
									pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false) :
									false;
					if (cancelled) {
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistID);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id, name, description,
							// class and modes, so the built result keeps the same identity and
							// settings.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesID);
								String[] titles = resources.getStringArray(titlesID);
								String[] descriptions = resources.getStringArray(descriptionsID);
								String[] trackTypes = resources.getStringArray(trackTypesID);
								playlistExpander.description = playlist.description;
								playlistExpander.className = playlist.className;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.expandMode = playlist.expandMode;
								// The four arrays go in this order; build turns the expander's
								// output into the new playlist.
								resultPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is tested before success, so a cancelled expansion is never
					// reported as EXPANDED, even if a result was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistID);
					} else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (resultPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers read the expanded
							// playlist; the broadcast carries its id.
							currentPlaylist = resultPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,resultPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(resultPlaylist,fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistID);
					}
				} else {
					// error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
		if (pIntent != null) {
			final String action = pIntent.getAction();
			// Runs on the main thread as the intent arrives, not in the worker queue, so it can
			// flag work that is already running. The queued cancel intent then does nothing in
			// onHandleIntent.
			if (this.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
				if (playlistExpander != null)
					playlistExpander.cancel(); // cancel				
				stopSelf();
			}
		}
		// The superclass queues every intent, including cancels, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}

}
