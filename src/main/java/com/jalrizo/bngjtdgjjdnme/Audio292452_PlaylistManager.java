/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome by broadcast. Each phase is recorded both in the status field and in a private
 * preferences file, so other components can query it through the static readers. The static
 * currentPlaylist is shared state: a successful LOAD or EXPAND replaces it, EXPAND builds from it,
 * and SAVE writes it out. A CANCEL intent is caught in onStartCommand on the main thread, where it
 * flags the running loader or expander while the worker thread may still be busy.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292452_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save so that onStartCommand and onDestroy can mark
	 * it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * building anything.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared across service instances and with other classes through the getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, and yields UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.
				getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager", 
						MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a load or an expansion is recorded as in progress; the status is read fresh from
	 * preferences on each call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	public Audio292452_PlaylistManager() {
		super("Audio292452_PlaylistManager");
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.action.CANCEL".
					equals(action)) {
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
		return super.onStartCommand(intent, startFlags, startId);
	}
	
	@Override
	public void onDestroy() {
		// try to cancel in-progress playlist loading or expanding
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to 86400000 ms, one day, when the caller supplies none.
				long maxAgeMillisecs = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// The broadcast carries no filename extra when the filename is null, because
				// broadcastError skips null values.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist PL = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and currentPlaylist keeps its old value.
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (PL != null) {
						if (PL != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.
								setAction("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = PL;
							broadcastIntent.
								putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// loadPlaylist has already set the reason, STALE, NOT_FOUND or
						// ERROR_LOADING, and that status goes out as an extra so receivers can
						// tell the cases apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.
							putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS",
									status.name());
						broadcastIntent.
							putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", 
									filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.action.EXPAND".
					equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a snapshot of the static playlist, so a change to currentPlaylist
				// during expansion does not affect this build.
				Playlist basePlaylist = currentPlaylist;
				Playlist PL = null;
				String basePlaylistId;
				if (basePlaylist == null) {
					// we don't have a current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					basePlaylistId = basePlaylist.id;
					// All four resource ids default to 0, which is never a valid resource id, so
					// callers must supply each of them for getStringArray to succeed.
					int filesResId = intent.
							getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.
							getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.
							getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.
							getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.
							getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					
					// An empty filename disables saving, but a null filename passes this test and
					// then makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && 
							intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					
					if (cancelled) {
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so a CANCEL arriving during
							// expansion can reach it.
							expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.name);
							if (expander != null) {
								String[] fileUrls = 
									res.getStringArray(filesResId);
								String[] titles = 
									res.getStringArray(titlesResId);
								String[] descriptions = 
									res.getStringArray(descriptionsResId);
								String[] trackTypes = 
										res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the base playlist's description,
								// class name and modes.
								expander.description = basePlaylist.description;
								expander.className = basePlaylist.className;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.expandMode = basePlaylist.expandMode;
								// expand the track resources, then build the expanded playlist
								PL = expander.expand(fileUrls,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}

					// A cancelled expander takes priority over any playlist it returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (PL != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (PL != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.
								setAction("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = PL;
							broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID",
									PL.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and overwrites the stored
						// status with SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(PL, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.action.SAVE".
					equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"));
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.action.CANCEL".
					equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the loaded data is fresh; in every other case it returns null
	 * and leaves the reason in the status. A cancel without a failure leaves the status at
	 * LOADING, and the caller detects that itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist PL = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the data's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// we had an error or were cancelled 
					// while/after loading
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					// With the default maximum of 86400000 ms, a timestamp 90000000 ms old counts
					// as stale. A timestamp in the future, which gives a negative age, is stale
					// too, and a maximum of 0 or less turns the check off.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						// too stale
						setStatus(PlaylistStatus.STALE);
					} else {
						PL = loader.read(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				// not cached
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return PL;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader while the status is
			// SAVING and leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				// something went wrong
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// fire off a broadcast intent with the filename
				Intent broadcastIntent = new Intent();
				broadcastIntent.
					setAction("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.
					putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	// we only set this locally
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so readStatus called from another component sees the new
		// status as soon as this returns.
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager",
						MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", 
						status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as an extra so receivers can tell which failure or cancellation
	 * happened; the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String basePlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.
			setAction("com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.
			putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS",
					status.name());
		if (filename != null) {
			broadcastIntent.
				putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
						filename);
		}
		if (basePlaylistId != null) {
			broadcastIntent.
				putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", 
						basePlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
