package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background Service class used to load and save playlists.
 *
 */
public class Audio292483_PlaylistManager extends IntentService
{
	/**
	 * Name used for the service's worker thread.
	 */
	private static final String SERVICE_NAME = "Audio292483_PlaylistManager";
	
	/**
	 * Broadcast action used to report that a playlist has been loaded.
	 */
	private static final String PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action used to report that a playlist has been expanded.
	 */
	private static final String PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action used to report that a playlist has been saved.
	 */
	private static final String PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action used if the playlist was not loaded.
	 */
	private static final String PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action used to report an error during a task.
	 */
	private static final String ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.ERROR";

	/**
	 * Action used to load a playlist from a file.
	 */
	private static final String ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.action.LOAD";
	
	/**
	 * Action used to expand the current playlist.
	 */
	private static final String ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.action.EXPAND";
	
	/**
	 * Action used to save the current playlist.
	 */
	private static final String ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.action.SAVE";

	/**
	 * Action used to cancel loading or expanding the current playlist.
	 */
	private static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.action.CANCEL";
	
	/**
	 * Intent extra used to transfer the filename of a playlist.
	 */
	private static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra used to transfer the resource id of an array of playable file names.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Intent extra used to transfer the resource id of an array of file titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Intent extra used to transfer the resource id of an array of file descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra used to transfer the resource id of an array of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra used to transfer the maximum age in milliseconds of a playlist file that may be loaded.
	 */
	private static final String EXTRA_MAX_AGE_MILLIS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra containing the current Playlist's status.
	 */
	private static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";

	/**
	 * Intent extra containing the current Playlist's id.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Intent extra, if true, means a playlist should be saved as the filename specified by the EXTRA_FILENAME extra after it is expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the shared preferences file.
	 */
	private static final String PREF_BUNDLE = "com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager";

	/**
	 * Shared preference key used to record the current Playlist's status.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Holds the current Playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * PlaylistLoader used to load and save Playlist files.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/**
	 * Task used to expand a track list.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * True, if a task has been cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Current Playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Default constructor.
	 */
	public Audio292483_PlaylistManager()
	{
		// IntentService runs onHandleIntent on one worker thread with this name, handling queued
		// intents one at a time.
		super(SERVICE_NAME);
	}

	/**
	 * Returns the current Playlist.
	 * @return A Playlist object, or null if there was no current Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the current Playlist.
	 * @param pl - Playlist object to set as the current Playlist.
	 */
	static void setCurrentPlaylist(final Playlist pl)
	{
		// The current Playlist is static, so all callers in the process share it and it outlives
		// any single service instance.
		currentPlaylist = pl;
	}

