/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through broadcasts carrying the filename, the playlist id or the
 * status. Expand and save work on the playlist held in a static field, and a successful load or
 * expand replaces it. Every step writes its status both to a volatile field and to private shared
 * preferences, so other components can read it through the static queries. A cancel request is
 * acted on in onStartCommand on the main thread, which flags the service and any loader or
 * expander; onHandleIntent checks those flags after the work returns.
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
 * A background worker that loads, expands and saves the playlist.
 * 
 */
public class Audio292530_PlaylistManager extends IntentService 
{
	/**
	 * Actions matched against each incoming intent; cancel takes effect in onStartCommand before
	 * the intent is queued.
	 */
	private static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.action.SAVE";
	
	/**
	 * Outcome broadcasts, each sent with CATEGORY_DEFAULT, so receivers must match both the action
	 * and that category.
	 */
	private static final String BROADCAST_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Keys used both in request intents and in outgoing broadcasts; the status extra holds a
	 * PlaylistStatus constant name.
	 */
	private static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"; 
	private static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The status is stored under STATUS_ID in this preferences file, and getStatus reads it back
	 * with valueOf, so only constant names may be written there.
	 */
	private static final String PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager";
	private static final String STATUS_ID = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; setCurrentPlaylist, a successful load and a
	 * successful expand all replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and not reset anywhere in this class, so later load and expand
	 * requests handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, read by broadcastError and the not-loaded broadcast; it
	 * stays UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio292530_PlaylistManager() {
		super("Audio292530_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get the current status of the playlist manager
	 * @param context
	 * @return current status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// With nothing stored yet, the result is UNKNOWN; a stored string that is not a constant
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_ID)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(STATUS_ID, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Is the playlist currently expanding?
	 * @param context
	 * @return expanding?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context)==PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist currently loading or expanding?
	 * @param context
	 * @return loading or expanding?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus==PlaylistStatus.LOADING ||
				currentStatus==PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist currently saving or expanding?
	 * @param context
	 * @return saving or expanding?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus==PlaylistStatus.SAVING ||
				currentStatus==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param playlist new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Load a playlist synchronously
	 * @param filename
	 * @param maxAgeMillisecs 
	 * @return the loaded playlist, or null if not successful
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// Taken before the load starts, so the age compares the stored timestamp with the
				// moment the request began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancellation the status is left unchanged and null is returned; a loader
				// error sets ERROR_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// With the default maxAge of 86,400,000 ms, a timestamp 2 hours old gives
						// 7,200,000 and is read, while one 25 hours old gives 90,000,000 and
						// becomes STALE with null returned; a future timestamp gives a negative
						// age and is also STALE.
						final long ageMillisecs = now - loader.timestamp;
						if (maxAgeMillisecs <= 0 // not checking for age
								|| (ageMillisecs >= 0 
										&& ageMillisecs <= maxAgeMillisecs)) // should not be in the future! 
						{
							// The read happens only after the age check, and hasFailed is tested
							// again because reading can fail on its own.
							playlist = loader.read(this);
							setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or this
				// clause could not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}				
		}
		
		return playlist;
	}

	/**
	 * Save a playlist
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		
		// A null playlist or a null or empty filename reaches ERROR_SAVING without creating a
		// loader.
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader means a cancel or onDestroy now targets this saving loader;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that call getStatus on
					// receipt already see it.
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);						
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}				
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * broadcast the specified error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the field, so every caller sets the error status first and only then broadcasts.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * Save the new status
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {		
		// The field is updated before preferences are touched; commit writes synchronously, which
		// keeps the stored status in step with the broadcast that follows.
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_ID, status.name());
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// stop any unfinished loader work unless the playlist is being saved
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning()
						|| loader.isPending())) {
			// Cancelling the loader means setting its state directly; the worker sees it through
			// isCancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null
				&& (expander.isRunning()
						|| expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so even a rejected request
				// passes through it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, which still fits in int arithmetic before widening
				// to long.
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								1000*60*60*24); // 1 day by default
				if (filename == null 
						|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of three signals counts as cancellation: the service flag, the loader
					// state or the expander state; it overwrites whatever status loadPlaylist
					// stored.
					if (!cancelled
							&& (loader == null 
									|| !loader.isCancelled())
							&& (expander == null 
									|| !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before broadcasting, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else { // no playlist loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else { // loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist current;
				Playlist playlist;
				String playlistId;
				String filename;
				boolean saveAfterExpanding;
				int filesResId;
				int titlesResId; 
				int descriptionsResId;
				int trackTypesResId;

				setStatus(PlaylistStatus.EXPANDING);
				current = currentPlaylist;
				playlist = null;
				saveAfterExpanding = false;
				if (current != null) {
					playlistId = current.id;
					// Each id defaults to 0, so callers must supply all four array resources;
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test, so only the
					// flag decides; savePlaylist then rejects the null with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the id and name of the current playlist, and the
							// copied fields below carry its other settings into the result.
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								final Playlist.PlaylistExpander exp = expander;
								exp.description = current.description;
								exp.className = current.className;
								exp.shuffleMode = current.shuffleMode;
								exp.repeatMode = current.repeatMode;
								exp.expandMode = current.expandMode;
								// The four arrays are passed in this fixed order.
								playlist = exp.expand(files, titles, descriptions, trackTypes).build();
							}
						}
						
					} // end branching on availability of existing playlist
					
					// A cancelled expander wins over success, even if expand produced a playlist.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding) {
							// When saving follows, the status moves from EXPANDED through SAVING
							// to SAVED or ERROR_SAVING, and receivers get the expanded broadcast
							// first.
							savePlaylist(playlist, filename);
						}
					} else { // expander did not produce new playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // no currentPlaylist loaded in manager
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist stores ERROR_SAVING
				// and broadcasts the error.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
				
			}
		}		
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread so it takes effect at once, rather than waiting in
			// the queue behind the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf the service is torn down, and onDestroy again stops any loader or
				// expander work still running or pending.
				stopSelf();
			}
		}
		// The superclass still queues every intent, cancel included, for onHandleIntent, which
		// does nothing for cancel.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
