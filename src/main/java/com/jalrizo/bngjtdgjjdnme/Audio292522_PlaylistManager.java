package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading, expanding and saving playlists in the background,
 * so that these lengthy operations can be cancelled by the user.<p>
 * <ul>
 * <li> Send {@code ACTION_LOAD}, {@code ACTION_EXPAND} or
 * {@code ACTION_SAVE} to start an operation and {@code ACTION_CANCEL} to
 * cancel it.  The most recently loaded or expanded playlist is kept in memory
 * and can be retrieved with {@code getCurrentPlaylist()}.</li>
 * <li> A broadcast intent signals the completion of the operation
 * ({@code PLAYLIST_LOADED_ACTION}, {@code PLAYLIST_EXPANDED_ACTION} or
 * {@code PLAYLIST_SAVED_ACTION}).</li>
 * </ul>
 */
public class Audio292522_PlaylistManager extends IntentService {

	/**
	 * Broadcast action: the playlist load has finished.  The result intent
	 * contains the following extras:
	 * @see #EXTRA_FILENAME
	 */
	public static final String PLAYLIST_LOADED_ACTION = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "Audio292522" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action: the playlist expansion has finished.  The result
	 * intent contains the following extras:
	 * @see #EXTRA_PLAYLIST_ID
	 */
	public static final String PLAYLIST_EXPANDED_ACTION = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "Audio292522" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action: the playlist save has finished.  The result intent
	 * contains the following extras:
	 * @see #EXTRA_FILENAME
	 */
	public static final String PLAYLIST_SAVED_ACTION = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "Audio292522" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action: the playlist load has finished but the playlist was
	 * not loaded.  The result intent contains the following extras:
	 * @see #EXTRA_STATUS, #EXTRA_FILENAME
	 */
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "Audio292522" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action: an error has occurred running one of the asynchronous
	 * processes.  The result intent contains the following extras:
	 * @see #EXTRA_STATUS, #EXTRA_PLAYLIST_ID, #EXTRA_FILENAME
	 */
	public static final String ERROR_ACTION = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "Audio292522" + ".PlaylistManager.broadcast.ERROR";
	/**
	 * Extra field in {@code PLAYLIST_NOT_LOADED_ACTION} and {@code ERROR_ACTION}
	 * intents indicating the exact status code.
	 */
	public static final String EXTRA_STATUS = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "PlaylistManager" + ".extra.STATUS";
	/**
	 * Extra field in various intents whose value is the playlist filename.
	 */
	public static final String EXTRA_FILENAME = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "PlaylistManager" + ".extra.FILENAME";
	/**
	 * Extra field in various intents whose value is the playlist id.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "PlaylistManager" + ".extra.PLAYLIST_ID";
	/**
	 * Extra field in {@code ACTION_LOAD} intents.  The value is a
	 * long integer that indicates the maximum age of a saved playlist, in
	 * milliseconds.  Loaded playlists that exceed this age are rejected and
	 * {@code PLAYLIST_NOT_LOADED_ACTION} is broadcast.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Extra field in {@code ACTION_EXPAND} intents.  The value is a
	 * boolean that indicates whether to save a playlist to the storage device
	 * as soon as it is expanded.
	 * @see #ACTION_SAVE
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra field in {@code ACTION_EXPAND} intents.  The value is a int ID
	 * to a resource defining an array of strings, the elements of which in
	 * turn identify each individual track of the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "PlaylistManager" + ".extra.FILES_RES_ID";
	/**
	 * Extra field in {@code ACTION_EXPAND} intents.  The value is a int ID
	 * to a resource defining an array of strings, the titles of the tracks
	 * of the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "PlaylistManager" + ".extra.TITLES_RES_ID";
	/**
	 * Extra field in {@code ACTION_EXPAND} intents.  The value is a int ID
	 * to a resource defining an array of strings, the descriptions of the
	 * tracks of the playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra field in {@code ACTION_EXPAND} intents.  The value is a int ID
	 * to a resource defining an array of strings, the types of the tracks
	 * of the playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

	/**
	 * Last status is persisted here so the static queries below can read it from any component,
	 * even when no instance of the service is running.
	 */
	private static final String PREFERENCES_FILENAME = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "Audio292522" + ".PlaylistManager";
	static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static so it outlives the service instance. It is replaced only on a successful load or
	 * expand, never cleared on failure.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context
				.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(preferences
						.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because an expand may be followed by a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread and never cleared. Any intent still queued to this instance sees it
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel the running operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio292522_PlaylistManager() {
		super("Audio292522_PlaylistManager");
	}
	
	/**
	 * Cancel is handled here on the main thread. onHandleIntent processes intents one at a time,
	 * so a queued cancel would only run after the operation it is meant to stop. The intent still
	 * goes to super and reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted when the service is destroyed. Only a load is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// been cancelled?
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// A null result is not an error broadcast. The status left by loadPlaylist
						// (for example STALE or NOT_FOUND) travels in EXTRA_STATUS.
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(PLAYLIST_LOADED_ACTION);
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								playlistIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(playlistIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				// This local shadows the static field, so the write below has to qualify it with
				// the class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				String collectionId = null;
				if (currentPlaylist != null) {
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					collectionId = currentPlaylist.id;
					// All four ids must be supplied. 0 is never a valid resource id, and
					// getStringArray(0) throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the work starts so a cancel from
							// onStartCommand can reach it.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.className = currentPlaylist.className;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.expandMode = currentPlaylist.expandMode;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation takes precedence over a non-null result.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collectionId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio292522_PlaylistManager.currentPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(playlistIntent);
						}
						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collectionId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist ends as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Calls {@code PlaylistLoader.load(Context, String)} after
	 * first creating a new {@code PlaylistLoader} instance.
	 * @param filename The filename of the playlist descriptor file
	 * @param maxAgeMillisecs The maximum age of the saved playlist, or 0 or
	 * less for no limit
	 * @return The loaded {@code Playlist} object, or null if the load
	 * operation failed
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long lastModified;
				// Taken before loading so the time spent loading does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel this returns null without setting a status; on failure it sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					lastModified = loader.timestamp;
					long age = (now - lastModified);
					// A negative age, meaning a timestamp in the future, also counts as stale.
					// Example: limit 86400000 and file 25 h old gives age 90000000, so STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Calls {@code PlaylistLoader.save(Context, String)} after first
	 * creating a new {@code PlaylistLoader} instance.
	 * @param playlist The playlist instance to persist onto storage device
	 * @param filename The filename of the playlist descriptor file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(Audio292522_PlaylistManager.PLAYLIST_SAVED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio292522_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;	// OK
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// If we got here, an error occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first so broadcastError can read it. commit() writes synchronously, so
	 * getStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
    /**
     * EXTRA_STATUS comes from the current status, so callers set it first. Null filename or id
     * extras are omitted.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio292522_PlaylistManager.ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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
	 * Intent action: loads the playlist saved in the file named by
	 * {@code EXTRA_FILENAME}.
	 */
	public static final String ACTION_LOAD = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "Audio292522" + ".PlaylistManager.action.LOAD";
	/**
	 * Intent action: expands the current playlist with the tracks given by
	 * the resource arrays in the extras.
	 */
	public static final String ACTION_EXPAND = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "Audio292522" + ".PlaylistManager.action.EXPAND";
	/**
	 * Intent action: saves the current playlist to the file named by
	 * {@code EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "Audio292522" + ".PlaylistManager.action.SAVE";
	/**
	 * Cancels the running operation and stops the service.
	 */
	public static final String ACTION_CANCEL = "com" + ".jalrizo.bngjtdgjjdnme."
			+ "Audio292522" + ".PlaylistManager.action.CANCEL";
	
}