	/**
	 * Gets the PlaylistManager's current status.
	 * @param context - ContextWrapper used to open the shared preferences bundle.
	 * @return a PlaylistStatus object.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		// Status lives in shared preferences as well as the field, so other components can read it
		// through these static methods without binding to the service.
		final SharedPreferences prefs = context.getSharedPreferences(PREF_BUNDLE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant, for example after a constant is renamed.
			plStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return plStatus;
	}

	/**
	 * Determines if a current Playlist is being expanded.
	 * @param context - ContextWrapper used to open a shared preferences bundle.
	 * @return True if the current Playlist status is EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if a current Playlist is being loaded or expanded.
	 * @param context - ContextWrapper used to open a shared preferences bundle.
	 * @return True if the current Playlist status is EXPANDING or LOADING.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus plStatus = readStatus(context);
		return plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if a current Playlist is being saved.
	 * @param context - ContextWrapper used to open a shared preferences bundle.
	 * @return True if the current Playlist status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus plStatus = readStatus(context);
		// EXPANDING counts as saving because an expand request can end in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING;
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Halt an in-progress loader.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			// A loader is never cancelled while status is SAVING, so a save in progress is left to
			// finish when the service is destroyed.
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Halt an in-progress expander.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored and leaves the status unchanged.
		if (intent != null)
		{
			final String actionNm = intent.getAction();
			if (ACTION_LOAD.equals(actionNm))
			{
				setStatus(PlaylistStatus.LOADING);

				// With no max-age extra the limit is 86400000 ms (24 × 3600 × 1000); a value of 0
				// disables the age check in loadPlaylist.
				final String filenameNm = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
				if (filenameNm != null && !"".equals(filenameNm))
				{
					final Playlist playlst = loadPlaylist(filenameNm, maxAgeMillis);
					// CANCEL is handled on the main thread in onStartCommand while this runs, so
					// any of the three cancel markers may have been set during the load.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						// Notify if a playlist was loaded, or we failed
						if (playlst != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current Playlist is replaced only on a successful load; on
							// failure the previous one stays.
							currentPlaylist = playlst;
							broadcastIntent.putExtra(EXTRA_FILENAME, filenameNm);
							sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filenameNm);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Load task was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameNm, null);
					}
				}
				else
				{
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameNm, null);
				}
			}
			else if (ACTION_EXPAND.equals(actionNm))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				final String playlistId;
				// Read the static once so the whole expansion uses one Playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist curPlaylist = currentPlaylist;
				if (curPlaylist != null)
				{
					// Expand the current Playlist into a larger Playlist of individual Tracks.
					playlistId = curPlaylist.id;
					// All four ids default to 0; Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers must supply
					// each one.
					final int playableFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int fileTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int fileDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameNm = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filenameNm) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked only before expansion starts; a cancel that arrives during expansion
					// is detected through expander.isCancelled below.
					if (cancelled)
					{
						// Expand task was cancelled. Ends here, so it is not reported a second
						// time as ERROR_EXPANDING below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylist.id);
						return;
					}
					else if (curPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before expanding so onStartCommand and onDestroy
							// can cancel it from another thread.
							expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
							if (expander != null)
							{
								final String[] playableFiles = resources.getStringArray(playableFilesResId);
								final String[] fileTitles = resources.getStringArray(fileTitlesResId);
								final String[] fileDescriptions = resources.getStringArray(fileDescriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander curExpander = expander;
								// Copy these settings so the expanded Playlist keeps the source
								// Playlist's description, screen class name and modes.
								curExpander.description = curPlaylist.description;
								curExpander.className = curPlaylist.className;
								curExpander.shuffleMode = curPlaylist.shuffleMode;
								curExpander.repeatMode = curPlaylist.repeatMode;
								curExpander.expandMode = curPlaylist.expandMode;
								playlist = curExpander.expand(
										playableFiles, fileTitles, fileDescriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins over a built playlist, so a cancelled expansion never
					// replaces the current Playlist.
					if (expander != null && expander.isCancelled())
					{
						// Expand task was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Notify that the playlist was expanded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded Playlist becomes current before the broadcast and before
						// any save.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);

						// Save the playlist if requested.
						if (saveAfterExpanding)
						{
							// Status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING; listeners
							// get PLAYLIST_EXPANDED before the save finishes.
							savePlaylist(playlist, filenameNm);
						}
					}
					else
					{
						// Report that an error occurred.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(actionNm))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filenameNm = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null current Playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filenameNm);
			}
			else if (ACTION_CANCEL.equals(actionNm))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String actionNm = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancelling
			// takes effect while the worker is still busy with an earlier task.
			if (ACTION_CANCEL.equals(actionNm))
			{
				// Nothing in this class resets this flag, so later intents handled by the same
				// instance see it as set.
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist from a file.
	 * @param filenameNm - String containing the name of the file to load.
	 * @param maxAgeMillis - maximum age in milliseconds (0 for unlimited age).
	 * @return a Playlist object, or null if the file could not be loaded.
	 */
	private Playlist loadPlaylist(final String filenameNm, final long maxAgeMillis)
	{
		Playlist playlst = null;
		// Kept in a field so a cancel from the main thread can reach the running loader.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// Get current time in milliseconds since 1970
				final long epochTime = System.currentTimeMillis();
				// Open the playlist file.
				playlistFile.load(this, filenameNm);
				// A loader that fails without throwing sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Check age of playlist file.
					final long age = epochTime - playlistFile.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						// A negative age means the file's timestamp is in the future. Example:
						// with a limit of 86400000 ms, a file written 90000000 ms ago is STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The Playlist is read only after the age check passes.
						playlst = playlistFile.read(this);
						setStatus(playlistFile.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Set the status to indicate that there was no playlist file present.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Set the status to indicate an error
				e.printStackTrace();
				// FileNotFoundException extends IOException, so its catch must stay first or a
				// missing file would report ERROR_LOADING instead of NOT_FOUND.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlst;
	}

	/**
	 * Saves a Playlist.
	 * @param playlst - Playlist to save.
	 * @param filenameNm - String containing the name of the file to save to.
	 */
	private void savePlaylist(final Playlist playlst, final String filenameNm)
	{
		// Save the playlist.
		if (playlst == null || filenameNm == null || "".equals(filenameNm))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameNm, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; while status is SAVING, onDestroy leaves this loader
			// running.
			playlistFile = new Playlist.PlaylistLoader(playlst);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filenameNm);
					setStatus(PlaylistStatus.SAVED);

					// Notify if the playlist has been saved.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filenameNm);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filenameNm, null);
				}
			}
		}
	}

	/**
	 * Sets the current Playlist's status.
	 * @param status - a PlaylistStatus object to be recorded.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The field feeds broadcasts from this instance; the preference feeds the static getters
		// used elsewhere.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREF_BUNDLE, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Generates a broadcast notifying that an error occurred.
	 * @param filenameNm - String containing the name of the file associated with the error.
	 * @param playlistId - String containing the id of the Playlist associated with the error.
	 */
	private void broadcastError(final String filenameNm, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always sent; filename and playlist id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filenameNm != null)
		{
			intent.putExtra(EXTRA_FILENAME, filenameNm);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
}
