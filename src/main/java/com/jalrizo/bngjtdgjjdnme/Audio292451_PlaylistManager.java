/*
 * An IntentService that loads, expands and saves one shared playlist when it receives action
 * intents, and reports each outcome by broadcast. onHandleIntent runs on the worker thread and
 * handles LOAD, EXPAND and SAVE one at a time. LOAD goes through loadPlaylist, EXPAND builds a new
 * playlist from four string-array resources and may go on to savePlaylist, and SAVE writes the
 * current playlist. Every status change goes through setStatus, which stores it in
 * SharedPreferences so the static readStatus-based helpers can query it. CANCEL is caught in
 * onStartCommand on the main thread, which sets flags on the loader and expander fields that the
 * worker is using.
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

public class Audio292451_PlaylistManager extends IntentService {

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio292451_PlaylistManager() {
		super("Audio292451_PlaylistManager");
	}

	// This is the one and only playlist that Audio292451_PlaylistManager supports
	private static Playlist currentPlaylist = null;

	// The playlist loading object associated with the current playlist
	private volatile Playlist.PlaylistLoader loader;

	// The playlist expanding object associated with the current playlist
	private volatile Playlist.PlaylistExpander expander;

	// Status is only set through setStatus(), which also persists it
	// to the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set once a cancel request has been received
	private volatile boolean cancelled = false;



	//
	// Loads the playlist from the given file; a playlist older than maxAge
	// (when maxAge is positive) is reported as stale and not returned
	//
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Returns null whenever the status is not FRESH. That covers stale, missing or unreadable
		// files, a loader that failed, and a loader that was cancelled, where the status stays as
		// set by the caller.
		Playlist playlist = null;

		// The loader is kept in a field rather than a local so that onStartCommand and onDestroy
		// can mark it CANCELLED while load is still running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request. With the default maxAge of 86,400,000 ms, a file stamped 25 hours
				// earlier gives ageMillis 90,000,000 and is reported STALE. A timestamp in the
				// future gives a negative age and is also STALE.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = timeNow - loader.timestamp;
					// A maxAge of zero or less turns off the age check, so any successfully loaded
					// file is read.
					if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge)) {
						playlist = loader.read(this);
						// The failure flag is checked again after read, so a failure during
						// reading sets ERROR_LOADING instead of FRESH.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}


		return playlist;
	}



	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and the STATUS key must match the ones setStatus writes.
		SharedPreferences prefs = context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The playlist is held in a static field, so it outlives any one service instance and is
	 * shared by all callers in the process.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if  (playlist != null && filename != null && filename.equals("") == false) {

			setStatus(PlaylistStatus.SAVING);

			//
			// We need a loader instance to do this
			//
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent savedIntent = new Intent();
				savedIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);

				// Returning here keeps a successful save from reaching the ERROR_SAVING path
				// below.
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}

		// Reached when the arguments are invalid or when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated before the preferences, and commit writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the status field, so callers set the status before calling
	 * this. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		final Intent intent = new Intent();
		intent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS",  status.name());
		if (filename != null) {
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",  filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID",  playlistId);
		}
		sendBroadcast(intent);
	}


	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving here; an EXPAND request with SAVE_AFTER_EXPANDING ends in
	 * savePlaylist.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}










	///////
	/////// INTENTSERVICE (MESSAGE PUMP) METHODS
	///////








	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is left running, so stopping the service does
		// not mark it cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}




	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				// With a null or empty filename no load is tried, and only the error broadcast is
				// sent.
				if  (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename ,null);
				}
				else {
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was loaded, and the loaded playlist is then dropped.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					//
					// Cancel was requested before or during loading
					//
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename ,null);
					} else {
						if (loadedPlaylist != null) {
							//
							// Loaded: publish it as the current playlist
							//
							if (loadedPlaylist != null) {
								final Intent intentLoaded = new Intent();
								intentLoaded.setAction("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on a successful,
								// uncancelled load.
								currentPlaylist = loadedPlaylist;
								intentLoaded.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(intentLoaded);
							}
						}
						else {
							//
							// Error
							//
							final Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the reason set during loading: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intentNotLoaded.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
							intentNotLoaded.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentNotLoaded);
						}
					}
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.action.EXPAND".equals(action)) {

				// The status is set before the current playlist is checked, so even the
				// no-playlist path first passes through EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Each id names a string-array resource. The four arrays go to expand in the
					// order files, titles, descriptions, track types.
					final int filesId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is true and the filename is not empty. A
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !("".equals(filename)) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander is stored in the field so that a CANCEL handled in
								// onStartCommand can call cancel on it during expand.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {

									final String[] files = resources.getStringArray(filesId);
									final String[] titles = resources.getStringArray(titlesId);
									final String[] descriptions = resources.getStringArray(descriptionsId);
									final String[] trackTypes = resources.getStringArray(trackTypesId);

									//
									// NOW PASS ON PROPERTIES OF THE *ORIGINAL* PLAYLIST TO THE *EXPANDED* PLAYLIST
									//
									expander.description = playlist.description;
									expander.className = playlist.className;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expander.expandMode = playlist.expandMode;

									// expand fills the expander from the arrays, and build
									// produces the new playlist.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					//
					// Check if caller requested to cancel
					//
					if (expander != null && expander.isCancelled()) {
						// The cancel check comes before the success check, so a playlist built
						// after a cancel is discarded and not published.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					//
					// Check if expand succeded
					//
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent intentExpanded = new Intent();
							intentExpanded.setAction("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one before any save, so a
							// later SAVE request writes the expanded version.
							currentPlaylist = expandedPlaylist;
							intentExpanded.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(intentExpanded);
						}
						if (save)  {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
							// stored status ends as a save status, not EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					//
					// Else expand failed for non-cancel reason
					//
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Reached when no playlist has been published by a LOAD, an EXPAND or
					// setCurrentPlaylist. The error broadcast carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.action.SAVE".equals(action)) {

				// savePlaylist sets SAVING again itself when its arguments are valid, and
				// otherwise replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here: cancelling is handled in onStartCommand
			}
		}
	}


	//
	// Cancel requests are handled here, as soon as they arrive
	//
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag and loader state are volatile fields, so the worker thread running
				// onHandleIntent sees the change.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf stops the service, which leads to onDestroy cancelling any loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		// super still queues the CANCEL intent for onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


}
