package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistExpander;
import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread; CANCEL is
 * acted on in onStartCommand instead. Each status change is also written to shared preferences so
 * other components can poll it through getStatus.
 */
public class Audio292426_PlaylistManager extends IntentService {
	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which stops once
	 * its queued intents are handled.
	 */
	private static Playlist playlist = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * It is never reset, so every later LOAD or EXPAND handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Loader and expander objects, in case they need to be cancelled.
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	
	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the status field, so callers need no reference to a
	 * running instance. Returns UNKNOWN when nothing was stored; a stored name matching no
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		// Check shared preferences for current value. This is
		// Audio292426_PlaylistManager's way to communicate with the current
		// instances of its service.
		SharedPreferences sp = context.getSharedPreferences(
				"com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager", 0);
		if ((sp != null) && sp.contains("STATUS"))
			currentStatus = Enum.valueOf(PlaylistStatus.class,
					sp.getString("STATUS",
							currentStatus.name()));
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setPlaylist(Playlist playlist) {
		Audio292426_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Audio292426_PlaylistManager() {
		super("Audio292426_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Stops work that may still be running on the worker thread; cancellation goes through the
	 * loader state and the expander, not by interrupting the thread.
	 */
	@Override
	public void onDestroy() {
		// Don't touch the loader if it's saving.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel expanding too.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, i.e. 24 hours; zero or less turns off the age check in
				// loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(
						"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename ends in ERROR_LOADING without any load attempt.
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Checked even when a result came back, so a cancelled load never replaces the
					// static playlist.
					if (cancelled ||
							((loader != null && loader.isCancelled()) ||
									(expander != null && expander.isCancelled()))) {
						// Play it safe. Err on the side of not trying to
						// display a result.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						// Broadcast success.
						if (result != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(
									"com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast so receivers
							// calling getPlaylist see the new one. Status stays FRESH as set by
							// loadPlaylist.
							playlist = result;
							loadedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						} // End if (result != null)
					} else {
						// Broadcast the error.
						Intent loadedIntent = new Intent();
						// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						loadedIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS",
								status.name());
						loadedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(loadedIntent);
					} // End if (result != null)
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} // End if (filename != null)
			} // End if LOAD action
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				Resources res = null;
				// Snapshot of the static playlist, so a setPlaylist call during expansion cannot
				// change the source midway.
				final Playlist originalPlaylist = playlist;
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					// Collect the resource IDs.
					final int resIdFiles = intent.getIntExtra(
							"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdTitles = intent.getIntExtra(
							"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdDescs = intent.getIntExtra(
							"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resIdTrackTypes = intent.getIntExtra(
							"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String extraFilename = intent.getStringExtra(
							"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing filename still enables saving;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(extraFilename) &&
							intent.getBooleanExtra(
							"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Catches a CANCEL that arrived before this intent was dequeued.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else if (originalPlaylist != null &&
							(res = getResources()) != null &&
							(expander = new PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.name)) != null) {
						// Fetch the resources and expand the playlist.
						final String[] resourceFiles = res.getStringArray(resIdFiles);
						final String[] resourceTitles = res.getStringArray(resIdTitles);
						final String[] resourceDescs = res.getStringArray(resIdDescs);
						final String[] resourceTypes = res.getStringArray(resIdTrackTypes);
						expander.description = originalPlaylist.description;
						expander.className = originalPlaylist.className;
						expander.shuffleMode = originalPlaylist.shuffleMode;
						expander.repeatMode = originalPlaylist.repeatMode;
						expander.expandMode = originalPlaylist.expandMode;
						// Perform the expansion.
						expanded = expander.expand(resourceFiles, resourceTitles,
								resourceDescs, resourceTypes).build();
					} // End if (res != null && expander != null)
					// Takes precedence over a built result: if the expander reports cancellation,
					// any expanded playlist is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast the outcome.
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
									"com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Same order as LOAD: replace the static playlist, then broadcast.
							playlist = expanded;
							expandedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							sendBroadcast(expandedIntent);
						} // End if (expanded != null)
						// Save the expanded playlist, if the user
						// asked for it.
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, extraFilename);
						}
					} // End if (expanded != null)
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} // End if (expanded != null)
				} // End if (originalPlaylist != null)
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // End if (originalPlaylist != null)
			} // End if EXPAND action
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String extraFilename = intent.getStringExtra(
						"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none loaded this ends in ERROR_SAVING.
				savePlaylist(playlist, extraFilename);
			} // End if SAVE action
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing. This is handled in onStartCommand().
			} // End if CANCEL action
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a LOAD or EXPAND that
	 * is still running. The CANCEL intent still goes to super and is later dequeued as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				"com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Cancel the PlaylistLoader and PlaylistExpander objects, if they exist.
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. Sets FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING; after a cancel the loader reports itself, status is left
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open so the time spent opening is not counted toward the file's
				// age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// User might have cancelled the loading.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				else {
					long fileAgeMillis = nowMillis - loader.timestamp;
					// Example: with the 86400000 ms default, a file saved 90000000 ms ago (25
					// hours) is STALE. A timestamp in the future gives a negative age and is also
					// STALE.
					if ((maxAgeMillis <= 0) ||
							(fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						result = loader.read(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Signal an error.
				setStatus(PlaylistStatus.NOT_FOUND);
				// No file. Go on.
			} catch (IOException e) {
				// Handle the error.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null &&
					filename != null && !"".equals(filename) &&
					(loader = new PlaylistLoader(playlistToSave)) != null) {
			try {
				setStatus(PlaylistStatus.SAVING);
				// Perform the save.
				loader.save(this, filename);
				// Save the status.
				setStatus(PlaylistStatus.SAVED);
				// Broadcast confirmation.
				Intent savedIntent = new Intent();
				savedIntent.setAction(
						"com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(
						"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(savedIntent);
				// Skips the error path below, which only a rejected argument or an IOException
				// reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If we made it here, signal an error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The STATUS extra carries whatever setStatus stored last.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}

	/**
	 * commit() writes synchronously, so getStatus elsewhere sees the new value as soon as this
	 * returns. Callers here run on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Store the current value in shared preferences. This is how
		// Audio292426_PlaylistManager and other Activities and Services
		// communicate.
		SharedPreferences sp = getSharedPreferences(
				"com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager", 0);
		if (sp != null) {
			Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
}
