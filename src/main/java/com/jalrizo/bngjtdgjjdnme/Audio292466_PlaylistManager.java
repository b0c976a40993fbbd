/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file through
 * Playlist.PlaylistLoader, expand intents build a new playlist from four string-array resources
 * through Playlist.PlaylistExpander, and save intents write the current playlist to a file. Each
 * step records a PlaylistStatus in the volatile field and in private SharedPreferences, so other
 * components can poll it through the static getStatus helpers. Outcomes are sent as broadcasts
 * carrying the filename, the playlist id or the status name. The shared playlist lives in a static
 * field, so expand and save find a playlist only after a load or expand has set it. Cancel intents
 * are acted on in onStartCommand.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292466_PlaylistManager extends IntentService
{
	private static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Error and not-loaded broadcasts carry the PlaylistStatus name under this key.
	 */
	public static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Each broadcast below is sent with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.ERROR";
	
	private static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.action.SAVE";
	/**
	 * This preferences file holds only the status string under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
		/**
		 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast read it.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		/**
		 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
		 * them on the main thread to cancel.
		 */
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;
		
		// Static so that the current playlist persists beyond the lifetime of this service.
		private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns null when the file is missing, stale, unreadable, or when the header read was
	 * cancelled or failed. A cancel leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		// A fresh loader per call, stored in the field so a cancel intent can flag this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age counts from when the request started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the default one-day limit of 86,400,000 ms, a file stamped 25 hours
					// earlier gives an age of 90,000,000, which exceeds it, so the status becomes
					// STALE and no tracks are read.
					long age = now - loader.timestamp;
					// A non-positive maximum age disables the check; a negative age counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						ret = loader.read(this);
						// hasFailed is checked again because read can fail after a good header.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
					return null;
			
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();		
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;		
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works from any context. Without the
	 * key it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (p != null && p.contains(KEY_STATUS))
			ret = PlaylistStatus.valueOf(p.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		
		return ret;
	}
	
	/**
	 * Lets other code replace the shared playlist, for example before sending a save intent.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist. onDestroy leaves it uncancelled while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try { loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// The early return limits ERROR_SAVING below to bad input or an IOException.
				return;
				
			} catch (IOException e) { e.printStackTrace(); }
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so callers that set the status before broadcasting let
	 * receivers calling getStatus see the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (p != null) {
			SharedPreferences.Editor ed = p.edit();
			
			if (ed != null) {
				ed.putString(KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like isExpanding, these helpers go by the persisted status, not by a live service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio292466_PlaylistManager() {
		// IntentService names its worker thread with this string.
		super("Audio292466_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is flagged cancelled unless a save is in progress. The
		// expander is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning()
				|| loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent)
    {
		// Only the expand branch sets this.
		boolean saveAfterExpanding = false;
		
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60 * 60 * 1000);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				
					// There are three cancel sources: the flag set by onStartCommand, the loader
					// state, and an expander left from an earlier expand in this instance. Any of
					// them gives CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						
						if (playlist != null) {
							if (playlist != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only on a successful load.
								currentPlaylist = playlist;
								bcIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(bcIntent);
							}
						} else {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							bcIntent.putExtra(EXTRA_STATUS, status.name());
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename fails without any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				// Expansion starts from the shared playlist. Without one, the request ends with
				// ERROR_EXPANDING and no playlist id.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Each id names a string-array resource read below.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename still passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else {
						Resources res;
						String[] filenames, titles, descriptions, trackTypes;

						// The expander is stored in the field before expand runs, so
						// onStartCommand and onDestroy can cancel it mid-run.
						if ((res = getResources()) != null
								&& (expander = new Playlist.PlaylistExpander(playlist.id,
										playlist.name)) != null) {
							filenames = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							
							// Copies the source playlist's settings. Its id and name went into the
							// constructor.
							expander.description = playlist.description;
							expander.className = playlist.className;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.expandMode = playlist.expandMode;

							// The arrays go in the order files, titles, descriptions, track types.
							newPlaylist = expander.expand(filenames, titles,
									descriptions, trackTypes).build();
						}
					}

					// Checked before the result, so a cancel during expand wins even if a
					// playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (newPlaylist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = newPlaylist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							sendBroadcast(bcIntent);
						}
						
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Nothing resets this, so load or expand intents still queued in this instance are treated as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startID)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind queued work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			// The cancel intent still goes to super below and is queued, and onHandleIntent then
			// does nothing with it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startID);
	}
}
