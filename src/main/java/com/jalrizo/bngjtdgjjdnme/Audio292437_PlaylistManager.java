/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast that carries a filename, a playlist id or a status
 * name. A playlist that loads or expands successfully is kept in the static currentPlaylist. Later
 * expand and save requests read that playlist, so a load (or setCurrentPlaylist) has to come
 * first. Every step records a PlaylistStatus both in a field and in private shared preferences, so
 * the static helpers can check progress from any context. Cancel requests are caught in
 * onStartCommand, which sets flags and cancels the active loader or expander; onHandleIntent
 * checks these once the blocking work returns.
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

/**
 * Helper class for Audio292437 to load, expand and save playlists in the
 * background.
 */
public class Audio292437_PlaylistManager extends IntentService {
	
	/**
	 * Action strings matched against Intent.getAction() in onHandleIntent; CANCEL is acted on only
	 * in onStartCommand.
	 */
	public static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.action.CANCEL";
	
	/**
	 * The four *_RES_ID extras are string-array resource ids that are passed to getStringArray
	 * during expansion, so an expand request has to supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	/**
	 * Honoured only by ACTION_EXPAND, and only when the filename extra is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; BROADCAST_ERROR always carries
	 * EXTRA_STATUS, and a filename or playlist id when one is known.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Shared-preferences file name and key under which setStatus persists the status name for
	 * getStatus.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance within the process; it changes only after a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Once set by a cancel request it is never cleared, so it affects every later request handled
	 * by the same instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String filename = null;
		boolean saveAfterExpanding = false;
		
		if (intent != null) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive while load() is blocking, so all three cancellation
					// sources are checked before the result is trusted.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Success.
						if (playlist != null) {
							Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// On this path the status is already FRESH from loadPlaylist; a failed
							// load leaves the previous currentPlaylist in place.
							currentPlaylist = playlist;
							msgIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(msgIntent);
						}
					} else {
						// The status sent here is whatever loadPlaylist left. It is STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra(EXTRA_STATUS, status.name());
						msgIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(msgIntent);
					}
				} else {
					// Error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
				// change the source partway through expansion.
				Playlist srcPlaylist = currentPlaylist;
				String playlistId = null;
				if (srcPlaylist != null) {
					playlistId = srcPlaylist.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError(null, srcPlaylist.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand() runs, so onStartCommand and
							// onDestroy can reach it and cancel it.
							playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] types = resources.getStringArray(trackTypesId);
								// Metadata is copied before expand() so the built playlist keeps
								// the source's description, class name and modes.
								playlistExpander.description = srcPlaylist.description;
								playlistExpander.className = srcPlaylist.className;
								playlistExpander.shuffleMode = srcPlaylist.shuffleMode;
								playlistExpander.repeatMode = srcPlaylist.repeatMode;
								playlistExpander.expandMode = srcPlaylist.expandMode;
								// The four arrays come from resources and are used together by
								// expand() before build() makes the new playlist.
								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}					
					// Checked ahead of the null test, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even when a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Success.
						if (playlist != null) {
							Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded broadcast goes out before any save, so listeners
							// receive EXPANDED first and then SAVED or an ERROR_SAVING error.
							currentPlaylist = playlist;
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(msgIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded, this is null and savePlaylist reports
				// ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Does nothing here; use onStartCommand() instead to pick this up.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// would wait behind the running request. The loader state is set directly, while the
		// expander has its own cancel().
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save that is in progress is
		// not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();	
	}

	public Audio292437_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Audio292437_PlaylistManager");
	}
	
	/**
	 * The only exit that returns early is the success path. A null playlist, an empty or null
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Success.
					Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(msgIntent);
					return;
				} catch (IOException e) {
					// Error.
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns null unless the header is read, the file is fresh enough and load() succeeds. The
	 * reason is left in status; a read that fails sets ERROR_LOADING, not FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {		
		Playlist playlist = null;
		// A fresh loader for every load, kept in the field so a cancel can mark it CANCELLED.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load(), so the time the read takes is not counted
				// against the age limit.
				long time = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// When the loader is cancelled without failing, no status is set here and LOADING
				// remains; onHandleIntent then sees the cancellation and records
				// CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long fileTime = playlistLoader.timestamp;
					// For example, with maxAge 86400000 and a file written 90000000 ms ago, diff
					// exceeds the limit and the result is STALE; a timestamp in the future gives a
					// negative diff, which is also STALE.
					final long diff = time - fileTime;
					// A non-positive max age accepts a file of any age.
					if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
						playlist = playlistLoader.read(this);
						// Success (return value tells us if we loaded it ok).
						setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					} else {
						// Stale.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * commit() writes synchronously, so the persisted status is current before the next step or
	 * broadcast, which getStatus callers rely on.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is read from the field at call time, so setStatus has to be called first for
	 * the broadcast to report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(msgIntent);
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise it returns the last persisted
	 * value, which can still be set after the service has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted value, not the field, so they work from any context without
	 * a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code set the playlist that the next ACTION_EXPAND or ACTION_SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
