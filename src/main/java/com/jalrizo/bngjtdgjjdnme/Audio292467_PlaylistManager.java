/*
 * A background IntentService that loads, expands and saves one playlist on its worker thread and
 * reports each outcome by broadcast. A load reads a file through Playlist.PlaylistLoader, checks
 * the file's age, and stores the result in a static current playlist. An expand builds a new
 * playlist from four string-array resources plus the current playlist's settings via
 * Playlist.PlaylistExpander, and can save it afterwards. A save writes the current playlist to a
 * file. Each step records its PlaylistStatus in a volatile field and in private SharedPreferences,
 * so other components can query progress through the static helpers. An expand or save needs a
 * current playlist, set by an earlier load or by setCurrentPlaylist.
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

public class Audio292467_PlaylistManager extends IntentService {

	/**
	 * setStatus writes the last status name to this preference file under KEY_STATUS, and
	 * getStatus reads it back.
	 */
	static final String PREFS_NAME  = "com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager";
	static final String KEY_STATUS  = "STATUS";
	/**
	 * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	static final String ACTION_LOAD  = "com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND  = "com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE  = "com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL  = "com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.action.CANCEL";
	/**
	 * Result broadcasts; each one is sent with CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PLAYLIST_LOADED  = "com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED  = "com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED  = "com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR  = "com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// playlist
	private static Playlist currentPlaylist;
	
	// services
	private volatile Playlist.PlaylistExpander expander;
	
	// state
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError copies it into EXTRA_STATUS, so
	 * setStatus must run before a broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so every instance of the service shares it; the worker thread replaces it after a
	 * successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it answers even when no service
	 * instance exists; the stored value stays until the next setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Falls back to UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored text is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * Replaced by each load and each save, so cancel and onDestroy act only on the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audio292467_PlaylistManager() {
		super("Audio292467_PlaylistManager");
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While the status is SAVING the loader is not marked cancelled, so a save in progress runs
	 * on; the expander is cancelled either way.
	 */
	@Override public void onDestroy() {
		// cancel anything that's currently running
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		// shutdown service
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that
	 * onHandleIntent is still busy with. The cancelled flag is never reset, so later loads and
	 * expands in this instance report as cancelled.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// stopSelf() without a start id stops the service even with requests still queued,
				// and onDestroy then cancels running work.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// load a playlist from disk
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				
				if(filename != null && !"".equals(filename)) {
					// load the playlist from disk
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any one of the three cancellation signals discards the loaded playlist, even
					// after a successful read; the expander checked here may be left over from an
					// earlier expand.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(loadedPlaylist != null) {
							if(loadedPlaylist != null) {
								// broadcast success
								Intent loadResultIntent = new Intent();
								loadResultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on success, so a failed
								// load keeps the previous one.
								setCurrentPlaylist(loadedPlaylist);
								loadResultIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadResultIntent);
							}
						} else {
							// broadcast error
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(errorIntent);
						}
					}
				} else {
					// no filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				// loads tracks from resources and expands the current playlist with them
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through.
				final Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					// Each id must name a string-array resource; a missing extra gives 0, which
					// names no resource, so getStringArray throws Resources.NotFoundException.
					final int resTracksFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resTracksTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resTracksDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resTracksTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test: with the flag true, the expand still
					// succeeds and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else if(playlist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							// create expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								// load tracks from resources
								final String[] tracksFiles = resources.getStringArray(resTracksFiles);
								final String[] tracksTitles = resources.getStringArray(resTracksTitles);
								final String[] tracksDescriptions = resources.getStringArray(resTracksDescriptions);
								final String[] tracksTypes = resources.getStringArray(resTracksTypes);
									
								// expand tracks
								final Playlist.PlaylistExpander currentExpander = expander;
								// The expander copies the source playlist's settings before
								// expand, so the result keeps them.
								currentExpander.description = playlist.description;
								currentExpander.className = playlist.className;
								currentExpander.shuffleMode = playlist.shuffleMode;
								currentExpander.repeatMode = playlist.repeatMode;
								currentExpander.expandMode = playlist.expandMode;
								expandedPlaylist = currentExpander.expand(tracksFiles, tracksTitles, tracksDescriptions, tracksTypes).build();
							}
						}
					}
					
					// Checked after expansion, so a cancel that arrives during expand discards the
					// result and broadcasts CANCELLED_EXPANDING.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						// when we're done expanding we can broadcast success and save if necessary
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							// broadcast success
							Intent loadResultIntent = new Intent();
							loadResultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							loadResultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(loadResultIntent);
						}
						// A save here moves the status from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						// error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// save a playlist to disk
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
				// is none.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// save the playlist to disk
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so a cancel sent now targets it, while onDestroy
			// leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if(loader != null) {
					// An IOException from the save goes to the catch below, which broadcasts
					// ERROR_SAVING with the filename.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast that the playlist was saved
					Intent saveResultIntent = new Intent();
					saveResultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveResultIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saveResultIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// get data freshness
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// check data freshness
					long age = (now - loader.timestamp);
					// A maxAge of 0 or less turns off the freshness check. A future timestamp
					// (negative age) counts as stale. Example: with maxAge 86,400,000 and the file
					// modified 90,000,000 ms ago, the result is STALE and nothing is read.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the status is stored before the
	 * broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		// save state
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(KEY_STATUS, value.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}
	
}
