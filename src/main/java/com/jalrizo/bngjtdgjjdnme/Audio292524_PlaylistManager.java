/*
 * An IntentService that loads, expands and saves the shared static Playlist on its worker thread,
 * reporting each outcome by broadcast. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from four string-array resources with a
 * PlaylistExpander and can then call savePlaylist, and SAVE writes currentPlaylist. Every step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so other components
 * can query progress through the static getStatus helpers without holding the service. CANCEL is
 * acted on in onStartCommand, which flags the running loader or expander while the worker thread
 * is still busy.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio292524_PlaylistManager extends IntentService {

	/**
	 * Replaced only after a successful load or expand, just before the matching broadcast, so
	 * receivers that call getCurrentPlaylist see the new playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Reassigned by both loadPlaylist and savePlaylist; volatile so that onStartCommand and
	 * onDestroy see the instance the worker thread created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name so receivers learn which outcome occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and polled by the worker before and after each load or expand.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expand.
	 */
	static boolean isLoading( final ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}
	
	static boolean isSaving( final ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding( final ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * setStatus stores enum names, so valueOf maps the string back; a stored string that is not a
	 * constant name makes valueOf throw IllegalArgumentException. A missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus( final ContextWrapper context ) {
		
		// Open the SharedPreferences for the request context
            
        final SharedPreferences prefs =
            context.getSharedPreferences( "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager", Context.MODE_PRIVATE );
        
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Read the stored status, if there is one
        if( prefs != null ) {
        	if( prefs.contains( "STATUS" ) ) {
        		result = PlaylistStatus.valueOf(
    				prefs.getString(
    					"STATUS", PlaylistStatus.UNKNOWN.name() ) );
        	}
    	}

        return result;
    }
	
	/**
	 * The field is updated before the preference, and commit writes synchronously, so a getStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus( final PlaylistStatus newStatus ) {
		status = newStatus;

		// Open the SharedPreferences for update
        final SharedPreferences prefs =
	            getSharedPreferences(
	                "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager", Context.MODE_PRIVATE );

	    // Update the status for this Playlist, whatever it may be
	    if( prefs != null ) {
	    	final SharedPreferences.Editor editor =
	    		prefs.edit();
        	if( editor != null ) {
        		editor.putString(
	    			"STATUS", status.name() );
        		editor.commit();
        	}
    	}
	}

	/**
	 * Callers set the failure status first, because the STATUS extra carries whatever status holds
	 * at this point; the filename and id extras are added only when non-null.
	 */
	private void broadcastError( final String filename, final String playlistId ) {
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(
				"com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		
		broadcastIntent.putExtra(
				"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name() );
		
		if( filename != null ) {
			broadcastIntent.putExtra(
					"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
		}
		
		if( playlistId != null ) {
			broadcastIntent.putExtra(
					"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		}
		
		sendBroadcast( broadcastIntent );

	}
	
	public Audio292524_PlaylistManager() {
		super( "Audio292524_PlaylistManager" );
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		// CANCEL must act here: onHandleIntent handles one intent at a time, so a queued CANCEL
		// would only run after the work it is meant to stop.
		if( intent != null ) {
			
			if( "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.action.CANCEL".equals(
	        		intent.getAction() ) ) {
	            
	        	cancelled = true;
	        	
	            if( loader != null ) {
	                // The loader is stopped by writing its state directly, while the expander has
	                // its own cancel method.
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            
	            if( expander != null ) {
	                expander.cancel();
	            }
	            
	            this.stopSelf();
				
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is the one savePlaylist created, so it is left to finish; the
		// expander is cancelled in every status.
		if( status != PlaylistStatus.SAVING ) {
			// Only cancel loads. Saves must go on till they finish
        	if( loader != null ) {
                // Check if playlist loader is cancellable
                if( loader.isPending() || loader.isRunning() ) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
    	if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
    		expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
	        
			final String action = intent.getAction();
	        final Playlist parsedPlaylist;
	        
	        if( "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.action.LOAD".equals( action ) ) {
	        
	        	setStatus( PlaylistStatus.LOADING );
	        	
		        // Check new filename
		        final String filename =
		                intent.getStringExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME" );
		        
		        // Check new maxAge
		        final long maxAgeSecs = intent.getLongExtra(
		        		"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
		        		86400000L );
		        
		        // Load and broadcast the Playlist if requested
            	if( TextUtils.isEmpty( filename ) ) {
            		// A null or empty filename fails at once, and the ERROR broadcast then carries
            		// no filename extra.
            		setStatus( PlaylistStatus.ERROR_LOADING );
            		broadcastError( filename, null );
            	}
		        else {
		        	parsedPlaylist = loadPlaylist( filename, maxAgeSecs );
		        	
		        	// Any of the three cancel signals wins even if a playlist was parsed, and then
		        	// currentPlaylist is left unchanged.
		        	if( cancelled || 
		        			( loader != null && loader.isCancelled() ) || 
		        			( expander != null && expander.isCancelled() ) ) {
			        	setStatus( PlaylistStatus.CANCELLED_LOADING );
			        	broadcastError( filename, null );
		        	}
		        	else {
		        		
				        if( parsedPlaylist != null ) {
				        	
			        		if( parsedPlaylist != null ) {
			            		final Intent broadcastIntent = new Intent();
			            		broadcastIntent.setAction( "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			            		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			            		// The status stays as loadPlaylist left it, FRESH on this path.
			            		currentPlaylist = parsedPlaylist;
			            		broadcastIntent.putExtra(
			            				"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
			            		sendBroadcast(broadcastIntent);
			            	}
				            
				        }
				        else {
				        	// The STATUS extra tells receivers why there is no playlist: STALE,
				        	// NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
				        	final Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction( "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
				            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				            broadcastIntent.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS", status.name() );
				            broadcastIntent.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename );
				            sendBroadcast(broadcastIntent);
				        }
		        	}
		        }
	        }
	        else if( "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.action.EXPAND".equals( action ) ) {
	        	
	        	setStatus( PlaylistStatus.EXPANDING );
		        final String playlistId;
		        // Expands a snapshot of the shared playlist, so a setCurrentPlaylist call during
		        // the expand does not change its input.
		        final Playlist playlist = currentPlaylist;
		        
		        if( playlist != null ) {
		            
		        	playlistId = playlist.id;
		        	
		        	// A missing extra gives id 0, which getStringArray rejects with
		        	// Resources.NotFoundException.
		        	final int filesResId = intent.getIntExtra(
		        			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", 0 );
		            
		            final int titlesResId = intent.getIntExtra(
		            		"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", 0 );
		            
		            final int descriptionsResId = intent.getIntExtra(
		            		"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );

		            final int trackTypesResId = intent.getIntExtra(
		            		"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

		            final String filename =
			                intent.getStringExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME" );
		            
		            // Saving is skipped for an empty-string filename; a null filename passes this
		            // test, but savePlaylist then reports ERROR_SAVING for it.
		            final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra(
			        		"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

		            final Playlist expandedPlaylist;

		            // Cancelled before any work started: reported once here, then the request
		            // ends.
		            if( cancelled ) {
		            	
		            	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		            	broadcastError( null, playlist.id );
	        			expandedPlaylist = null;
	        			// Ends here, so the cancelled request is not reported a second time as
	        			// ERROR_EXPANDING below.
	        			return;
		            }
		            else if( playlist != null ) {
		                
			            final Resources appResources = this.getResources();
			            
			            if( appResources != null ) {
			            	
			            	// Create a PlaylistExpander instance
				            this.expander = 
				                new Playlist.PlaylistExpander( playlist.id, playlist.name );
				            
				            if( this.expander != null ) {
			                    final String[] filesStringArray = appResources.getStringArray( filesResId );
			                    final String[] titlesStringArray = appResources.getStringArray( titlesResId );
			                    final String[] descriptionsStringArray = appResources.getStringArray( descriptionsResId );
			                    final String[] trackTypesStringArray = appResources.getStringArray( trackTypesResId );

			                    // The description, the screen's class name and the modes are copied
			                    // from the source playlist, so the expanded playlist keeps them.
			                    this.expander.description = playlist.description;
			                    this.expander.className = playlist.className;
			                    this.expander.shuffleMode = playlist.shuffleMode;
			    		        this.expander.repeatMode = playlist.repeatMode;
			    		        this.expander.expandMode = playlist.expandMode;
			    		        
			                    // The four arrays are passed in parallel, one entry per track, and
			                    // the built playlist is the new current playlist.
			                    expandedPlaylist = expander.expand(
		                            filesStringArray, titlesStringArray,
		                                descriptionsStringArray, trackTypesStringArray).build();

				            }
				            else {
				            	expandedPlaylist = null;
				            }
			            }
			            else {
			            	expandedPlaylist = null;
			            }
			            
		            }
		            else {
		            	expandedPlaylist = null;
		            }

		            // A cancelled expander is reported as cancelled even when build returned a
		            // playlist, so that playlist is dropped.
		            if( expander != null && expander.isCancelled() ) {
		            	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		            	broadcastError( null, playlistId );
		            }
		            else if( expandedPlaylist == null ) {
			        	setStatus( PlaylistStatus.ERROR_EXPANDING );
			        	broadcastError( null, playlistId );
		            }
		            else {
			        	// When saveAfterExpanding is set, savePlaylist then moves the status on to
			        	// SAVING and then SAVED or ERROR_SAVING.
			        	setStatus( PlaylistStatus.EXPANDED );
			        	if( expandedPlaylist != null ) {
		            		final Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction( "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
		            		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		            		currentPlaylist = expandedPlaylist;
		            		broadcastIntent.putExtra(
				            		"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
		            		sendBroadcast( broadcastIntent );
		            	}
		            	if( saveAfterExpanding ) {
		                	savePlaylist( expandedPlaylist, filename );
		            	}
		            }
	
		        }
		        else {
		            // With no current playlist there is neither an id nor a filename to report, so
		            // the ERROR broadcast carries only the status.
		            setStatus( PlaylistStatus.ERROR_EXPANDING );
		            broadcastError( null, null );
		        }
	        }
	        else if( "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.action.SAVE".equals( action ) ) {

	        	setStatus( PlaylistStatus.SAVING );
			        // Check new filename
			        final String filename =
			                intent.getStringExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME" );
			        
	        	// A null current playlist or an empty filename makes savePlaylist report
	        	// ERROR_SAVING.
	        	savePlaylist( currentPlaylist, filename );
	        }
	        else if( "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.action.CANCEL".equals( action ) ) {
	        	// Cancel is handled in onStartCommand
	        }
	    
		}
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled, and was fresh enough to
	 * parse; otherwise it returns null with the reason in status. On cancellation the status stays
	 * LOADING for the caller to set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMsecs ) {
	    
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        
        if( loader != null ) {
        	
        	try {
        		
	        	// Read the file, then see if its time stamp has expired
	            final long loadTimeMillis = System.currentTimeMillis();
	            loader.load( this, filename );
	            
	            if( loader.isCancelled() || loader.hasFailed() ) {
	        		// Nothing to parse
	        		if( !loader.isCancelled() ) {
	        			setStatus( PlaylistStatus.ERROR_LOADING );
	        		}
	        	}
	            else {
	        		// See if the load time stamp is fresh
	        		final long loaderTimeMillis = loader.timestamp;
	        		final long cacheAgeMillis = loadTimeMillis - loaderTimeMillis;
	
		        	// Example: load time 100,000,000 and file timestamp 10,000,000 give an age of
		        	// 90,000,000, above the default 86,400,000, so STALE. A negative age, meaning
		        	// a timestamp ahead of the clock, is also treated as stale.
		        	if( maxAgeMsecs > 0L && ( cacheAgeMillis < 0L || cacheAgeMillis > maxAgeMsecs ) ) {
	        			setStatus( PlaylistStatus.STALE );
	        		}
	        		else {
	        			// Parse the loaded file
	        			loadedPlaylist = loader.read( this );
	        			setStatus( loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH );
	        		}
	            }
        	}
        	catch( final FileNotFoundException fnfExc ) {
        		// This catch must come before the IOException one, because FileNotFoundException
        		// is a subclass and would otherwise be caught there.
        		setStatus( PlaylistStatus.NOT_FOUND );
        	}
        	catch( final IOException ioExc ) {
        		ioExc.printStackTrace();
        		setStatus( PlaylistStatus.ERROR_LOADING );
        	}
        }
        
        return loadedPlaylist;
	}

	/**
	 * Only the success path returns early; a null playlist, an empty filename or an IOException
	 * all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(
			final Playlist playlist, final String filename ) {
		
	    if( playlist != null && !TextUtils.isEmpty( filename ) ) {
	        
	    	setStatus( PlaylistStatus.SAVING );
		    // Stored in the field so onDestroy sees this loader and, with status SAVING, does not
		    // cancel it.
		    this.loader = new Playlist.PlaylistLoader( playlist );
		    
		    if( this.loader == null ) {
		    	return;
		    }
		    	
	    	try {
		        loader.save( this, filename );

	    		setStatus( PlaylistStatus.SAVED );

	        	// Broadcast result
				final Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction( "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.broadcast.PLAYLIST_SAVED" );
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(
	            	"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", filename);
	            
	            sendBroadcast( broadcastIntent );
	            return;
	    	}
	    	catch( final IOException ioExc ) {
	    		ioExc.printStackTrace();
	    	}

	    }

    	setStatus( PlaylistStatus.ERROR_SAVING );
    	broadcastError( filename, null );
		
	}
	
}
