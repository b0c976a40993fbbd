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
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step's status is written to shared preferences so other components can read it through
 * readStatus, and each outcome is sent as a broadcast.
 */
public class Audio292468_PlaylistManager extends IntentService {
	// This field is managed so that other objects in the same process can query the current playlist
	private static Playlist	currentPlaylist											= null;
	// PlaylistLoader object that can load or save a playlist
	private volatile Playlist.PlaylistLoader	loader							= null;
	// PlaylistExpander object that can expand a playlist
	private volatile Playlist.PlaylistExpander	expander					= null;
	// Flag indicating task has been cancelled
	private volatile boolean	cancelled									= false;
	// Status of the playlist manager
	private volatile PlaylistStatus		status									= PlaylistStatus.UNKNOWN;
	/**
	 * Attempt to load a playlist file.
	 * 
	 * @param filename
	 *            Full path of playlist file (should not be null)
	 * @param requiredToBeNewerThanMillisecs
	 *            If the playlist file is older than this amount (in milliseconds), function will not attempt to load it (set to zero to disable)
	 * @return Object representing the playlist if it was able to be loaded
	 */
	@SuppressWarnings("resource")
	private Playlist loadPlaylist(String filename, long requiredToBeNewerThanMillisecs) {
		Playlist retVal = null;

		// Kept in a field so that onStartCommand and onDestroy, on the main thread, can mark the
		// load cancelled while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from just before the file is opened. With the default limit of
				// 86400000 ms (24 h), a file stamped 25 h earlier gives fileAge 90000000, which is
				// too old, so the file is reported STALE and not read. A timestamp in the future
				// gives a negative age and is also STALE. A limit of 0 or less skips the check.
				long now = System.currentTimeMillis();
				loader.load(Audio292468_PlaylistManager.this, filename);
				// If the loader was cancelled, null is returned without a new status, so the
				// caller's LOADING status remains; if it failed, the status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					if (requiredToBeNewerThanMillisecs > 0 && (fileAge < 0 || fileAge > requiredToBeNewerThanMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						retVal = loader.read(Audio292468_PlaylistManager.this);
						updateStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of IOException.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retVal;
	}
	/**
	 * Reads and returns current status state as a PlaylistStatus value
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match updateStatus. The stored string
		// must be a PlaylistStatus name for valueOf to accept it.
		SharedPreferences prefs = ctx.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	/**
	 * Sets the current playlist to the supplied Playlist object
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * For retrieving the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Attempts to save a playlist to disk
	 */
	@SuppressWarnings("resource")
	private void savePlaylist(Playlist playlist, String fullFilePath) {
		boolean isSuccess = false;
		// A null playlist or a null or empty path falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fullFilePath != null && !"".equals(fullFilePath)) {
			this.updateStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fullFilePath);
				this.updateStatus(PlaylistStatus.SAVED);
				isSuccess = true;
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", fullFilePath);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!isSuccess) {
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fullFilePath, null);
		}
	}
	/**
	 * Updates shared preferences to reflect the supplied status
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes before returning, so a readStatus call made afterwards sees the
				// new value.
				edit.commit();
			}
		}
	}
	/**
	 * Broadcast that an error occurred during save/load/expand
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last value passed to updateStatus, so callers set the status before calling
		// this.
		broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	/**
	 * Called to read current status to
	 * determine whether a playlist is currently being expanded.
	 * @return true if status state indicates playlist parsing is in progress, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio292468_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Called to read current status to
	 * determine whether a playlist is currently being loaded or expanded.
	 * @return true if status state indicates playlist loading or parsing is in progress, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio292468_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Called to read current status to
	 * determine whether an operation is in progress that should not be restarted.
	 * @return true if status state indicates playlist saving or parsing is in progress, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio292468_PlaylistManager.readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Constructor so superclass can set name of thread started by this service
	 */
	public Audio292468_PlaylistManager() {
		super("Audio292468_PlaylistManager");
	}
	/**
	 * Perform common startup tasks
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	/**
	 * Perform common cleanup tasks
	 */
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled on shutdown.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Controls behavior of service based on Intent
	 * action, fails silently if it is not recognized
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// Load a playlist
		if ("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.action.LOAD".equals(action)) {
			this.updateStatus(PlaylistStatus.LOADING);
			String playlistPath = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
			// If the caller gives no age limit, the default is 24 hours.
			long maxAge = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (playlistPath != null && !"".equals(playlistPath)) {
				Playlist parsedPlaylist = this.loadPlaylist(playlistPath, maxAge);
				// Any cancel from onStartCommand counts. The cancelled flag is never cleared, so
				// it stays true for the rest of this service instance.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (parsedPlaylist != null) {
						if (parsedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//Assign it to the master playlist
							Audio292468_PlaylistManager.setCurrentPlaylist(parsedPlaylist);
							broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", playlistPath);
							// Sent after setCurrentPlaylist, so receivers that call
							// getCurrentPlaylist get the loaded playlist.
							this.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", playlistPath);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistPath, null);
				}
			} else {
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(playlistPath, null);
			}
		} else if ("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.action.EXPAND".equals(action)) {
			this.updateStatus(PlaylistStatus.EXPANDING);
			//Expand the current playlist, then set currentPlaylist to the expanded playlist if
			//it succeeded or call broadcastError if it did not
			Playlist oldPlaylist = Audio292468_PlaylistManager.getCurrentPlaylist();
			if (oldPlaylist != null) {
				final String oldPlaylistId = oldPlaylist.id;
				// STATIONS PLAYLIST DETAILS
				final int stationFilenameResID = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
				final int stationTitleResID = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int stationDescriptionResID = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int stationTypeResID = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String intentExtrasFilename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// A missing filename passes this test; savePlaylist then rejects the null path
				// with ERROR_SAVING.
				final boolean isSavePlaylist = (!"".equals(intentExtrasFilename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					//Expanding was cancelled
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, oldPlaylist.id);
					// Ends here, so the cancelled request is not reported a second time as
					// ERROR_EXPANDING below.
					return;
				} else if (oldPlaylist != null) {
					Resources r = this.getResources();
					if (r != null) {
						// Kept in a field so a CANCEL intent can stop the expansion.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							// All four array ids are required. A missing extra defaults to 0, and
							// getStringArray throws Resources.NotFoundException for it.
							String[] files = r.getStringArray(stationFilenameResID);
							String[] titles = r.getStringArray(stationTitleResID);
							String[] descriptions = r.getStringArray(stationDescriptionResID);
							String[] trackTypes = r.getStringArray(stationTypeResID);
							expander.description = oldPlaylist.description;
							expander.className = oldPlaylist.className;
							expander.shuffleMode = oldPlaylist.shuffleMode;
							expander.repeatMode = oldPlaylist.repeatMode;
							expander.expandMode = oldPlaylist.expandMode;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before success so a cancelled expansion is never
				// published, even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, oldPlaylistId);
				} else if (expandedPlaylist != null) {
					this.updateStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						//Assign it to the master playlist
						Audio292468_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
						this.sendBroadcast(broadcastIntent);
					}
					// Saving runs only after a successful expansion. savePlaylist replaces
					// EXPANDED with SAVING and then SAVED or ERROR_SAVING.
					if (isSavePlaylist) {
						this.savePlaylist(expandedPlaylist, intentExtrasFilename);
					}
				} else {
					//parsing failed
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, oldPlaylistId);
				}
			} else {
				this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		} else if ("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.action.SAVE".equals(action)) {
			this.updateStatus(PlaylistStatus.SAVING);
			String fullFilePath = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
			// With no current playlist, this ends in ERROR_SAVING.
			this.savePlaylist(Audio292468_PlaylistManager.getCurrentPlaylist(), fullFilePath);
		} else if ("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.action.CANCEL".equals(action)) {
			//cancel is handled by onStartCommand()
		}
	}
	/**
	 * Handle an intent before its corresponding async task begins
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL takes
		// effect at once instead of waiting in the queue. The CANCEL intent is still queued by
		// super and ignored there.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) { this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (this.expander != null) {this.expander.cancel(); }
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
