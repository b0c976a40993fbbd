/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast with the default category. Progress is kept twice: in
 * the status field, and as the enum name in a private SharedPreferences file, where the static
 * helpers read it for other components. The playlist is held in a static field that loading and
 * expanding replace only on success and that saving reads. A cancel request is handled on the main
 * thread in onStartCommand, which sets flags and cancels the loader and expander that the worker
 * checks after its blocking calls return.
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

public class Audio292462_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.action.";
	static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	private static final String BROADCAST_BASE = "com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	private static final String EXTRA_BASE = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	static final String PREFS_FILENAME = "com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager";
	static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance and is shared with callers through the
	 * getter and setter. ACTION_SAVE and ACTION_EXPAND read it, and a failed load or expand leaves
	 * the previous value in place.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, so it is
	 * volatile. Nothing here clears it, so it stays set for the rest of this service instance's
	 * life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. The value round-trips because setStatus stores
	 * value.name() and this method parses it back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String value = prefs.getString(PREFS_KEY_STATUS, status.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	/**
	 * Each call reads the persisted status, so it also reflects changes made by a running service
	 * in the same process.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	public Audio292462_PlaylistManager() {
		super("Audio292462_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent data) {
		if (data != null) {
			final String action = data.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = data.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours. The value is passed to loadPlaylist,
				// where a maxAge of zero or less turns the age check off.
				final long maxAge = data.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked only after loadPlaylist returns, because the load blocks. A cancel
					// that arrives during the load is therefore reported as CANCELLED_LOADING,
					// even if a playlist was read.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent);
						} else {
							final Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the status loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					final int files_res = data.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res = data.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res = data.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res = data.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = data.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and !"".equals(null) is true. If the save flag
					// is set, savePlaylist still runs, rejects the null name and reports
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && data.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					
					if (cancelled) {
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] labels = resources.getStringArray(files_res);
								final String[] titles = resources.getStringArray(titles_res);
								final String[] descriptions = resources.getStringArray(descriptions_res);
								final String[] trackTypes = resources.getStringArray(track_types_res);
								
								// The expanded playlist keeps the current playlist's description,
								// class name and modes.
								expander.description = playlist.description;
								expander.className = playlist.className;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.expandMode = playlist.expandMode;
								
								newPlaylist = expander.expand(labels, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own cancel flag is checked before the result, so an expansion
					// cancelled midway is reported as cancelled rather than EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(intent);
						}
						// Saving happens after the EXPANDED broadcast, so receivers get that
						// broadcast first and then either PLAYLIST_SAVED or an ERROR_SAVING error.
						if (saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds at this moment. If none has been
				// loaded, savePlaylist sees null and reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = data.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is the one writing the file, so it is not marked
		// cancelled. An expander that is running or pending is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent data, int flags, int startId) {
		if (data != null) {
			final String action = data.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(data, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load starts, so a file written during a slow load
				// can give a negative age, which the check below treats as stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long timestamp = loader.timestamp;
					final long age = now - timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
					// age is 90000000, which is greater than maxAge, so the status becomes STALE.
					// The contents are then never read, and null is returned, which leads to
					// PLAYLIST_NOT_LOADED.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						// read can itself fail, so hasFailed is checked again and FRESH is set
						// only for a clean read.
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
		return playlist;
	}

	/**
	 * On success the method returns early after broadcasting PLAYLIST_SAVED. Every other path
	 * falls through to the ERROR_SAVING error at the end, whether the input was null or empty, or
	 * the write threw.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// In the SAVE action, if the input is rejected, status goes straight from SAVING to
		// ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads status.name(), so setStatus must come
	 * before every broadcastError call. commit writes synchronously, so the static readers see the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null. Receivers must
	 * therefore treat both as optional and rely on EXTRA_STATUS to know which operation failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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
