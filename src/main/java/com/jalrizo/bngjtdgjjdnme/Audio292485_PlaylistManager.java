/*
 * A background service that loads, expands and saves one process-wide playlist held in a static
 * field, handling queued intents one at a time on the IntentService worker thread. LOAD reads a
 * file through a PlaylistLoader and rejects it when it is older than a maximum age. EXPAND builds
 * a new playlist from the current one plus four string-array resources, and can then save it. SAVE
 * writes the current playlist to a file. Each step records its status in a volatile field and
 * under "STATUS" in private shared preferences, which the static helpers read back, and announces
 * results as broadcasts. A CANCEL intent is acted on in onStartCommand, so it can stop a loader or
 * expander that the worker thread is still running.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistExpander;
import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292485_PlaylistManager extends IntentService {
	/**
	 * Shared across the process: replaced only after a successful load or expansion, and read by
	 * EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent, and checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Last value passed to setStatus; readStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio292485_PlaylistManager() {
		super("Audio292485_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so a save under way can finish; a busy
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null unless the file loads, is young enough and reads without failure; the status
	 * set here tells the caller which case applied.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) { 
		Playlist pl = null;
		
		// Load into loader instance
		loader = new PlaylistLoader();
		if (loader != null) {
			
			try {
				// Load
				final long currentTimeMillis = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// The playlist is read only when the loader is neither cancelled nor failed.
				// Otherwise pl stays null; a failure sets ERROR_LOADING, a cancel leaves the status.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Check for expiry
					final long ageMillis = currentTimeMillis - loader.timestamp;
					// A maxAgeMillis of zero or less turns expiry off, and a timestamp in the
					// future (negative age) counts as stale. With the default 86400000 ms, a file
					// stamped 25 hours ago gives ageMillis 90000000, which is greater, so the
					// result is STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {	
						pl = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// Reading can fail on its own, so hasFailed is checked again afterwards.
						pl = loader.read(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before its superclass IOException, so a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet; any stored name must match a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	static final PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * These helpers let other components poll the persisted status without talking to the service.
	 */
	static final boolean isExpanding(final ContextWrapper context) { 
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	static final boolean isLoadingOrExpanding(final ContextWrapper context) { 
		final PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING); 
	}
	static final boolean isSavingOrExpanding(final ContextWrapper context) { 
		final PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. The new loader
	 * replaces the field, so onDestroy during the save sees this loader together with status
	 * SAVING.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(Audio292485_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast
					final Intent broadcastIntent = new Intent();
					if (broadcastIntent != null) {
						broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
						Audio292485_PlaylistManager.this.sendBroadcast(broadcastIntent);
					}
					// Returning here skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		// Error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus on any thread sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the current field, so callers must call setStatus first; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		if (broadcastIntent != null) {
			broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) {
				broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
			}
			if (playlistId != null) {
				broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}			
			sendBroadcast(broadcastIntent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// Check if the intent is a cancel request
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The intent is still queued for onHandleIntent, including CANCEL, which does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean doSave = false;
		String filename = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			final Intent broadcastIntent = new Intent();
			if (broadcastIntent != null) {
				
				if ("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.action.LOAD".equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					// Defaults to one day when the extra is absent.
					final long maxAgeMillis = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
					if (filename != null && !"".equals(filename)) {
						
						// Load
						final Playlist pl = loadPlaylist(filename, maxAgeMillis);
						// Cancellation is checked first, so a cancelled load reports
						// CANCELLED_LOADING even when a playlist came back.
						if (cancelRequested || (loader != null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (pl != null) {
							// Success
							if (pl != null) {
								broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio292485_PlaylistManager.currentPlaylist = pl;
								broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Not loaded
							broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Error
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else if ("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					if (currentPlaylist != null) {
						Playlist pl = null;
						
						// The id is kept so error broadcasts name the playlist that was being
						// expanded.
						final String plid = currentPlaylist.id;
						// Each id defaults to 0, which is never a valid resource, so callers must
						// pass all four arrays.
						final int filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
						// A null filename passes this test, so doSave can be true; savePlaylist
						// then rejects the name and broadcasts ERROR_SAVING.
						doSave = !"".equals(filename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						if (cancelRequested) {
							// Ends here, so it is not reported a second time as ERROR_EXPANDING
							// below.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylist.id);
							return;
						} else if (currentPlaylist != null) {
							
							final Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// The description, screen class name and modes carry over.
									expander.description = currentPlaylist.description;
									expander.className = currentPlaylist.className;
									expander.shuffleMode = currentPlaylist.shuffleMode;
									expander.repeatMode = currentPlaylist.repeatMode;
									expander.expandMode = currentPlaylist.expandMode;
									// The expander reads the four arrays together, and build()
									// gives the new playlist.
									pl = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						
						// The expander can be cancelled by CANCEL or onDestroy while expand()
						// runs.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, plid);
						} else if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Success
							if (pl != null) {
								broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio292485_PlaylistManager.currentPlaylist = pl;
								broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", pl.id);
								sendBroadcast(broadcastIntent);
							}
							// The save follows the expanded broadcast and moves the status on to
							// SAVING, then SAVED or ERROR_SAVING.
							if (doSave) {
								savePlaylist(pl, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plid);
						}
					} else {
						// Nothing to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					
				} else if ("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.action.SAVE".equals(action)) {
					// Saves whatever currentPlaylist holds; when it is null the result is
					// ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					final Playlist pl = currentPlaylist;
					filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
					savePlaylist(pl, filename);					
				} else if ("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.action.CANCEL".equals(action)) {
					// Do nothing; the flag was already set in onStartCommand()
				}
				
				
			}	
		}
	}

}
