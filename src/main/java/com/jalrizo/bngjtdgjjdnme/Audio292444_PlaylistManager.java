/*
 * Runs playlist requests one at a time on a background worker. A load request reads a file and
 * rejects it if it is older than a maximum age. An expand request builds a new playlist from the
 * current one plus four string-array resources. A save request writes the current playlist to a
 * file. A successful load or expand replaces a static current playlist that other code reads and
 * sets. Each step records a status both in memory and in private shared preferences, and results
 * go out as broadcasts. A cancel request is handled immediately on the main thread, sets flags
 * that the worker checks, and stops the service.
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

public class Audio292444_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; written on success by the load and expand
	 * paths, read by the expand and save paths, with no locking.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, hence volatile; once
	 * set it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so onStartCommand and onDestroy can cancel a running expansion from another
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced on each load and save, so a cancel reaches whichever loader ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status set; broadcasts read their status extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio292444_PlaylistManager() {
		super(Audio292444_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null whenever the file is missing, stale, failed or cancelled, leaving the reason in
	 * the status. A cancelled, not-failed load leaves the status unchanged for the caller to
	 * handle.
	 */
	private Playlist loadPlaylist(String filename, long expiry) {
		Playlist result = null;
		long lastModified;
		long now;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try {
				now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					lastModified = loader.timestamp;

					// An expiry of zero or less turns the age check off. With now=100000,
					// timestamp=40000 and expiry=86400000, the age of 60000 passes. A timestamp
					// later than now gives a negative age and counts as stale.
					if (expiry <= 0 || ((now - lastModified >= 0) && ((now - lastModified) <= expiry)))
					{
						result = loader.read(this);
						// Reading can fail even after loading succeeded, so the failure flag is
						// checked again.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		return result;
	}

	/**
	 * Reads the key that setStatus writes, returning UNKNOWN when the key is absent. valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		String statusString;
		SharedPreferences prefs;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		prefs = ctx.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio292444_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching the loader. Otherwise the status goes SAVING, then SAVED with a
	 * PLAYLIST_SAVED broadcast, or ERROR_SAVING if writing throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			intent = new Intent();
			intent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field first so a following broadcast reports this status. commit writes
	 * synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status field, so callers set the status before calling. Filename and
	 * playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null)
		{
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers use the persisted status, so they work from any component. A status left by an
	 * earlier run counts until it is overwritten.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * The loader is cancelled only when no save is under way. A running expander is cancelled in
	 * every case.
	 */
	@Override
	public void onDestroy()
	{

		/* A running save is left to finish */
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Playlist playlist = null;
		Resources resources;
		String filename;
		String description;
		String playlistName;
		String playlistID = null;
		long max_age;
		Intent resultIntent;
		String[] titles;
		String[] trackTypes;
		String[] descriptions;
		String[] files;
		boolean saveAfterExpanding = false;
		int titlesResID;
		int descriptionsResID;
		int filesResID;
		int typesResID;
		// 24*60*60*1000 = 86,400,000 ms, one day, used when the intent gives no maximum age.
		long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

		if (intent != null)
		{
			action = intent.getAction();

			/* Load a file */
			if ("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				max_age = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, max_age);

					// Cancellation is checked after the load returns and wins over any result, so
					// a playlist read before the cancel is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null)
						{
							if (playlist != null)
							{
								resultIntent = new Intent();
								resultIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_LOADED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								resultIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(resultIntent);
							}
						} else {
							// The status extra holds why loading gave nothing, as set in
							// loadPlaylist, e.g. STALE or NOT_FOUND.
							resultIntent = new Intent();
							resultIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
							resultIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			/* Expand the current playlist with the tracks from resource arrays */
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				filesResID = 0;
				titlesResID = 0;
				descriptionsResID = 0;
				typesResID = 0;

				playlist = currentPlaylist;

				if (playlist != null)
				{
					playlistID = playlist.id;

					filesResID = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResID = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResID = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					// Both a non-empty filename and the flag are needed. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ((!("".equals(filename))) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else {
						if (playlist != null)
						{
							resources = getResources();
							if (resources != null)
							{
								playlistID = playlist.id;
								playlistName = playlist.name;

								// The new playlist keeps the current one's ID, name and settings;
								// only the tracks come from the resource arrays.
								expander = new Playlist.PlaylistExpander(playlistID, playlistName);

								if (expander != null)
								{
									files = resources.getStringArray(filesResID);
									titles = resources.getStringArray(titlesResID);
									descriptions = resources.getStringArray(descriptionsResID);
									trackTypes = resources.getStringArray(typesResID);
									description = playlist.description;

									expander.description = description;
									expander.className = playlist.className;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expander.expandMode = playlist.expandMode;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel that arrives while expand runs is noticed only after it returns;
					// the built playlist is then dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null)
							{
								resultIntent = new Intent();
								resultIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, so receivers calling
								// getCurrentPlaylist see the expanded playlist.
								currentPlaylist = playlist;
								resultIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(resultIntent);
							}
							if (saveAfterExpanding)
							{
								// Saving overwrites the EXPANDED status with SAVING, then SAVED or
								// ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			/* Save a playlist to a file */
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist changes this to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.action.CANCEL".equals(action)) {
				/* Cancelling is handled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null)
		{
			action = intent.getAction();

			if ("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which also cancels any running loader
				// or expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
