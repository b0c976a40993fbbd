/*
 * Runs playlist load, expand and save requests in the background and reports each outcome by
 * broadcast. Each step's status is kept in a field and also written to shared preferences, so the
 * static helpers can answer without a service instance. onHandleIntent handles one queued intent
 * at a time on a worker thread. A cancel request is also seen in onStartCommand on the main
 * thread, which flags the running loader or expander through volatile fields. The static
 * currentPlaylist is replaced after a successful load or expand, and it is the playlist that
 * expand and save start from.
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

public class Audio292461_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292461.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292461.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292461.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292461.PlaylistManager.action.SAVE";
	
	public static final String BC_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292461.PlaylistManager.broadcast.ERROR";
	public static final String BC_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BC_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292461.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BC_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BC_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292461.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String KEY_STATUS = "STATUS";
	public static final String MANAGER_SHARED_PREFERENCES = "com.jalrizo.bngjtdgjjdnme.Audio292461.PlaylistManager";
	
	/**
	 * Static, so it outlives any one service instance. Load and expand replace it on success, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	/**
	 * Set only by a cancel request in onStartCommand on the main thread and read on the worker
	 * thread, hence volatile. A new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the job in progress so onStartCommand and onDestroy can cancel it from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * In-memory copy of the persisted status. The error and not-loaded broadcasts send its name,
	 * so it must be set before they go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio292461_PlaylistManager() {
		super("Audio292461_PlaylistManager");
	}
	
	/**
	 * Reads the persisted value, not the instance field, so any component sees the latest step. It
	 * returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
	 * for a stored string that names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the stored timestamp first and the full playlist only when it is fresh enough. It
	 * returns null when the file is stale, missing or failed, leaving the reason in status.
	 * Example: maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000 > maxAge,
	 * so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			boolean reloadPlaylist = false;
			try {
				// Taken before load, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A stored playlist older than maxAge is not used
					if (maxAge > 0) {
						// A negative age (timestamp after now) also counts as stale. A maxAge of
						// zero or less skips the check.
						if (age < 0 || age > maxAge) {
							reloadPlaylist = true;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (!reloadPlaylist) {
						playlist = loader.read(this);
						// read can fail even after load succeeded, so hasFailed is checked again.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ignore) {
				// A missing file gets its own NOT_FOUND status rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left running so that a save underway is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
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
				// Defaults to 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				final Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns, so a playlist read
					// before the cancel is discarded rather than published.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction(BC_PLAYLIST_LOADED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								bcIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(bcIntent);
							}
						} else {
							final Intent bcIntent = new Intent();
							bcIntent.setAction(BC_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status names the reason, for example STALE or NOT_FOUND, so
							// receivers can tell a stale file from a missing one.
							bcIntent.putExtra(EXTRA_STATUS, status.name());
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist with the current playlist's id and name and its
				// description, class name and shuffle, repeat and expand modes. The tracks come
				// from four string arrays in resources.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// Each resource ID defaults to 0, so callers must supply all four.
					// getStringArray throws Resources.NotFoundException for an ID with no array.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist newPlaylist;
					if (cancelled) {
						newPlaylist = null;
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
								oldPlaylist.name);
							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// A local copy of the volatile field, so the settings and expand
								// all act on the same expander object.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = oldPlaylist.description;
								currentExpander.className = oldPlaylist.className;
								currentExpander.shuffleMode = oldPlaylist.shuffleMode;
								currentExpander.repeatMode = oldPlaylist.repeatMode;
								currentExpander.expandMode = oldPlaylist.expandMode;
								newPlaylist = currentExpander.expand(fileNames, titles,
									descriptions, trackTypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
					// Checked first, so an expansion cancelled midway is reported as
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BC_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(bcIntent);
						}
						// Runs after the expanded broadcast. The status then moves on to SAVED or
						// ERROR_SAVING, and a save failure is broadcast separately.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing needs to be done.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Runs on the main thread as each intent arrives, so a cancel reaches the job now running
		// instead of waiting behind it in the queue. stopSelf then leads to onDestroy, which also
		// cancels any pending loader or expander.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startID);
	}
	
	/**
	 * Wraps the playlist in a loader stored in the field, so onDestroy can see that a save is
	 * under way. saved becomes true only after save returns, so any IOException or bad argument
	 * ends with an ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent bcIntent = new Intent();
					bcIntent.setAction(BC_PLAYLIST_SAVED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bcIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * Sends the current status name, so callers set the failure status first. The filename and
	 * playlist id extras are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcIntent);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call made after this returns already
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}
}
