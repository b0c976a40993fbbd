/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on a
 * worker thread, and reports each outcome with a broadcast. Each request records its progress as a
 * PlaylistStatus, kept both in a volatile field and in private shared preferences, so the static
 * getStatus helpers let other components poll it without binding to the service. A successful load
 * or expand becomes the static currentPlaylist, which a later EXPAND or SAVE works on, so a LOAD
 * or setCurrentPlaylist call must come first. A CANCEL intent is caught in onStartCommand on the
 * main thread, where it flags the loader or expander that the worker thread is using.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292463_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus; the error and not-loaded broadcasts report its name, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work; loader holds whichever load or save ran most
     * recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by CANCEL and read by the worker thread when it decides how to report
     * a load or expand.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared with other code in the package and is not tied to one service
     * instance; it changes only on a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio292463_PlaylistManager() {
        super("Audio292463_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the status last committed by setStatus, possibly from another component; returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = 
    		context.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
        	if (prefs.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
    	return status;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, since an expand can end with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
            // CANCEL is handled here, before the intent is queued, because onHandleIntent runs
            // intents one after another and would only see CANCEL after the running load or expand
            // had finished.
            if ("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
            	// Stopping the service also reaches onDestroy, which cancels anything still
            	// running or pending.
            	stopSelf();
            }
        }
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// A loader used for saving is left alone, so a save in progress is not cut short when the
    	// service stops.
    	if (status != PlaylistStatus.SAVING) {
	    	if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
	    }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                // With the default of 86,400,000 ms, a file stamped 90,000,000 ms ago is reported
                // as STALE; a value of 0 or less turns the age check off in loadPlaylist.
                long maxAge = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);	// Default: 1 day.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals wins over the load result, so a cancelled
                    // load is reported as CANCELLED_LOADING even if a playlist came back.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast a message indicating the playlist has been loaded.
                        	if (playlist != null) {
                        		Intent i = new Intent();
                        		i.setAction("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        		i.addCategory(Intent.CATEGORY_DEFAULT);
                        		// Only a successful load replaces the shared playlist; every
                        		// failure path leaves the previous one in place.
                        		currentPlaylist = playlist;
                        		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                        		sendBroadcast(i);
                        	}
                        } else {
                        	Intent i = new Intent();
                    		i.setAction("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    		i.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
                    		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
                    		sendBroadcast(i);
                    	}
                    } else {
                        // loadPlaylist leaves the status at LOADING after a cancel, so it is set
                        // here before the error broadcast reads it.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources res;
                // Copied to a local variable so the whole expand works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist currentPl = currentPlaylist;
                if (currentPl != null) {
                    String id = currentPl.id;
                    // A missing resource id defaults to 0, which is then passed to getStringArray
                    // as it stands.
                    int filesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty file name and the flag; a missing file name
                    // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        // Ends here, so the cancelled request is not reported a second time as
                        // ERROR_EXPANDING below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPl.id);
                        return;
                    } else if ((res = getResources()) != null) {
                    	expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
                    	if (expander != null) {
                    		String[] files = res.getStringArray(filesResId);
                    		String[] titles = res.getStringArray(titlesResId);
                    		String[] descriptions = res.getStringArray(descriptionsResId);
                    		String[] trackTypes = res.getStringArray(trackTypesResId);
                    		// The expanded playlist keeps the id, name and play settings of the
                    		// current one; only the track data comes from the resource arrays.
                    		expander.description = currentPl.description;
                    		expander.className = currentPl.className;
                    		expander.shuffleMode = currentPl.shuffleMode;
                    		expander.repeatMode = currentPl.repeatMode;
                    		expander.expandMode = currentPl.expandMode;
                    		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    	}
                    }
                    // A cancel during expand is checked before the result, so a partly built
                    // playlist is never published.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast a message indicating the playlist has been expanded.
                        if (playlist != null) {
                        	Intent i = new Intent();
                    		i.setAction("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    		i.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = playlist;
                    		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    		sendBroadcast(i);
                    	}
                        // Runs after the EXPANDED broadcast, so listeners see EXPANDED and then
                        // SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                        	savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
            	// Saves whatever playlist is current; with none loaded, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.action.CANCEL".equals(action)) {
            	// The loader or expander should not be running in the service thread so do
            	// not attempt to communicate with them here.
            	// We have to handle this action in onStartCommand().
            }
        }
    }

    /**
     * Loads the playlist stored under the given file name. Returns null if it is
     * missing, older than maxAge (when maxAge is positive) or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading starts so that a CANCEL arriving on the main thread
        // can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	        	// Taken before the load, so the age is measured from the time of the request
	        	// rather than from the end of reading.
	        	long now = System.currentTimeMillis();
	            loader.load(Audio292463_PlaylistManager.this, filename);
	            // After a cancel the status stays LOADING here and onHandleIntent reports it; a
	            // failure sets ERROR_LOADING and onHandleIntent sends PLAYLIST_NOT_LOADED.
	            if (loader.isCancelled() || loader.hasFailed()) {
	            	// Do not report a normal status change.
	            	if (loader.hasFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
	            } else {
	            	long fileDate = loader.timestamp;
	            	long age = now - fileDate;
	            	// A negative age means the file time lies in the future; for example, a stamp
	            	// 5,000 ms ahead gives age -5000 and is treated as STALE whenever maxAge is
	            	// positive.
	            	if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
	            		setStatus(PlaylistStatus.STALE);
	            	} else {
		            	// The file is read only after the age test passes, so a stale file is
		            	// never parsed.
		            	playlist = loader.read(Audio292463_PlaylistManager.this);
		            	setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
	            	}
	            }
	        } catch (FileNotFoundException e) {
	        	// Fail silently.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Replaces the loader field with one wrapping the playlist, which is why onDestroy
	    	// must not cancel it while the status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
	    		loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            // Broadcast a message indicating the playlist has been saved.
        		Intent i = new Intent();
        		i.setAction("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_SAVED");
        		i.addCategory(Intent.CATEGORY_DEFAULT);
        		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
        		sendBroadcast(i);
        		// Returning here skips the shared ERROR_SAVING path below, which handles both
        		// rejected arguments and write failures.
        		return;
	        } catch (IOException e1) {
	        	e1.printStackTrace();
	        }
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	sendErrorBroadcast(filename, null);
    }
    
    /**
     * The field is set first so any broadcast sent afterwards reports the new status even before
     * the preferences are written.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = 
    		this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("STATUS", status.name());
            	// commit writes synchronously, so a getStatus call made after setStatus returns
            	// already sees the new value.
            	editor.commit();
            }
        }
    }
    
    /**
     * Always carries the current status name; the file name and playlist id are added only when
     * known, so receivers must allow either one to be missing.
     */
    private void sendErrorBroadcast(String filename, String id) {
    	Intent i = new Intent();
		i.setAction("com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename); 
		}
		if (id != null) {
			i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(i);
    }

}
