/*
 * Runs as an IntentService that handles LOAD, EXPAND, SAVE and CANCEL actions one intent at a time
 * on its worker thread, sharing one playlist through the static currentPlaylist. LOAD reads a file
 * into that playlist, EXPAND builds a new playlist from four string-array resources plus the
 * current playlist's settings and replaces it, and SAVE writes it back to a file. Each step
 * records a PlaylistStatus both in the status field and under "STATUS" in private shared
 * preferences, so the static helpers can read progress from any context. Outcomes are announced by
 * broadcasts carrying filename, status or playlist id extras. CANCEL is caught in onStartCommand
 * on the main thread, which sets volatile flags that the worker checks once its call returns.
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
 * Manages loading, expanding, and saving playlist files
 * 
 */
public class Audio292487_PlaylistManager extends IntentService {

	/**
	 * The current playlist
	 */
	private static Playlist currentPlaylist;
	/**
	 * Worker that does the hard work of loading 
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Worker that does the hard work of expansion 
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Whether we've been cancelled
	 */
	private volatile boolean cancelled;
	
	/**
	 * Gets the current playlist.
	 * 
	 * @return The current {@link Playlist}
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Load the specified playlist. If max age is specified and the loaded playlist is older, sets status to PlaylistStatus#STALE.
	 * 
	 * @param filename Name of the playlist to load
	 * @param maxAge Max age of the playlist before being considered stale (any value less-or-equal zero = ignore)
	 * 
	 * @return The loaded {@link Playlist} or <code>null</code>
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		// Kept in a field so that onStartCommand or onDestroy can mark this loader cancelled from
		// the main thread while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Age is measured from the moment loading starts. With the default maxAge of
				// 86,400,000 ms, a file stamped 25 hours earlier gives an age of 90,000,000 ms, so
				// the status becomes STALE and null is returned. A timestamp in the future gives a
				// negative age, which is also STALE unless maxAge is zero or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING, and the caller then reports
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						// read can fail on its own, so hasFailed is checked again after it.
						playlist = loader.read(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		
		// Null covers stale, missing, failed and cancelled loads, and the stored status tells
		// these apart.
		return playlist;
	}
	
	/**
	 * Loads the playlist status
	 * 
	 * @return The PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in setStatus or the two would not see each
		// other's values.
		final SharedPreferences preferences = context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Set the current playlist
	 * 
	 * @param p The {@link Playlist}
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Save a playlist
	 * 
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the loader and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone, so a save in
			// progress is not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// PLAYLIST_SAVED is sent only when save returned without an exception.
					final Intent intent = new Intent();
					intent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// broadcastError reads the status field, so setStatus must be called before
					// it.
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set the status
	 * 
	 * @param status The PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, so a broadcast sent next on this thread carries the new value.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Broadcast an error
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// STATUS is always included, while FILENAME and PLAYLIST_ID are added only when they are
		// non-null.
		final Intent intent = new Intent();
		intent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * Whether the playlist is expanding
	 * 
	 * @param context
	 * @return <code>true</code> or <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads from preferences rather than the field, so it can be called without an instance of
		// the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the playlist is loading or expanding
	 * 
	 * @param context
	 * @return <code>true</code> or <code>false</code>
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the playlist is saving or expanding
	 * 
	 * @param context
	 * @return <code>true</code> or <code>false</code>
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio292487_PlaylistManager() {
		// The name passed to IntentService is used for its worker thread.
		super("Audio292487_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// Only a loader that is still running or pending is marked cancelled, and never while a
		// save is under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// When the extra is absent, max age defaults to 24 hours (1000 * 60 * 60 * 24 =
				// 86,400,000 ms). A value of zero or less turns off the staleness check.
				final long maxAge = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename))
				{
					final Playlist p = loadPlaylist(filename, maxAge);
					
					// CANCEL arrives on the main thread, so any of the flag, the loader or the
					// expander may show the cancellation after the load returns.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (p != null)
						{
							if (p != null)
							{
								final Intent newIntent = new Intent();
								newIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_LOADED");
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is set before the broadcast, so receivers that call
								// getCurrentPlaylist get the new one.
								setCurrentPlaylist(p);
								newIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(newIntent);
							}
						}
						else
						{
							final Intent newIntent = new Intent();
							newIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as NOT_FOUND,
							// STALE or ERROR_LOADING, which lets receivers tell why nothing was
							// loaded.
							newIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
							newIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(newIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				boolean saveAfterExpanding = false;
				
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					playlistId = playlist.id;
					
					final int filesId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename passes this check and is
					// then turned away by savePlaylist with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expanded = null;
					if (!cancelled)
					{
						if (playlist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// The expander keeps the current playlist's id and name and is
								// stored in the field so that CANCEL can reach it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesId);
									final String[] titles = resources.getStringArray(titlesId);
									final String[] descriptions = resources.getStringArray(descriptionsId);
									final String[] trackTypes = resources.getStringArray(trackTypesId);								
		
									// The description, screen class name and modes are copied from
									// the current playlist so the expanded playlist keeps them.
									expander.description = playlist.description;
									expander.className = playlist.className;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expander.expandMode = playlist.expandMode;
									// expand takes the four resource arrays, and build returns the
									// new Playlist, which becomes the result.
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else 
					{
						// Ends here, so it is not reported a second time as ERROR_EXPANDING
						// below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					// Cancellation is checked before the result, so a cancel during expansion is
					// reported as CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null)
						{
							final Intent newIntent = new Intent();
							newIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							newIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(newIntent);
						}
						
						// Saving runs on this thread after the EXPANDED broadcast, so the status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist, playlistId is still null, so the error broadcast
					// has no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.action.CANCEL".equals(action))
			{
				// These fields are volatile, so the worker thread sees the cancellation when its
				// current call returns.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// IntentService queues every intent here, including CANCEL, which then does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
