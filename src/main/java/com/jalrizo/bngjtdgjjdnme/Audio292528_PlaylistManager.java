/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast intent. onHandleIntent dispatches on the action: LOAD
 * reads a file through PlaylistLoader and checks its age, EXPAND rebuilds the current playlist
 * from string-array resources through PlaylistExpander and can save it afterwards, and SAVE writes
 * the current playlist. A loaded or expanded playlist goes into a static field that other code
 * reads and replaces. Each step stores its status in shared preferences, so the static status
 * checks can read it through any context. CANCEL is acted on in onStartCommand on the main thread,
 * which flags the active loader and expander while the worker may still be busy.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist task
 * requests in a service on a separate handler thread.
 */
public class Audio292528_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared with callers in the same process; it is replaced only after a load
	 * or expansion that was not cancelled and gave a non-null playlist, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; the worker reads it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	public Audio292528_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio292528_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns what loader.read gave, or null when the open is cancelled, fails, throws or finds
	 * the file stale. With maxAge 86,400,000 and a loader timestamp 25 hours old, age is
	 * 90,000,000, which exceeds maxAge, so the status is STALE and null is returned. A timestamp
	 * in the future gives a negative age, which is also stale. A maxAge of 0 or less turns the age
	 * check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before the load, so age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null and leaves the status as it was, normally LOADING;
				// a failed one sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						updateStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				}
				else if(loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the name that updateStatus stored. It gives UNKNOWN when there are no preferences or
	 * no STATUS key.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager", MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		currentPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching the loader. A save that succeeds gives SAVED and a PLAYLIST_SAVED broadcast
	 * that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			updateStatus(PlaylistStatus.SAVED);

			// Notify receivers that the playlist has been saved.
			final Intent broadcast = new Intent();
			broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		}
		catch(IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the caller's next step and
	 * readStatus in another component sees it.
	 */
	private void updateStatus(PlaylistStatus s) {
		status = s; // For broadcasting messages.
		SharedPreferences sp =
			getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager", MODE_PRIVATE);
		if(sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString("STATUS", s.name());
				spe.commit();
			}
		}
	}

	/**
	 * The STATUS extra is whatever updateStatus last set, so each caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * These checks read the stored status, not the field, so they work from any component without
	 * a bound service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled. Otherwise a running or
		// pending loader is set to CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			// The status becomes LOADING before the filename is checked. The default max age is 24
			// × 3600 × 1000 = 86,400,000 ms, one day.
			if("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				if(filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// The request counts as cancelled if the CANCEL flag is set or the loader or
					// expander reports cancellation.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(loadedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
						else {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra tells receivers why nothing loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// Replaces whatever status loadPlaylist set.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist held in the static field. Without one, the request ends
				// with ERROR_EXPANDING.
				final Playlist oldPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if(oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the flag to be true and the filename to be
					// non-empty. A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					}
					else if(oldPlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// The expander starts from the old playlist's id and name. The
							// resource arrays give its file names, titles, descriptions and track
							// types.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if(expander != null) {
								final String[] filesRes = resources.getStringArray(filesResId);
								final String[] titleRes = resources.getStringArray(titlesResId);
								final String[] descriptionRes = resources.getStringArray(descsResId);
								final String[] trackTypesRes = resources.getStringArray(trackTypesResId);
								// Copy the old playlist's details (description, the screen's class
								// name and the modes), then expand.
								expander.name = oldPlaylist.name;
								expander.description = oldPlaylist.description;
								expander.className = oldPlaylist.className;
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.expandMode = oldPlaylist.expandMode;
								expandedPlaylist = expander.expand(filesRes, titleRes, descriptionRes, trackTypesRes)
									.build();
							}
						}
					}

					// Checked first, so a cancel during expansion reports CANCELLED_EXPANDING even
					// if a playlist was built.
					if(expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if(expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// Notify receivers that the playlist has been expanded.
						Intent broadcast = null;
						if(expandedPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the current playlist is replaced before the
							// broadcast.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}

						if(saveAfterExpanding) {
							// The status then goes from EXPANDED to SAVING, and ends as SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else { // expandedPlaylist == null
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else { // oldPlaylist == null
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.action.CANCEL".equals(action)) {
/* Currently handled by onStartCommand(). */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one by one, so CANCEL is caught here,
		// where it can reach a task already running on the worker.
		if(intent != null) {
			String action = intent.getAction();
			if("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

} // end class Audio292528_PlaylistManager
