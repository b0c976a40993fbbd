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
 * Background Service that loads, expands and saves playlists.
 * Results are reported through broadcasts, and the current state is kept
 * in shared preferences so that it can be read with
 * {@link #getStatus(ContextWrapper)}.
 * A cancel request is handled in {@link #onStartCommand} so that it is not
 * queued behind the operation that is currently running.
 */
public class Audio292489_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each instance of this Service while the process lives. Only a
	 * successful load or expand, or setPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Current status of this service.
	 * Changed with {@link #setStatus}, which also stores it in shared
	 * preferences.
	 */
	private volatile PlaylistStatus status =  PlaylistStatus.UNKNOWN;
	/**
	 * Reference to the most recently-created {@link Playlist.PlaylistLoader}.
	 * Volatile because it is also used by {@link #onStartCommand} and
	 * {@link #onDestroy}, outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader =  null;
	/**
	 * Reference to the most recently-created {@link Playlist.PlaylistExpander}.
	 * Volatile because it is also used by {@link #onStartCommand} and
	 * {@link #onDestroy}, outside the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Whether a cancel request has been received for the operation (load,
	 * expand, or save) currently running in the background.
	 */
	private volatile boolean cancelled = false;

	public Audio292489_PlaylistManager() {
        super("Audio292489_PlaylistManager");
    }

	/**
	 * Returns a reference to the {@link Playlist} currently loaded into this
	 * Service.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Called by {@link Audio292489_PlaylistManager#onHandleIntent} to load
	 * a {@link Playlist} from a file.  Returns null if the file is missing,
	 * older than maxAge_milliseconds (when that is positive), or could not
	 * be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge_milliseconds) {

		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the file's age is measured from the start
				// of the load.
				long timeNow_milliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge_milliseconds = timeNow_milliseconds - loader.timestamp;
					// A maxAge of zero or less turns the check off. A timestamp in the future also
					// counts as stale. For example, with maxAge 86400000 and a file written
					// 90000000 ms ago, the age exceeds maxAge, so the status becomes STALE and
					// null is returned.
					if (maxAge_milliseconds > 0 &&
					(fileAge_milliseconds < 0 || fileAge_milliseconds > maxAge_milliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = loader.read(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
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
		return p;
	}

	/**
	 * Returns the status last stored by this Service in shared preferences,
	 * or {@link PlaylistStatus#UNKNOWN} if none has been stored.
	 *	@see Audio292489_PlaylistManager#setStatus Audio292489_PlaylistManager.setStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// This preference file name and the "STATUS" key must match those used in setStatus.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager", Context.MODE_PRIVATE);
			if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// PlaylistStatus constant, for example after a constant is renamed.
				result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Sets the {@link Playlist} held by this Service.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Called by {@link Audio292489_PlaylistManager#onHandleIntent} to save a
	 * playlist to the specified file.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {

		boolean errorSaving = false;
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			errorSaving = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that a cancel request can reach the loader doing the save.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader == null) {
				return;
			}
			else {
				try {
					this.loader.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here, in which case the error broadcast carries no FILENAME
			// extra.
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVED);
			// Broadcast notification messages
			Intent i = new Intent();
			i.setAction("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		}
	}

	/**
	 * Sets the current status of this Service and stores it in shared
	 * preferences.
	 * @see Audio292489_PlaylistManager#getStatus Audio292489_PlaylistManager.getStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts a message that there was an error loading, expanding, or
	 * saving, or that the operation was cancelled.
	 *	@see Audio292489_PlaylistManager#getStatus Audio292489_PlaylistManager.getStatus
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers must call setStatus before
		// broadcastError.
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * Returns true if and only if the stored status says that a playlist
	 * is being expanded.
	 * 	@see Audio292489_PlaylistManager#getStatus Audio292489_PlaylistManager.getStatus
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		if (currentStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns true if and only if the stored status says that a playlist
	 * is being loaded or expanded.
	 * 	@see Audio292489_PlaylistManager#getStatus Audio292489_PlaylistManager.getStatus
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns true if and only if the stored status says that a playlist
	 * is being saved or expanded.
	 * 	@see Audio292489_PlaylistManager#getStatus Audio292489_PlaylistManager.getStatus
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to run. Only a pending or running load, or an expansion, is
		// cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMilliseconds = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
					// Any of the three cancel flags makes this report CANCELLED_LOADING, even if a
					// playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (p != null) {
							// Broadcast notification messages
							Intent i = new Intent();
							i.setAction("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sendBroadcast so that receivers calling getPlaylist
							// get the new playlist.
							currentPlaylist = p;
							i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
					  	}
					  	else {
							Intent i = new Intent();
							i.setAction("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
					  	}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if (p != null) {
					// Kept before expanding so that cancel and error broadcasts name the playlist
					// that was being expanded.
					String id = p.id;
					// A missing extra gives resource id 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					int filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Only an empty filename turns saving off. A null filename still allows the
					// save, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expanded = null;
					// Checked before the resources are read, so a cancel received earlier skips
					// the expansion.
					if (cancelled) {
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descrsArray = res.getStringArray(descrsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								expander.description = p.description;
								expander.className = p.className;
								expander.shuffleMode = p.shuffleMode;
								expander.repeatMode = p.repeatMode;
								expander.expandMode = p.expandMode;
								expanded = expander.expand(filesArray, titlesArray, descrsArray, trackTypesArray).build();
							}
						}
					}
					// Checked before expanded, so a cancelled expansion is reported as cancelled
					// even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast notification messages
						Intent i = new Intent();
						i.setAction("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(i);
						if (save) {
							// Runs after the EXPANDED broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.action.SAVE".equals(action)) {
				// Set before savePlaylist checks its arguments, so a missing playlist or filename
				// goes from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand() because it shouldn't be queued.
			}
		}// end if (intent ...)
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while onHandleIntent runs on the worker thread. The
				// volatile fields let the worker see the cancel.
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
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
