/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. The loaded or expanded playlist is kept in a static
 * field, which other code reads and replaces through the static getter and setter. Progress is
 * written as a PlaylistStatus name to private shared preferences, so the static status queries can
 * read it from any context. A cancel intent is caught in onStartCommand on the main thread, which
 * sets a volatile flag and cancels the running loader or expander; the worker thread checks both
 * after each step.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistExpander;
import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistLoader;
import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292419_PlaylistManager extends IntentService {

	/* ============================ VARIABLES ============================*/

	// name of shared prefs file for storing manager's state
	private static final String SHARED_PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager";

	// some action and extra names
	private static final String ACTION_LOAD_PLAYLIST = "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured unless the filename extra is an empty string; the expanded playlist is then saved
	 * within the same request.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Defaults to 86,400,000 milliseconds (one day) when the extra is absent.
	 */
	private static final String EXTRA_MAX_AGE = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// broadcast action names
	private static final String ACTION_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by every instance of the service in the process, so a playlist stays available after
	 * the service is destroyed between requests.
	 */
	private static Playlist currentPlaylist = null;

	// prop for keeping track of whether the current operation has been cancelled
	private volatile boolean cancelled = false;

	// props for any running loader or expander
	private volatile PlaylistLoader loader = null;
	/**
	 * Like cancelled and loader above, this is volatile because onStartCommand and onDestroy touch
	 * it on the main thread while onHandleIntent uses it on the worker thread; each expand request
	 * replaces it.
	 */
	private volatile PlaylistExpander expander = null;

	// keep track of current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* ========================= CONSTRUCTOR(S) ===========================*/

	public Audio292419_PlaylistManager() {
		super("Audio292419_PlaylistManager");
	}

	/* ====================== GETTERS AND SETTERS =======================*/

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * These checks read the persisted status rather than an instance field, so any context can
	 * call them without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/* ======================= INSTANCE METHODS ======================*/

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (null != loader) {
			try {
				// The clock is read before loading, so the time the load itself takes does not
				// count toward the age.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the one-day default of 86,400,000: a playlist stamped two hours
					// before start has age 7,200,000 and is read as FRESH, while one stamped 25
					// hours before is STALE and null is returned. A timestamp later than start
					// gives a negative age, which is rejected unless maxAge is zero or less.
					long age = (start - loader.timestamp);
					// a max age of zero or less accepts a saved playlist of any age
					if (maxAge <= 0L || ((age >= 0L) && age <= maxAge)) {
						result = loader.read(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave != null && (filename != null && !("".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(toSave);
			if (null == loader)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the instance field and persists the name with commit, which writes synchronously on the
	 * calling thread, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller has just set, so setStatus must be called before this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/* ========================= OVERRIDDEN METHODS ====================*/

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled; otherwise the loader is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && (loader != null && (loader.isRunning() || loader.isPending())))
			loader.state = LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, (1000L * 60L * 60L * 24L));
				if (null != filename && !("".equals(filename))) {
					Playlist newly_loaded = loadPlaylist(filename, maxAge);
					// Cancellation takes priority over any result, so a playlist loaded just
					// before a cancel is dropped and not stored.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newly_loaded != null) {
						if (null != newly_loaded) {
							intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces the shared playlist; every other
							// path leaves the previous one in place.
							currentPlaylist = newly_loaded;
							intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent);
						}
					} else {
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						intent = new Intent();
						intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is copied to a local, so a concurrent setPlaylist cannot
				// swap it while the expand runs.
				final Playlist basis = currentPlaylist;
				if (basis != null) {
					final String id = basis.id;
					// A missing resource extra stays 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught in this method.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean save_after = !("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newly_loaded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basis.id);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					} else if (basis != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Only the id and name go into the constructor; the four arrays are
							// passed to expand, and build then produces the new Playlist.
							expander = new PlaylistExpander(basis.id, basis.name);
							if (null != expander) {
								String[] new_files = resources.getStringArray(files_res_id);
								String[] new_titles = resources.getStringArray(titles_res_id);
								String[] new_descs = resources.getStringArray(descs_res_id);
								String[] new_types = resources.getStringArray(types_res_id);
								PlaylistExpander running = expander;
								// The description, the screen's class name and the modes are
								// copied from the basis; only the track list is replaced.
								running.description = basis.description;
								running.className = basis.className;
								running.shuffleMode = basis.shuffleMode;
								running.repeatMode = basis.repeatMode;
								running.expandMode = basis.expandMode;
								newly_loaded = running.expand(new_files, new_titles, new_descs, new_types).build();
							}
						}
					}
					// The expander may be cancelled from onStartCommand or onDestroy while expand
					// runs; in that case the result is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (null != newly_loaded) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != newly_loaded) {
							intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newly_loaded;
							intent.putExtra(EXTRA_PLAYLIST_ID, newly_loaded.id);
							sendBroadcast(intent);
						}
						// The save runs after the expanded broadcast has been sent, moving status
						// from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (save_after)
							savePlaylist(newly_loaded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so it can reach a load or
			// expand that is already running on the worker thread.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (null != loader)
					loader.state = LoaderState.CANCELLED;
				if (null != expander)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
