/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting each step as a status name in private SharedPreferences and as broadcasts.
 * onHandleIntent sends LOAD, EXPAND and SAVE requests to loadPlaylist, the expander and
 * savePlaylist. Results land in the static currentPlaylist, which EXPAND and SAVE read, so a
 * successful LOAD or a setCurrentPlaylist call must come first. CANCEL is handled in
 * onStartCommand on the main thread, so it can flag and stop the loader or expander of a request
 * still running. The static helpers read the stored status, so other components can poll progress
 * without binding.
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

public class Audio292488_PlaylistManager extends IntentService{

	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty; it is replaced only after a successful LOAD or EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL request and never cleared, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio292488_PlaylistManager(){
		super("Audio292488_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
  /**
   * Returns the playlist only when the load succeeds and is fresh; on cancel, failure, staleness
   * or a missing file it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis){
    Playlist retval = null;
    loader = new Playlist.PlaylistLoader();

    if (loader == null){
      return retval;
    }
    
    try{
      // now is taken before load, so time spent loading does not count toward the age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      // On cancel the status stays LOADING and null is returned; a loader error sets ERROR_LOADING.
      if (!loader.isCancelled() && !loader.hasFailed()){
        // With the default maximum of 86,400,000 ms, a timestamp 90,000,000 ms before now is
        // STALE. A timestamp later than now gives a negative age and is also STALE, so nothing is
        // read.
        long ageMillis = now - loader.timestamp;
        // A non-positive max age disables the staleness check
        if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)){
          setStatus(PlaylistStatus.STALE);
        }else{
          // hasFailed is checked again because read itself may fail; the status then becomes
          // ERROR_LOADING, but whatever read returned is still returned.
          retval = loader.read(this);
          setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
        }
      }else if (loader.hasFailed()){
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return retval;
  }

  /**
   * Gives the last status committed by any instance, or UNKNOWN if none was ever written; a stored
   * string that names no PlaylistStatus constant makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper context){
  	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
  	
  	SharedPreferences prefs = context
  		.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager", Context.MODE_PRIVATE);
  	
  	if (prefs != null && prefs.contains("STATUS")){
  		retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  	}

    return retval;
  }
  
  static void setCurrentPlaylist(Playlist playlist){
  	currentPlaylist = playlist;
  }
  
  /**
   * Replaces the loader field, so a CANCEL during the save reaches this saving loader. A null
   * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an ERROR
   * broadcast; only success sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename){
    boolean doBroadcast = true;
    
  	if (playlist != null && filename != null && !"".equals(filename)){
      setStatus(PlaylistStatus.SAVING);
  		loader = new Playlist.PlaylistLoader(playlist);

  		if (loader == null){
  		  return;
  		}

	  	try {
	  	  loader.save(this, filename);
	      setStatus(PlaylistStatus.SAVED);
	  	} catch (IOException e) {
	  	  e.printStackTrace();
	  	  doBroadcast = false;
	  	}
  	}else{
  	  doBroadcast = false;
  	}
  	
  	if (doBroadcast){
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(broadcastIntent);
  	}else{
  	  setStatus(PlaylistStatus.ERROR_SAVING);
  	  broadcastError(filename, null);
  	}
  }

  /**
   * The field is set before the write so callers and broadcastError see the new value. commit
   * writes synchronously, so readStatus returns this value as soon as the call returns.
   */
  private void setStatus(PlaylistStatus status){
  	this.status = status;
  	
  	SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager", Context.MODE_PRIVATE);

  	if (prefs != null){
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null){
  	  	editor.putString("STATUS", status.name());
        editor.commit();
      }
  	}
  }

  /**
   * The STATUS extra is taken from the status field, so every caller sets the status first;
   * filename and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId){
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
    
    if (filename != null){
    	broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
    }
    
    if (playlistId != null){
    	broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    
    sendBroadcast(broadcastIntent);
  }
  
  static boolean isExpanding(ContextWrapper context){
  	return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand may
   * save afterward.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context){
  	PlaylistStatus status = readStatus(context);

  	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context){
  	PlaylistStatus status = readStatus(context);

  	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
	@Override
  public void onCreate(){
	  super.onCreate();
	}

	@Override
  public void onDestroy(){
		// A busy loader is stopped unless a save is running, so an in-progress save is not cut
		// short when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		
	  super.onDestroy();
	}
  
  @Override
  protected void onHandleIntent(Intent intent){
    if (intent != null){
      final String action = intent.getAction();
      
      if ("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.action.LOAD".equals(action)){
        // LOADING is written before the filename is checked, so pollers see the request at once.
        setStatus(PlaylistStatus.LOADING);

      	final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
      	// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
      	final long maxAgeInMillis = intent.getLongExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
      	
      	if (filename == null || "".equals(filename)){
      	  setStatus(PlaylistStatus.ERROR_LOADING);
      	  broadcastError(filename, null);
      	}else{
          final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
          
      	  if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
      	  	setStatus(PlaylistStatus.CANCELLED_LOADING);
      	    broadcastError(filename, null);
      	  }else if (playlist == null){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
      	  }else{
            if (playlist != null){
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get
              // the new playlist; status stays FRESH from loadPlaylist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
          }
      	}
      } else if ("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

      	// EXPAND works on currentPlaylist; without a prior load it ends in ERROR_EXPANDING with no
      	// playlist id.
      	Playlist playlist = currentPlaylist;
      	String playlist_id = null;
      	Playlist expanded = null;
      	
      	if (playlist != null){
      	  playlist_id = playlist.id;

          // Each of the four extras must name a string-array resource; a missing one leaves 0,
          // which is not a valid resource id, and getStringArray would throw
          // Resources.NotFoundException.
          final int filesId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesId = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME");
          // Only an empty filename turns off saving. A missing filename with the flag set still
          // reaches savePlaylist, which then reports ERROR_SAVING.
          final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
  	  	
  	  	if (cancelled){
  	  		// Ends here, so the cancelled request is not reported a second time as
  	  		// ERROR_EXPANDING below.
  	  		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  	      broadcastError(null /* filename */, playlist.id);
  	      return;
  	  	}else if (playlist != null){
	        Resources resources = getResources();
		    	
	        if (resources != null){
	          expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

	          if (expander != null){
		          final String[] files = resources.getStringArray(filesId);
		          final String[] titles = resources.getStringArray(titlesId);
		          final String[] descriptions = resources.getStringArray(descriptionsId);
		          final String[] trackTypes = resources.getStringArray(trackTypesId);
		          
		          // Metadata is copied from the current playlist, so the built playlist keeps its
		          // id, name, description and modes; only the tracks come from the resource
		          // arrays.
		          expander.description = playlist.description;
                  expander.className = playlist.className;
                  expander.shuffleMode = playlist.shuffleMode;
                  expander.repeatMode = playlist.repeatMode;
                  expander.expandMode = playlist.expandMode;
		          
		          expanded = expander.expand(files, titles, descriptions, trackTypes).build();
	          }
	        }
  	  	}
  	  	
        // A CANCEL that arrives during expand calls expander.cancel from onStartCommand, and the
        // cancellation is detected here.
        if (expander != null && expander.isCancelled()){
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null /* filename */, playlist_id);
        }else if (expanded == null){
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null /* filename */, playlist_id);
        }else{
        	setStatus(PlaylistStatus.EXPANDED);

          if (expanded != null){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status runs EXPANDED, then SAVING, then SAVED or ERROR_SAVING, so
            // PLAYLIST_EXPANDED is always sent before any save broadcast.
            currentPlaylist = expanded;
            broadcastIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            sendBroadcast(broadcastIntent);
          }

          if (saveAfterExpanding){
          	savePlaylist(expanded, filename);
          }
        }
      	}else{
      	  setStatus(PlaylistStatus.ERROR_EXPANDING);
      	  broadcastError(null /* filename */, null /* playlist id */);
      	}
      } else if ("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist writes SAVING again, but only when its arguments pass its checks.
        setStatus(PlaylistStatus.SAVING);

      	savePlaylist(currentPlaylist,
      			intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME"));
      } else if ("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.action.CANCEL".equals(action)) {
  		  // Cancellation is handled in onStartCommand
      }
    }
  }  
	
	@Override
  public int onStartCommand(Intent intent, int flags, int startId){
  	// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
  	// while an earlier request is still inside onHandleIntent.
  	if ( 
  	    intent != null && 
  	    "com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.action.CANCEL".equals(intent.getAction())
  	)
  	{
  		cancelled = true;
  		
		  if (loader != null){
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		  }
		  
		  if (expander != null){
		    expander.cancel();
		  }
		  
		  stopSelf();
  	}
  	
  	// Every intent, CANCEL included, is still passed on and queued; the CANCEL branch in
  	// onHandleIntent does nothing.
  	return super.onStartCommand(intent, flags, startId);
  }
	
}
