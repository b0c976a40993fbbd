/*
 * Loads, expands and saves a Playlist on a worker thread, chosen by the intent action, and reports
 * each outcome as a broadcast with CATEGORY_DEFAULT. onHandleIntent sends LOAD to loadPlaylist,
 * EXPAND to a Playlist.PlaylistExpander built from the current playlist and four string-array
 * resources, and SAVE to savePlaylist. setStatus stores each phase both in a field and in private
 * SharedPreferences under "STATUS", so the static readStatus, isLoading and isSaving helpers can
 * query it from other components. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so a load or setCurrentPlaylist must come first.
 * Cancel intents are caught in onStartCommand, which marks the running loader and expander
 * cancelled.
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
 * As an IntentService it handles intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio292484_PlaylistManager extends IntentService
{
	public final static String ACTION_LOAD_PLAYLIST = "com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.action.LOAD";
	public final static String ACTION_CANCEL_PLAYLIST = "com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.action.CANCEL";
	public final static String ACTION_EXPAND_PLAYLIST = "com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE_PLAYLIST = "com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.action.SAVE";
	public final static String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so it outlives a destroyed service instance and is shared with any caller of
	 * getCurrentPlaylist or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, so it always refers to the most recent file operation,
	 * which the cancel paths then stop.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand, so once set it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio292484_PlaylistManager()
	{
		super("Audio292484_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh enough; in every other case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String path, long maxAge)
	{
		Playlist playlist = null;
		long fileTimestamp;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, path); // throws IOException
				// If the read was cancelled, the result is null and the status stays LOADING; if it
				// failed, the status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					fileTimestamp = loader.timestamp;
					// With the default maxAge of 86,400,000 ms, a file stamped two hours ago gives
					// 7,200,000, which is within the limit, so it is read. A timestamp in the
					// future makes the difference negative and counts as STALE, and a maxAge of 0
					// or less skips the age check.
					if (maxAge <= 0 /* ignore staleness */ || (now - fileTimestamp >= 0 && (now - fileTimestamp) <= maxAge /* not too old */))
					{
						playlist = loader.read(this);
						// The read can fail on its own, so hasFailed is checked again after it.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the value setStatus persisted, so it works from any component with a context, and
	 * returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty path ends in ERROR_SAVING with an error broadcast, and an
	 * IOException from the save ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String path)
	{
		if (playlist != null && path != null && !"".equals(path))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, path); // throws IOException
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, path);
				// The status is set before the broadcast so that receivers calling readStatus see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				sendBroadcast(broadcastIntent);
				
				// Returning here skips the error status and broadcast at the end of the method.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// broadcast error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, so EXTRA_STATUS tells receivers which kind of failure
	 * occurred.
	 */
	private void broadcastError(String path, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (path != null)
		{
			i.putExtra(EXTRA_FILENAME, path);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expand, which can end in a
	 * save, reports as both.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// cancel
		
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		String path;
		String playlistId;
		long maxAge;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean saveAfterExpanding;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		Playlist playlist;
		if (intent != null)
		{
			action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				path = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 * 60 * 60 * 24 ms is one day.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (path != null && !"".equals(path))
				{
					playlist = loadPlaylist(path, maxAge);
					
					// Any one of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// cancelled while loading: broadcast error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// broadcast success
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, so a failed load
							// keeps the previous playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, path);
							sendBroadcast(i);
						}
					}
					else
					{
						// broadcast error
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, path);
						sendBroadcast(i);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
				// left behind.
				playlist = currentPlaylist; // use current
				if (playlist != null)
				{
					playlistId = playlist.id;
					
					// Each resource ID defaults to 0 when the extra is absent.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					path = intent.getStringExtra(EXTRA_FILENAME);
					// An empty path turns off the save after expanding.
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(path);
					
					if (cancelled)
					{
						// cancelled before expanding: broadcast error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						// Ends here, so it is not reported a second time as ERROR_EXPANDING below.
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes the current playlist's id and name, so the
							// expanded playlist keeps the same id.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								// Carries the current playlist's description, screen class name
								// and modes over to the expanded copy.
								expander.description = playlist.description;
								expander.className = playlist.className;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.expandMode = playlist.expandMode;
								// append extra tracks
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}

					// Cancellation during expand is checked after it returns, since onStartCommand
					// can cancel the expander from the main thread at any time.
					if (expander != null && expander.isCancelled())
					{
						// broadcast error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// Set before the broadcast so receivers reading the status see EXPANDED; a
						// following save then moves it to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, so receivers hear of the
							// expansion before the save result.
							savePlaylist(playlist, path);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so both extras are left
					// out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				path = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, path);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may still be inside onHandleIntent, so it signals
	 * cancellation through the shared volatile fields. The cancel intent is still passed to super,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
		{
			cancelled = true; // a running task broadcasts an error once it finishes
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
