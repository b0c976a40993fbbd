/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A load reads a saved file through
 * Playlist.PlaylistLoader and rejects it if it is too old; on success it stores the result in the
 * static currentPlaylist. An expand builds a new playlist from that current one and four
 * string-array resources, and can then save it. A save writes the current playlist to a named
 * file. Each step's PlaylistStatus goes into a field and into private shared preferences, so the
 * static helpers can read it from any context. Cancel requests are handled in onStartCommand on
 * the main thread by setting flags that the worker checks.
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

public class Audio292439_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile. A save replaces it with a loader that wraps the playlist being written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request and checked after a load and before an expansion. No code in this
	 * class resets it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the last value passed to setStatus. Every broadcast that carries a status extra reads
	 * it from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives this service instance; other components read it through
	 * getCurrentPlaylist, and both expansion and ACTION_SAVE start from it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio292439_PlaylistManager() {
		super("Audio292439_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// This runs on the main thread even while onHandleIntent is busy with an earlier
			// request, so the cancel reaches a load or expansion in progress instead of waiting in
			// the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					// Sets the loader's state directly. onHandleIntent checks the flag and
					// isCancelled() after loadPlaylist returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is the one writing the file, so it is left alone. In every
		// other status, a pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename                    = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent. Zero or a negative value turns
				// the age check off in loadPlaylist.
				long   maxAgeMillisecs             = intent.getLongExtra(Audio292439_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Any one of the three signals counts as a cancel, whatever loadPlaylist
					// returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or FRESH if read gave null.
						if (playlist == null) {
							final Intent bcastIntent = new Intent();
			    			bcastIntent.setAction(Audio292439_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			    			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			bcastIntent.putExtra(EXTRA_STATUS, status.name());
			    			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			    			sendBroadcast(bcastIntent);
						}
						
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
			    			bcastIntent.setAction(Audio292439_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			    			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Stored before the broadcast, so a receiver that calls
			    			// getCurrentPlaylist gets the new playlist. The filename is the only
			    			// extra.
			    			Audio292439_PlaylistManager.currentPlaylist = playlist;
			    			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			    			sendBroadcast(bcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist oldPlaylist = Audio292439_PlaylistManager.currentPlaylist;
				Playlist newPlaylist = null;
				boolean saveAfter = false;
				
				if (oldPlaylist != null) {
					final String idOfExpandedPlaylist = oldPlaylist.id;
					
					final int allFilesResId           = intent.getIntExtra(Audio292439_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int allTitlesResId          = intent.getIntExtra(Audio292439_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int allDescriptionsResId    = intent.getIntExtra(Audio292439_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int allTrackTypesResId      = intent.getIntExtra(Audio292439_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameAfterSave    = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpansion  = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filenameAfterSave);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, idOfExpandedPlaylist);
						// Ends here, so the cancelled request is not reported a second time as
						// ERROR_EXPANDING below.
						return;
					}
					else {
						if (oldPlaylist != null) {
							final Resources res = this.getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									final String[] allFiles		  = res.getStringArray(allFilesResId);
									final String[] allTitles	  = res.getStringArray(allTitlesResId);
									final String[] allDescriptions = res.getStringArray(allDescriptionsResId);
									final String[] allTrackTypes   = res.getStringArray(allTrackTypesResId);
									
									// Copied from the old playlist so the expanded one keeps its
									// description, the screen's class name and the modes.
									expander.description = oldPlaylist.description;
									expander.className = oldPlaylist.className;
									expander.shuffleMode = oldPlaylist.shuffleMode;
									expander.repeatMode = oldPlaylist.repeatMode;
									expander.expandMode = oldPlaylist.expandMode;
									
									newPlaylist = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
									saveAfter = saveAfterExpansion;
								}
							}
						}
					}
					
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, idOfExpandedPlaylist);
					}
					else {
						if (newPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, idOfExpandedPlaylist);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								final Intent bcastIntent = new Intent();
								bcastIntent.setAction(Audio292439_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before receivers
								// are told its id.
								Audio292439_PlaylistManager.currentPlaylist = newPlaylist;
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								sendBroadcast(bcastIntent);
							}
							
							if (saveAfter) {
								// Runs after the EXPANDED broadcast, so the status then moves on
								// to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filenameAfterSave);
							}
						}
					}
				}
				else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whichever playlist is current when this request is handled, not when it
				// was sent.
				Playlist playlistToSave        = Audio292439_PlaylistManager.currentPlaylist;
				final String savedPlaylistName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, savedPlaylistName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Stored with commit(), which writes synchronously, so a getStatus call made after this
		// returns sees the new value.
		status = newStatus;
		
		final SharedPreferences sp = this.getSharedPreferences(Audio292439_PlaylistManager.PREFSFILENAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREFKEY_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status rather than the field, so any component with a context can use
	 * it. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = context.getSharedPreferences(Audio292439_PlaylistManager.PREFSFILENAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREFKEY_STATUS)) {
				final String statusName = sp.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// setStatus stores enum names, which valueOf turns back into constants. A name
				// that matches no constant would throw IllegalArgumentException.
				retval = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return retval;
	}
	
	/**
	 * Uses the status field as it stands, so each caller sets the failure status first. The
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(Audio292439_PlaylistManager.BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus currStatus = getStatus(context);
		return (currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus currStatus = getStatus(context);
		return (currStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Counts EXPANDING as saving as well, since an expansion can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus currStatus = getStatus(context);
		return (currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null unless the file was read, is not cancelled or failed, and is fresh enough.
	 * Cancellation leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						// With the default of 86,400,000 ms, a file stamped 25 hours ago has age
						// 90,000,000 and is STALE. A timestamp in the future gives a negative age
						// and is STALE too. In both cases the file is not read.
						if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = loader.read(this);
							// read can fail on its own, so hasFailed is checked again after it.
							setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass of it; a missing file gets
				// its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String savedPlaylistName) {
		// With no playlist or no name, nothing is written, and the error broadcast carries
		// whatever name was given.
		if (playlistToSave == null || savedPlaylistName == null || "".equals(savedPlaylistName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedPlaylistName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so onDestroy sees this loader while the status is SAVING
			// and does not cancel it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			
			if (loader == null) {
				// nothing to do
			}
			else {
				try {
					loader.save(this, savedPlaylistName);
					
					// Reached only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					
					final Intent bcastIntent = new Intent();
	    			bcastIntent.setAction(Audio292439_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			bcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistName);
	    			sendBroadcast(bcastIntent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
	            	setStatus(PlaylistStatus.ERROR_SAVING);
	            	broadcastError(savedPlaylistName, null);
				}
			}
		}
	}

	/**
	 * Broadcast actions; every broadcast here is sent with CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PLAYLIST_LOADED        = "com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED      = "com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED         = "com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR                  = "com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.ERROR";
    
    /**
     * Private preferences file that holds the STATUS key written by setStatus.
     */
    private static final String PREFSFILENAME_PLAYLIST_MANAGER = "com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager";
    private static final String PREFKEY_STATUS              = "STATUS";
	
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS    = 86400000L;
	
    /**
     * Actions handled by onHandleIntent, except ACTION_CANCEL, which onStartCommand acts on.
     */
    private static final String ACTION_LOAD                 = "com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND               = "com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE                 = "com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL               = "com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.action.CANCEL";
    
	/**
	 * Unlike the action and broadcast names, the extra keys leave out Audio292439 from their
	 * prefix.
	 */
	private static final String EXTRA_STATUS                = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID           = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME              = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID          = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
