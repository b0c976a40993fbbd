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
 * Loads, saves, or expands the currently loaded {@link Playlist}.
 * <p>You can query the status of the <code>PlaylistManager</code> either
 * by calling the static {@link #getStatus(ContextWrapper) getStatus(ContextWrapper)}
 * method or by implementing a <code>BroadcastReceiver</code> with intent-actions:
 * <ul>
 * <li><code>...PlaylistManager.broadcast.PLAYLIST_EXPANDED</code></li>
 * <li><code>...PlaylistManager.broadcast.PLAYLIST_SAVED</code></li>
 * <li><code>...PlaylistManager.broadcast.PLAYLIST_LOADED</code></li>
 * <li><code>...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code></li>
 * <li><code>...PlaylistManager.broadcast.ERROR</code></li>
 * </ul></p>
 * 
 * @see Playlist
 */
public class Audio292464_PlaylistManager extends IntentService {
	/**
	 * Object which loads a {@link Playlist} from, or saves one to,
	 * local storage.
	 * <p>Volatile because it is also accessed from
	 * {@link #onStartCommand} and {@link #onDestroy}.</p>
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Object which does expansion of a <code>Playlist</code>.
	 * <p>Volatile because it is also accessed from
	 * {@link #onStartCommand} and {@link #onDestroy}.</p>
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * <code>true</code> if this service has received an intent-action
	 * to cancel the current operation.
	 */
	private volatile boolean cancelled;

	/**
	 * Current status of this <code>PlaylistManager</code>.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Current-loaded {@link Playlist}.
	 * <p>Classes in this package access it through
	 * {@link #getCurrentPlaylist()} and {@link #setCurrentPlaylist(Playlist)}.</p>
	 * 
	 * @see #getCurrentPlaylist()
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an instance of the <code>PlaylistManager</code>.
	 */
	public Audio292464_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent, one queued intent at a
		// time.
		super("Audio292464_PlaylistManager");
	}

	/**
	 * Returns a reference to the currently-loaded {@link Playlist}.
	 * <p>Note that the return value will be null if no <code>Playlist</code>
	 * was loaded from local storage, expanded from a resource file, or set.</p>
	 * 
	 * @return	a reference to the currently-loaded <code>Playlist</code>
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance and outlives the service; it stays null until
		// a load or expansion succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	/**
	 * Returns the current status of the <code>PlaylistManager</code>.
	 * <p>Note that <code>getStatus(ContextWrapper)</code> is a convenience
	 * method. <code>PlaylistManager</code> actually stores this status value
	 * in <code>SharedPreferences</code>.</p>
	 * 
	 * @param context	a <code>ContextWrapper</code> reference
	 * 
	 * @return	current <code>PlaylistManager</code> status,
	 * 			or {@link PlaylistStatus#UNKNOWN UNKNOWN} if there
	 * 			is none
	 * 
	 * @see #getSharedPreferences
	 * @see #setStatus(PlaylistStatus)
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in setStatus, or this reads a different file and
		// always returns UNKNOWN.
		final SharedPreferences sp = context.getSharedPreferences(
									"com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager",
									Context.MODE_PRIVATE);
		// Without the key the result is UNKNOWN. The stored string must be a PlaylistStatus name,
		// or valueOf throws IllegalArgumentException. The stored value outlives the service, so it
		// may still say LOADING or EXPANDING after the service has gone.
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns <code>true</code> if the PlaylistManager
	 * is currently expanding a Playlist.
	 * <p>The PlaylistManager doesn't care which Playlist it's expanding, and in
	 * fact the Playlist it's expanding may not be the current Playlist.
	 * Therefore, the PlaylistManager may be expanding many Playlists
	 * over the course of its lifetime.</p>
	 * 
	 * @param context	<code>ContextWrapper</code> from which
	 * 			<code>isExpanding()</code> was called,
	 * 			typically an <code>Activity</code>
	 * 
	 * @return	<code>true</code> if this PlaylistManager is currently
	 * 			expanding a Playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads SharedPreferences, not the instance field, so it can be called without a running
		// service.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns <code>true</code> if the PlaylistManager
	 * is currently loading or expanding a {@link Playlist}.
	 * <p>Note that because the <code>PlaylistManager</code> doesn't care
	 * which <code>Playlist</code> it's loading or expanding, it may be
	 * asked to do many loads and expansions.</p>
	 * 
	 * @param context	<code>ContextWrapper</code> from which
	 * 			<code>isLoadingOrExpanding()</code> was called,
	 * 			typically an <code>Activity</code>
	 * 
	 * @return	<code>true</code> if this <code>PlaylistManager</code> is currently
	 * 			loading or expanding a <code>Playlist</code>
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return ( (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING) );
	}
	
	/**
	 * Returns <code>true</code> if the <code>PlaylistManager</code> is
	 * currently saving or expanding a {@link Playlist}.
	 * <p>Note that the <code>PlaylistManager</code> doesn't care which
	 * <code>Playlist</code> it's expanding or saving, so it may be asked
	 * to do many <code>Playlist</code> saves and expansions.</p>
	 * 
	 * @param context	<code>ContextWrapper</code> from which
	 * 			<code>isSavingOrExpanding</code> was called, typically
	 * 			an <code>Activity</code>
	 * 
	 * @return	<code>true</code> if this <code>PlaylistManager</code> is
	 * 			currently saving or expanding a <code>Playlist</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return ( (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING) );
	}
	
	/**
	 * Sets the currently-loaded {@link Playlist}.
	 * <p>This is package-private so that classes in this package may
	 * modify the currently-loaded <code>Playlist</code>.</p>
	 * 
	 * @param playlist	a <code>Playlist</code> reference
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Stores the reference as given; receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED hold
		// this same object.
		currentPlaylist = playlist;
		return;
	}
	

	/**
	 * Loads a {@link Playlist} of external audio items from
	 * the filename specified in <code>filename</code>.
	 * 
	 * @param filename		filename to load <code>Playlist</code> from
	 * @param maxAgeMillis	how old a <code>Playlist</code> is allowed to be
	 * 						before it's considered <i>stale</i> and needing to
	 * 						be refreshed; 0 or less means the <code>Playlist</code> is
	 * 						never <i>stale</i>
	 * 
	 * @return	the loaded <code>Playlist</code>, or null if one wasn't loaded
	 * 
	 * @see #loader
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// A new loader is stored on every load so onStartCommand and onDestroy abort the one
		// currently working.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On abort the status stays LOADING and null is returned; on failure without an
				// exception the status is ERROR_LOADING.
				if ( !(loader.isCancelled() || loader.hasFailed()) ) {
					long playlistAgeMillis = now - loader.timestamp;

					// A negative age, a timestamp later than now, counts as stale when
					// maxAgeMillis is positive. Example: with the default 86400000 ms (24 h), a
					// file written 25 h ago has age 90000000, so the status is STALE and null is
					// returned.
					if (maxAgeMillis <= 0 ||
						(playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis) ) {
						playlist = loader.read(this);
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
	 * Saves <code>playlist</code> to the file named <code>filename</code>
	 * and broadcasts a <code>PLAYLIST_SAVED</code> event, or an error
	 * if the <code>Playlist</code> couldn't be saved.
	 * 
	 * @param playlist	the <code>Playlist</code> to save
	 * @param filename	filename to save the <code>Playlist</code> to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename all fall through to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				// Return so the success path skips the error broadcast after the try.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The status must be set before broadcastError, which copies the status field into the
		// STATUS extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the current status of the <code>PlaylistManager</code> and
	 * stores it in <code>SharedPreferences</code> under the
	 * key <code>STATUS</code>.
	 * <p>See {@link #getStatus(ContextWrapper) getStatus(ContextWrapper)}
	 * for details on how the Status persists in
	 * <code>SharedPreferences</code>.</p>
	 * 
	 * @param newStatus	the Playlist's Status
	 * 
	 * @see #getStatus(ContextWrapper)
	 * @see #getSharedPreferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is volatile and commit() writes synchronously, so getStatus called from
		// another component sees the new value once this returns.
		status = newStatus;
		final SharedPreferences sp = getSharedPreferences(
									"com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager",
									Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error whose {@link Intent#getAction() action} is
	 * <code>...PlaylistManager.broadcast.ERROR</code>, with the current status
	 * and optional extras for the filename and the playlist id,
	 * either of which may be null.
	 * 
	 * @param filename		filename extra, or null
	 * @param playlistId	playlist id extra, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.ERROR");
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
	
	/**
	 * Called by the OS when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Called by the OS before the service or service process
	 * is going to be terminated.
	 * <p>We must first abort (in the loader) or
	 * cancel (in the expander) the operation if there is one, then proceed with
	 * destroying the service (super.onDestroy()).</p>
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads are aborted here.
		if ( (status != PlaylistStatus.SAVING) &&	// don't interrupt a Playlist being saved
				loader != null &&
				(loader.isRunning() || loader.isPending()) ) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// tells the loader to abort its operation
		}
		if (expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Performs whatever action was requested in <code>intent</code>.
	 * <p>The <code>intent</code> will be null if the
	 * <code>PlaylistManager</code> was restarted by the OS after
	 * it was terminated. In this case, the <code>PlaylistManager</code>
	 * does nothing.</p>
	 * 
	 * @see #loadPlaylist
	 * @see #savePlaylist
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, i.e. 24 hours.
				long maxAge = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
													86400000L);
				if (filename != null &&
					!"".equals(filename) ) {
					
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the success branch, so a cancelled load never replaces the
					// current playlist even if the loader returned one.
					if ( cancelled ||						// set true in onStartCommand when a cancel
									// intent is received
					     (loader != null &&	// not null while loader is working
					     loader.isCancelled()) ||		// set true if the loader was told to abort
					     (expander != null &&
					     expander.isCancelled()) ) {	// if an Expander's working (shouldn't happen)
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// On success loadPlaylist has already set the status to FRESH.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so receivers calling getCurrentPlaylist see
								// the new playlist.
								setCurrentPlaylist(playlist);
								broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {												// filename not specified or null
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// The static is read once so the whole expansion uses one playlist even if it is
				// replaced meanwhile.
				Playlist tempPlaylist = currentPlaylist;
				if (tempPlaylist != null) {
					playlistId = tempPlaylist.id;
					// Each resource id defaults to 0, which names no resource, so getStringArray
					// would throw; all four ids must be supplied.
					int filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					// A missing filename gives null, which still passes this check; savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = (
								(!"".equals(saveFilename) &&
								intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) );
					
					// This covers a cancel received before the expander exists; cancelling a
					// running expander is checked after expand.
					if (cancelled) {	// set true in onStartCommand when a cancel
						// intent is received before the expander was started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else if (tempPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
							if (expander != null) {
								String[] fileEntries = res.getStringArray(filesResId);
								String[] titleEntries = res.getStringArray(titlesResId);
								String[] descriptionEntries = res.getStringArray(descriptionsResId);
								String[] trackTypeEntries = res.getStringArray(trackTypesResId);
								// The description, the screen's class name, the modes and the id
								// carry over from the current playlist; only the tracks come from
								// the resource arrays.
								expander.description = tempPlaylist.description;
								expander.className = tempPlaylist.className;
								expander.shuffleMode = tempPlaylist.shuffleMode;
								expander.repeatMode = tempPlaylist.repeatMode;
								expander.expandMode = tempPlaylist.expandMode;
								playlist = expander.expand(fileEntries, titleEntries, descriptionEntries, trackTypeEntries)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) { // set true if the expander was
								// cancelled while it was working
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers calling getCurrentPlaylist see the
							// expanded playlist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving follows the PLAYLIST_EXPANDED broadcast, so receivers get that
						// first, then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so no filename or
					// playlist id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.action.SAVE".equals(action)) {
				// currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
							intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"));
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Handles a cancel intent-action immediately, by aborting the loader,
	 * cancelling the expander and stopping the service, then passes
	 * <code>intent</code> on to be queued for {@link #onHandleIntent}.
	 * 
	 * @see #onHandleIntent
	 * @see #loader
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
		// intent onHandleIntent is working on.
		if (intent != null &&
			"com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			// Nothing in this class resets this flag, so every later LOAD or EXPAND handled by
			// this instance reports cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service rather than waiting for the queue to drain.
			stopSelf();
		}

		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
