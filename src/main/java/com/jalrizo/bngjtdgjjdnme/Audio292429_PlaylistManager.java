/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. onHandleIntent branches on the intent action. Loading
 * reads a stored playlist through a PlaylistLoader and checks its age. Expanding builds a new
 * playlist from string-array resources with a PlaylistExpander seeded from the current playlist,
 * and saving writes the current playlist through a PlaylistLoader. Status is kept in a field and
 * also in private shared preferences, so the static helpers can query it from any ContextWrapper,
 * and the static currentPlaylist carries results from one request to the next.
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

public class Audio292429_PlaylistManager extends IntentService {
	
	// Intent actions
	private static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.ERROR";
	
	// Params
	private static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PLAYLIST_MANAGER_PREFS = "com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * Mirrors the persisted status for this instance; broadcastError and onDestroy read this
	 * field, so setStatus must run before any broadcast that reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save so the main thread (onStartCommand, onDestroy)
	 * can mark it cancelled while the worker thread is using it; volatile makes that write visible
	 * across threads.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays set for this service instance, so load and expand requests handled
	 * afterwards by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance; ACTION_EXPAND reads it as the source playlist
	 * and ACTION_SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise the stored name is mapped
	 * back to its enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
	public Audio292429_PlaylistManager() {
		super("Audio292429_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still running
				// or pending.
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
		// A save in progress is left alone so the file write is not cut short by cancelling its
		// loader.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading unless we're saving.
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms is 24 hours; see loadPlaylist for how a value of zero or
			// less is treated.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked before the result, so a playlist that was read before the
			// cancel arrived is dropped rather than broadcast.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
			}
			else {
				// The status left by loadPlaylist (for example NOT_FOUND, STALE or ERROR_LOADING)
				// goes into the broadcast so receivers can tell why nothing was loaded.
				broadcastPlaylistNotLoaded(status, filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Copied to a local so the whole expansion works on one playlist even if
			// setCurrentPlaylist is called meanwhile.
			final Playlist artistsPlaylist = currentPlaylist;
			if (artistsPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String artistsPlaylistId = artistsPlaylist.id;
			// Each extra names a string-array resource; the four arrays go to expand in the order
			// files, titles, descriptions, track types.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// Saving is only requested with a non-empty filename; a missing filename still passes
			// this check, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, artistsPlaylist.id);
				// Ends here, so the cancelled request is not reported a second time as
				// ERROR_EXPANDING below.
				return;
			}
			else if (artistsPlaylist != null) {
				final Resources r = getResources();
				if (r != null) {
					expander = new Playlist.PlaylistExpander(artistsPlaylist.id, artistsPlaylist.name);
					if (expander != null) {
						final String[] files = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] trackTypes = r.getStringArray(trackTypesResId);
						// Playback settings are copied from the source playlist so the expanded
						// playlist keeps them.
						expander.description = artistsPlaylist.description;
						expander.className = artistsPlaylist.className;
						expander.shuffleMode = artistsPlaylist.shuffleMode;
						expander.repeatMode = artistsPlaylist.repeatMode;
						expander.expandMode = artistsPlaylist.expandMode;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancelled expander wins over any playlist it produced, matching the order used for
			// loading.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, artistsPlaylistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				broadcastPlaylistExpanded(playlist);
				// Saving runs after the expanded broadcast, and savePlaylist then overwrites
				// EXPANDED with SAVING and then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, artistsPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so time spent inside load does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// Check that the load wasn't cancelled and that it succeeded
				if (!store.isCancelled() && !store.hasFailed()) {
					final long age = now - store.timestamp;
					// A maxAge of zero or less disables the age check, and a negative age
					// (timestamp after now) counts as stale. Example: maxAge 86400000 and a
					// timestamp 90000000 ms before now give age 90000000, which is above the
					// limit, so the status is STALE and nothing is read.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = store.read(this);
						// read can fail on its own, which is recorded as ERROR_LOADING.
						setStatus(store.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early; a null playlist, an empty or null filename, or an IOException falls
	 * through to ERROR_SAVING plus an error broadcast. Replacing store with a loader for this
	 * playlist, with status SAVING, lets onDestroy leave the write running.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The broadcast carries only the filename, so receivers fetch the playlist through
			// getCurrentPlaylist, which is set before sending.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, only the id travels in the intent and the playlist itself is
			// published through currentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final PlaylistStatus status, final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is the field value passed in by onHandleIntent, as last set by loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reported status comes from the field, so callers set the error status first;
		// filename and playlist id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
}
