/*
 * Runs playlist work on a background worker thread: each queued intent loads a playlist file,
 * expands the in-memory playlist with tracks from string-array resources, or saves it, and each
 * outcome is announced as a broadcast. The latest playlist sits in a static field shared with
 * other code in the process, and an EXPAND or SAVE request acts on whatever an earlier load or
 * expansion left there. Each state change is written to private SharedPreferences before the
 * matching broadcast goes out, so receivers can read it back through the static status queries. A
 * CANCEL intent is acted on at once in onStartCommand, which flags the job and signals the active
 * loader or expander.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistExpander;
import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292481_PlaylistManager extends IntentService {

	// Intent Actions
	public final static String ACTION_LOAD    = "com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND  = "com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE    = "com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL  = "com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.action.CANCEL";
	
	// Intent Extras
	public final static String EXTRA_FILENAME                   = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_STATUS                     = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	public final static String EXTRA_MAX_AGE_MILLISECS          = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID               = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID              = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID        = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID         = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING       = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID                = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcast Messages
	public final static String ACTION_PLAYLIST_LOADED     = "com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED   = "com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED      = "com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String ACTION_PLAYLIST_ERROR      = "com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.ERROR";

	/**
	 * Playlist produced by the last successful load or expansion, and null until then. It is
	 * static, so it is shared beyond a single service instance.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Copy of the persisted status, read by broadcastError and the load path without going back to
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile. Nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader or expander of the current job is kept in a field so that a cancel arriving on
	 * another thread can reach it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Audio292481_PlaylistManager() {
		super("Audio292481_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Reads the status last committed by setStatus, or returns UNKNOWN if the key was never
	 * written. It needs only a context, so callers do not have to bind to the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager",
			Activity.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand request may
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {

		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {

		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {

		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows. Receivers that call getStatus therefore see the outcome they are being told about.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager",
			Activity.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
			this.loader = new PlaylistLoader();
			if (loader != null) {
				try {
					// The time is taken before load, so the age is measured from when the request
					// began.
					long now = System.currentTimeMillis();
					this.loader.load(this, filename);
					if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
						// A non-positive max age accepts a playlist of any age
						long age = now - this.loader.timestamp;
						// With the default max age of 86400000 ms, a playlist stamped two hours
						// earlier has age 7200000 and is read. One stamped two days earlier, or
						// stamped after now (negative age), is marked STALE and null is returned.
						if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
							playlist = this.loader.read(this);
							// read can fail on its own, so hasFailed is checked again. Whatever
							// read returned is still handed back.
							setStatus(this.loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				catch (FileNotFoundException ex) {
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		return playlist;
	}

	private void broadcastError(String filename, String playlistId) {

		final Intent response = new Intent();
		response.setAction(ACTION_PLAYLIST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller already set, so receivers can tell which failure this is.
		response.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			response.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(response);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent response = new Intent();
					response.setAction(ACTION_PLAYLIST_SAVED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(response);
					// Returning here keeps the success path from falling through to the error
					// report below.
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy on the worker thread.
			// The cancel therefore acts through the shared volatile fields instead of waiting in
			// the queue.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
            }
        }
		// The superclass still queues the cancel intent, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish. Only a loader that is running or pending is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && this.loader != null
			&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null
			&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist result = null;
		final String action;

		// Intents without an action are dropped with no status change and no broadcast.
		if (intent == null
			|| (action = intent.getAction()) == null) {
			return;
		}

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				86400000L);
			if (filename != null && !"".equals(filename)) {
				result = loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancel signals overrides the result. The job is reported as
				// CANCELLED_LOADING and the shared playlist is left as it was, even if a playlist
				// was read.
				if (!cancelled && (this.loader == null || (!this.loader.isCancelled()))
					&& (this.expander == null || (!this.expander.isCancelled()))) {
					if (result != null) {
						if (result != null) {
							final Intent response = new Intent();
							response.setAction(ACTION_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							response.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(response);
						}
					}
					else {
						// No playlist and no cancel means EXTRA_STATUS carries the reason
						// loadPlaylist set, such as STALE or NOT_FOUND.
						final Intent response = new Intent();
						response.setAction(ACTION_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(response);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else {
				// A null or empty filename is a loading error, and the loader is never created.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			boolean shouldSave = false;
			Playlist playlist;
			final Resources r = getResources();
			// Expansion works on the playlist left by an earlier load or expansion. With none,
			// ERROR_EXPANDING is broadcast without an id.
			if ((playlist = currentPlaylist) != null) {
				final String playlistId = playlist.id;
				// Each id defaults to 0 when its extra is absent, so the caller must supply all
				// four array resources.
				final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
				final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test. If the save flag is set, savePlaylist then
				// reports ERROR_SAVING after the expansion succeeds.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					shouldSave = true;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					result = null;
					// Ends here, so the cancelled request is not reported a second time as
					// ERROR_EXPANDING below.
					return;
				}
				else if (playlist == null || r == null) {
					result = null;
				}
				else {
					// The expander is seeded with the current playlist's settings, so the built
					// playlist keeps its description, class name, and shuffle, repeat and expand
					// modes.
					this.expander = new PlaylistExpander(playlist.id, playlist.name);
					if (this.expander != null) {
						final String[] newFiles        = r.getStringArray(filesResId);
						final String[] newTitles       = r.getStringArray(titlesResId);
						final String[] newDescriptions = r.getStringArray(descriptionsResId);
						final String[] newTrackTypes   = r.getStringArray(trackTypesResId);
						this.expander.description = playlist.description;
						this.expander.className = playlist.className;
						this.expander.shuffleMode = playlist.shuffleMode;
						this.expander.repeatMode = playlist.repeatMode;
						this.expander.expandMode = playlist.expandMode;
						result = this.expander.expand(
							newFiles, newTitles, newDescriptions, newTrackTypes).build();
					}
				}
				// Checked first, so a cancel during expansion is reported as CANCELLED_EXPANDING
				// whatever expand returned.
				if ((this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (result != null) {

					setStatus(PlaylistStatus.EXPANDED);

					if (result != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast, so
						// receivers that call getCurrentPlaylist get the new one.
						currentPlaylist = result;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (shouldSave) {
						savePlaylist(result, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is current. If none is set, savePlaylist reports
			// ERROR_SAVING.
			result = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(result, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand()
		}
	}
}
