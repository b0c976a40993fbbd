/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the default category. The PlaylistStatus is kept
 * both in a volatile field and in shared preferences, so the static readStatus helpers can answer
 * from any ContextWrapper. A successful load or expansion replaces the static current playlist,
 * which EXPAND and SAVE take as input. CANCEL is acted on in onStartCommand on the main thread,
 * where it sets a flag and cancels the loader or expander in use.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292420_PlaylistManager extends IntentService {
	/**
	 * Created by the worker for each load or save and cancelled from onStartCommand or onDestroy
	 * on another thread; volatile lets both threads see the newest instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * setStatus keeps this in step with the stored copy; broadcastError reads this field, so
	 * callers set the status first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives one service instance; EXPAND and SAVE read it, and LOAD and EXPAND
	 * replace it.
	 */
	private static Playlist currentPlaylist;
	static final Playlist getCurrentPlaylist() { return currentPlaylist; }
	static final void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	public Audio292420_PlaylistManager() {
		super("Audio292420_PlaylistManager");
	}

	/**
	 * Falls back to UNKNOWN when no status was ever stored; a stored name is mapped back with
	 * valueOf.
	 */
	static final PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager", MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	static final boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static final boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static final boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();

			if("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day; zero or less turns off the age check in
				// loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result: even a fully loaded playlist is dropped
					// once cancelled is set.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							// Broadcast the event.
							Intent loaded = new Intent();
							loaded.setAction("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before sending, so a receiver calling
							// getCurrentPlaylist sees the new one.
							currentPlaylist = playlist;
							loaded.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loaded);
						}
					} else {
						// Broadcast not loaded.
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoaded.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the current playlist; with none, the request ends as
				// ERROR_EXPANDING with no filename or id.
				Playlist playlist = currentPlaylist;
				Playlist result = null;
				String playlistId = null, filename = null;
				int filesResId, titlesResId, descriptionsResId, typesResId;
				boolean saveAfterExpanding = false;

				if(playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since only the empty string is excluded;
					// savePlaylist then reports ERROR_SAVING.
					if(! "".equals(filename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						saveAfterExpanding = true;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else if(playlist != null) {
						Resources resources = getResources();

						if(resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(playlistExpander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String types[] = resources.getStringArray(typesResId);

								// Copy fields from the current playlist to the expander.
								playlistExpander.description = playlist.description;
								playlistExpander.className = playlist.className;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.expandMode = playlist.expandMode;

								// The four string arrays go to expand together and build yields
								// the expanded playlist; if resources were unavailable, result
								// stays null and the request ends as ERROR_EXPANDING.
								result = playlistExpander. expand(files, titles, descriptions, types). build();
							}
						}
					}
					// Checked after expanding, so a CANCEL arriving mid-expansion is reported as
					// CANCELLED_EXPANDING instead of success or error.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(result != null) {
							// Broadcast the event.
							Intent expanded = new Intent();
							expanded.setAction("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							expanded.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(expanded);
						}
						// Saving follows the EXPANDED broadcast, moving the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(result, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"));
			} else if("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Handled here because the worker is busy with the running request; this runs on the
			// main thread and reaches the loader or expander directly.
			if("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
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
		// A running or pending save is left to finish; a running or pending load is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus elsewhere sees the new value once this
		// returns.
		SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager", MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before loading, so the file age is measured from the request time, not the
				// end of the load.
				long millis = System.currentTimeMillis();

				playlistLoader.load(this, filename); // Can throw _FileNotFoundException_.
				// On cancel the result stays null and the status stays LOADING; a loader error gives
				// ERROR_LOADING.
				if(! playlistLoader.isCancelled()) {
					if(! playlistLoader.hasFailed()) {
						// For example, a timestamp two days old gives 172800000 ms, above the
						// one-day default, so the status is STALE and nothing is read; a future
						// timestamp gives a negative age and is also STALE.
						long fileAgeMillisecs = millis - playlistLoader.timestamp;
						if(maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 ||
								fileAgeMillisecs > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							// read can fail too, so hasFailed is checked again after it.
							result = playlistLoader.read(this);
							setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch(FileNotFoundException e) {
				// This catch must stay before the IOException one, whose subclass it is; a missing
				// file gives NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Every path that does not return after the SAVED broadcast, including a null playlist,
		// empty filename or IOException, ends at ERROR_SAVING below.
		if(playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a later CANCEL reaches this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.jalrizo.bngjtdgjjdnme.Audio292420.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS carries the status set just before the call, which is why each caller calls
		// setStatus first.
		error.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			error.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			error.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}
}
