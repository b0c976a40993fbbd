/*
 * Loads a saved playlist from a file, expands the current playlist with track data from
 * string-array resources, and saves it back, reporting each outcome by broadcast. Requests run one
 * at a time on the IntentService worker thread through onHandleIntent, which dispatches on the
 * action; loadPlaylist and savePlaylist drive a PlaylistLoader and expansion drives a
 * PlaylistExpander. Each helper is kept in a volatile field so onStartCommand and onDestroy, on
 * the main thread, can cancel it mid-run. The static currentPlaylist carries a playlist from one
 * request to the next, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. Every step
 * records a PlaylistStatus both in a field and in shared preferences, where the static readStatus
 * helpers let other components query progress.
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

public class Audio292448_PlaylistManager
	extends IntentService
{

	/**
	 * Preferences file written by setStatus and read by readStatus; both must use this same name.
	 */
	public static final String PREF_NAME = "com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager";

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000; the age limit LOAD uses when the intent carries
	 * no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final int MAX_PLAYLIST_AGE_24_HOURS = 86400000;

	public static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			"com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so a loaded or expanded playlist stays reachable after this service instance stops,
	 * for a later EXPAND or SAVE or for getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;

	static final Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) cancels these while the worker
	 * thread is using them; loader also holds the save loader created in savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by ACTION_CANCEL; LOAD checks it after loading and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string must be a
	 * PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
	 */
	static final PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREF_KEY_STATUS))
			{
				retStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return(retStatus);
	}



	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_KEY_STATUS, status.name());

				// commit() writes synchronously, so a readStatus call made right after this sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}



	static final boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}



	static final boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}



	public Audio292448_PlaylistManager()
	{
		super("Audio292448_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}



	@Override
	public void onDestroy()
	{
		// Stop any active loader or expander, but let a save that is in progress finish.
		//
		if( (status != PlaylistStatus.SAVING) && (loader != null) )
		{
			if( (loader.isRunning()) || (loader.isPending()) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ( (expander != null) && (expander.isRunning() || expander.isPending()) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread when the intent arrives, before it is queued, so CANCEL reaches
		// a request that onHandleIntent is still handling; the CANCEL intent itself is still
		// queued by super and hits an empty branch.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Stop any active loader or expander.
				//
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of zero or less turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_24_HOURS);

				Playlist loadedPlaylist = null;

				// A null or empty filename reports ERROR_LOADING without creating a loader.
				if( (filename != null) && !"".equals(filename) )
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}

				// Checked after load returns because cancellation can arrive meanwhile; && binds
				// tighter than ||, so each null check guards only its own isCancelled call.
				if( cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
						return;
				}

				if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						Intent playlistLoadedIntent = new Intent();

						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers can fetch it with
						// getCurrentPlaylist; the status stays FRESH as set by loadPlaylist.
						currentPlaylist = loadedPlaylist;
						
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(playlistLoadedIntent);
					}
				}
				else
				{
					Intent playlistNotLoadedIntent = new Intent();

					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The reason comes from loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(playlistNotLoadedIntent);
				}
			}

			else if( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);

				Resources res = null;

				// Works on a snapshot, so a setCurrentPlaylist call during expansion does not
				// change which playlist is expanded.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;

				if(playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}

				String currentPlaylistId = playlistToExpand.id;

				// Each id defaults to 0, which is not a valid resource id, so getStringArray would
				// throw Resources.NotFoundException if any of the four extras is missing.
				int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test ("".equals(null) is false), so saving can be
				// requested with no filename; savePlaylist then reports ERROR_SAVING.
				if( !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) )
						saveAfterExpanding = true;

				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistToExpand.id);
					// Ends here, so the cancelled request is not reported a second time as
					// ERROR_EXPANDING below.
					return;
				}
				else
				{
					res = getResources();

					if(res != null)
					{
						// The expander receives only id and name here; the remaining playlist
						// properties are copied below so the built playlist keeps them.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

						if(expander != null)
						{
							String[] filesArray = null;
							String[] titlesArray = null;
							String[] descriptionsArray = null;
							String[] trackTypesArray = null;

							filesArray = res.getStringArray(filesArrayResId);

							titlesArray = res.getStringArray(titlesArrayResId);

							descriptionsArray = res.getStringArray(descriptionsArrayResId);

							trackTypesArray = res.getStringArray(trackTypesArrayResId);

							expander.description = playlistToExpand.description;
							expander.className = playlistToExpand.className;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.repeatMode = playlistToExpand.repeatMode;
							expander.expandMode = playlistToExpand.expandMode;

							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// Checked after expand returns, because onStartCommand or onDestroy may have
				// cancelled the expander while it ran.
				if( ((expander != null) && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, currentPlaylistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					if(expandedPlaylist != null)
					{
						Intent playlistExpandedIntent = new Intent();

						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the current one before the broadcast; any
						// save follows afterwards, so receivers see EXPANDED first and SAVED or an
						// error later.
						currentPlaylist = expandedPlaylist;
						
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						sendBroadcast(playlistExpandedIntent);
					}

					if(saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					// Reached when getResources returns null or expand().build() yields null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, currentPlaylistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}



	/**
	 * Lets other components install a playlist for EXPAND or SAVE without a LOAD.
	 */
	static final void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}




	/**
	 * Returns null unless a fresh file was read, leaving the reason in status. Example: a file
	 * saved 25 h ago gives age 90000000 > 86400000, so STALE; a timestamp in the future gives a
	 * negative age and is also STALE unless maxAgeMillis <= 0. now is taken before load so loading
	 * time is not counted.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// If load was cancelled without failing, no status is set here; it stays LOADING
				// until onHandleIntent reports CANCELLED_LOADING.
				boolean savedPlaylistAvailable = ( loader.isCancelled() == false && loader.hasFailed() == false);

				if (savedPlaylistAvailable)
				{
					final long age = now - loader.timestamp;

					if (maxAgeMillis <= 0 ||
							(age >= 0 && age <= maxAgeMillis))
					{
							playlist = loader.read(this);
							// read can fail after a successful load, so the status comes from the
							// loader's state after reading.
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
			catch (FileNotFoundException fnfe)
			{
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
	 * Success sends PLAYLIST_SAVED and returns early; any missing input or IOException falls
	 * through to ERROR_SAVING and an error broadcast. The new loader replaces the field, so
	 * onDestroy then sees the save loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( (playlist != null) && (filename != null) && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();

				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

				sendBroadcast(playlistSavedIntent);

				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}



	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the error status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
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
