/*
 * Loads, expands and saves a playlist on a background worker thread, reports each outcome as a
 * broadcast, and stores the latest status in shared preferences so other components can poll it
 * through the static status helpers. onHandleIntent picks a path by intent action. LOAD goes
 * through loadPlaylist. EXPAND builds a new playlist from four string-array resources, using the
 * current playlist as the template. SAVE writes the current playlist out. A loaded or expanded
 * playlist is kept in a static field shared with the rest of the package. Cancellation arrives in
 * onStartCommand on the main thread, which sets a volatile flag and cancels whatever loader or
 * expander the worker thread may be using.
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
 * Requests run one at a time on the IntentService worker thread, except CANCEL, which
 * onStartCommand acts on at once on the main thread before the intent is queued.
 */
public class Audio292465_PlaylistManager extends IntentService {

	/**
	 * Request actions handled by onHandleIntent; CANCEL is also caught earlier in onStartCommand.
	 */
	private static final String ACTION_LOAD =
			"com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.action.CANCEL";

	/**
	 * Result actions, all sent with CATEGORY_DEFAULT; a load that fails without being cancelled
	 * gets PLAYLIST_NOT_LOADED, and the other failures go out as ERROR with the status name in
	 * EXTRA_STATUS.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			"com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_LOAD_FAILED =
			"com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			"com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			"com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR =
			"com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by requests and broadcasts; FILENAME names the file to load or save and is
	 * echoed back in the result.
	 */
	private static final String EXTRA_FILENAME =
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key where updateStatus stores the status enum name.
	 */
	private static final String PREFERENCES_NAME =
			"com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager";
	private static final String STATUS_PREFERENCES_KEY = "STATUS";

	/** One day. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives any one service instance; this class replaces it only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status set by updateStatus; broadcasts read it so they report the
	 * step that ended the request.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
	 * by onStartCommand and onDestroy to cancel it; volatile so both threads see the latest
	 * instance.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and never reset in this instance, so every later load or expand on
	 * it is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// A loader that is saving is left alone so a write in progress is not cut short; only a
		// load still running or pending is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio292465_PlaylistManager() {
		super("Audio292465_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN until updateStatus has stored a value; the stored string is the enum
		// name, turned back into the enum with valueOf.
		return prefs != null && prefs.contains(STATUS_PREFERENCES_KEY)
				? PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()))
				: result;
	}

	/**
	 * These helpers read the stored status, not the instance field, so any component holding a
	 * Context can call them.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while the worker may be busy with a request, so it sets the
			// shared flags directly; the intent still goes to super and later reaches
			// onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set before the filename is checked, so a null or empty name is
				// reported as ERROR_LOADING rather than as the previous status.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && filename.equals("") == false) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist came back.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						if (playlist != null) {
							publishLoadedPlaylist(playlist, filename);				
						}
					} else {
						// Reached when loadPlaylist returns null without being cancelled, for
						// example on NOT_FOUND or STALE; the status name in the broadcast tells
						// which.
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_ACTION_LOAD_FAILED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a current playlist from an earlier load or expand; without one
				// it ends in ERROR_EXPANDING with no playlist id.
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				String originPlaylistId = null;
				Playlist newPlaylist = null;
				if (playlist != null) {
					originPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the name is not the empty string; a null
					// name passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							("".equals(expandedFilename) == false) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originPlaylistId);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander is kept in the field so a CANCEL can reach it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the source playlist's description, class name and modes
								// so the expanded playlist keeps them.
								expander.description = playlist.description;
								expander.className = playlist.className;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.expandMode = playlist.expandMode;
								// The four arrays are passed in the order they were read, and
								// build returns the new playlist.
								newPlaylist =
										expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// rather than as expanded.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originPlaylistId);
					} else if (newPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							publishExpandedPlaylist(newPlaylist);
						}
						// Saving happens after the new playlist is current and broadcast, so
						// listeners get PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, expandedFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originPlaylistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if ((playlistFile.isCancelled() == false) && (playlistFile.hasFailed() == false)) {
					final long diff = now - playlistFile.timestamp;
					// With maxAge 86400000 and a timestamp 90000000 ms old, diff exceeds maxAge,
					// so the status is STALE, nothing is read and null is returned; a future
					// timestamp gives a negative diff and is stale too, and a maxAge of zero or
					// less turns the check off.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
						// read may itself fail, in which case the status becomes ERROR_LOADING and
						// the returned value comes from read.
						updateStatus(playlistFile.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && "".equals(filename) == false) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces any load loader in the field; because the status is SAVING, onDestroy will
			// not cancel it.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				// Success returns early, so every other path reaches the error report below.
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				publishSavedPlaylist(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void publishLoadedPlaylist(
			final Playlist playlist,
			final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is made current before the broadcast, so receivers calling
		// getCurrentPlaylist see it.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	private void publishExpandedPlaylist(
			final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		// Only the id is sent; receivers get the playlist itself through getCurrentPlaylist.
		intent.putExtra(Audio292465_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		sendBroadcast(intent);
	}

	private void publishSavedPlaylist(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/**
	 * The field is set first for broadcasts, then stored with commit, which writes synchronously
	 * so getStatus in another component sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs =
			this.getSharedPreferences(
					PREFERENCES_NAME,
					0);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_PREFERENCES_KEY, newStatus.name());
				edit.commit();
			}
		}
	}
	

}
