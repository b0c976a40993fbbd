/*
 * Shows a list of audio tracks and drives a bound playback service from it: play, pause, seek,
 * next and previous, shuffle and repeat. The playlist comes from one of two places. Non-expandable
 * playlists are built directly from resource arrays. Expandable ones come from the playlist
 * manager service, which answers LOAD and EXPAND intents with broadcasts that install the list,
 * sync it into the player, refresh the adapter and run CacheSyncTask to reconcile each row's cache
 * state. Player broadcasts update the buttons, seek bar, title and paused-time blink only while
 * the player holds the same playlist as this screen. Shuffle and repeat modes persist in a named
 * preferences file. onStart binds services and registers receivers, and onStop undoes each step,
 * so the two must stay paired.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrizo.bngjtdgjjdnme.AudioService.PlaybackState;
import com.jalrizo.bngjtdgjjdnme.Playlist.AdvanceReason;
import com.jalrizo.bngjtdgjjdnme.Playlist.RepeatMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Also acts as the listener for its own control buttons and for the adapter's row taps and row
 * context menus, so the adapter calls back into playTrack and the context-menu handlers here.
 */
public class Audio292431 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled               = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker  = new AndromoActivity.ActivityHelper();

	/**
	 * Holds the parent swatch color from onToolbarSwatchReady and is used as the music controls
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation, and the receiver compares it with the no_track string to decide whether a
	 * stop clears the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set to true just before bindService in onStart, not on connection, so a second onStart does
	 * not bind twice. onServiceDisconnected clears it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private View trackInfoView;
	/**
	 * This field and the trackInfo strings below are filled by fillTrackInfo, read by
	 * onPrepareDialog for dialog 2, and written to the saved state so an open info dialog comes
	 * back with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is pending; non-null means the progress dialog should start or
	 * resume a lookup. It is parcelled into the saved state, and onCreate treats it as a sign a
	 * dialog is being restored.
	 */
	AudioItem trackItem;
	/**
	 * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo and clearTrackInfoTask drop it once a result arrives.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared by hasNewHtml against a stream uri to decide whether a live stream's metadata is
	 * fetched again; it is also saved and restored with the instance state.
	 */
	volatile String lastHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next playlist refresh or player connection starts track 0; onCreate resets it
	 * to false.
	 */
	private boolean awaitingRefresh;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheBinding pendingCacheRequest;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it once from AppInfo, and share texts use it to
	 * name the app.
	 */
	int appLabelId = -1;
	/**
	 * The request code, 1 to 3 for ringtone, notification or alarm, and the track index carried
	 * across the permission dialogs and the system settings screen; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Both colors are overwritten by applyThemeColors, which onCreate calls, and the shuffle and
	 * repeat indicators tint with them.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound is set only once the player connects, so serviceStarted covers the gap after
	 * bindService and stops onStart from binding again in between. onStop clears both.
	 */
	private boolean serviceBound                  = false;
	private boolean serviceStarted                = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; the dialog
	 * work is routed through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Reconciles the player's playlist with this screen's playlist when the binding completes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			
			// Reconnecting to a paused player restarts the blink of the elapsed time.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinkAnimator != null) {
					blinkAnimator.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The player has nothing queued, so it takes this screen's playlist from the start
				// without autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (mAdapter != null) {
						mAdapter.setPlaylist(servicePlaylist);
					}
				}
				
				// A refresh that was waiting on the player starts track 0 now.
				if (awaitingRefresh) {
					playTrack(0);
					awaitingRefresh = false;
				}
			}

			// Indicators are redrawn from the saved preferences now that the player is available.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * When the cache binding completes, it queues loading the cache state file and then reconciles
	 * the rows against it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.queueLoad("Audio292431_cache.dat");

			// startCacheSyncTask returns early if no playlist exists yet; a later
			// refreshPlaylistView runs it instead.
			startCacheSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A pending cache request has no meaning without the connection, so it is dropped.
			pendingCacheRequest = null;
		}
	};
	
	/**
	 * Each tick toggles the elapsed-time label, and blinkOn flips after every call so the label
	 * alternates visible and invisible. Start and stop are driven by pause, play, stop and onStop.
	 */
	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
		private boolean blinkOn = false;
		
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkOn = !blinkOn;			
			}
		}
	});
	
    /**
     * Builds share text as title plus the non-empty album, artist and year fields in parentheses,
     * comma-separated. For example, title "Song", album "A", no artist and year "1999" gives "Song
     * (A, 1999)". A remote item also gets " " plus its uri.
     */
    private String nowPlayingText(AudioItem item) {
    	String text = "";
		if (item != null) {
			text = item.title;
	    	if (text != null && text.length() > 0) {
	    		String album = item.album;
	    		String artist = item.artist;
	    		String composer = item.year;
		    	boolean haveAlbum = album != null && album.length() > 0;
		    	boolean haveArtist = artist != null && artist.length() > 0;
		    	boolean haveComposer = composer != null && composer.length() > 0;
		    	if (haveAlbum || haveArtist || haveComposer) {
		        	text += " (";
		        	if (haveAlbum) {
		        		text += album;
		        		if (haveArtist) {
		        			text += ", " + artist;
		        		}
		        		if (haveComposer) {
		        			text += ", " + composer;
		        		}
		        	}
		        	else if (haveArtist) {
		        		text += artist;
		        		if (haveComposer) {
		        			text += ", " + composer;
		        		}
		        	}
		        	else if (haveComposer) {
		        		text += composer;
		        	}
		        	text += ")";
		    	}
		    	if (item.isRemote()) {
		    		if (text.length() > 0) {
		    			text += " ";
		    		}
		    		text += item.uri;
		    	}
	    	}
	    	else {
	    		if (item.uri != null && item.uri.length() > 0) {
	    			text = item.uri;
	    		}
	    		else {
	    			text = "";
	    		}
	    	}
		}    	
    	// The text, even when empty, always goes through the listening_to format string.
    	return getString(R.string.listening_to, text);
    }

	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist is installed and
	 * synced to the player, a missing saved playlist triggers expansion, and an expand error hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	  	@Override
	  	public void onReceive(Context context, Intent intent) {
	  		String action = intent.getAction();
	  		if ("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. It is true when the
				// player exists and either has no playlist or holds the same one as this screen.
				boolean keepPlaying = audioService != null;
				if (keepPlaying) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						keepPlaying = servicePlaylist.isSameAs(playlist);
					}
				}
			
				// load the saved modes
				RepeatMode serviceRepeatMode = loadRepeatMode();
				ShuffleMode serviceShuffleMode = loadShuffleMode();			
			
				// The manager hands over the playlist through its static current slot, not through
				// the intent.
				Playlist newPlaylist = Audio292431_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved modes override whatever modes the loaded playlist carried.
					playlist.repeatMode = serviceRepeatMode;
					playlist.shuffleMode = serviceShuffleMode;

					// Done before the view refresh so the player's current track index is carried
					// into the new list.
					syncServicePlaylist(playlist);
			
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Only LOADED writes the list back; EXPANDED skips this because the expand
					// intent already asks the manager to save after expanding.
					savePlaylist();
				
					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}			
				
					updateSeekBar();
				
					// The blink resumes when the player is paused on this playlist.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinkAnimator != null) {
							blinkAnimator.start();
						}
					}
				}
			}
	  		else if ("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	  			// With no saved playlist available, the list is rebuilt from the resource arrays.
	  			expandPlaylist();
	  		}
	  		else if ("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean keepPlaying = audioService != null;
				if (keepPlaying) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						keepPlaying = servicePlaylist.isSameAs(playlist);
					}
				}
			
				// load the saved modes
				RepeatMode serviceRepeatMode = loadRepeatMode();
				ShuffleMode serviceShuffleMode = loadShuffleMode();			
			
				Playlist newPlaylist = Audio292431_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = serviceRepeatMode;
					playlist.shuffleMode = serviceShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
			
					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}			
				}
				
				hideRefreshProgress();
			}
	  		else if ("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	  			// nothing to do once the playlist is saved
	  		}
	  		else if ("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.ERROR".equals(action)) {
	  			String statusName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
	  			if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					// Only an expand error stops the spinner; other statuses are ignored here.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
	  			}
	  		}
	  	}
	}

	/**
	 * Hands a new playlist to the player while keeping its track and state. Both callers assign
	 * the playlist field before calling, so the match checks compare against the new list too.
	 * When the player has no playlist, the new one is handed over with no index or state copied.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// The player holds an unrelated playlist, so it is left untouched.
						return;
					}

				    // selected track may have changed
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the player's list is at index 3, but its item there differs from
					// the item the player holds. The new list is searched by item, then by uri. A
					// miss gives -1, which fails isValidIndex and leaves the new list's index as
					// it was.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				
				// The player state is copied even when the lists matched and the index step was
				// skipped.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reads the mode from the shared preferences file that setShuffleMode writes, defaulting to
	 * SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
	 * constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			savedShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (savedShuffleMode == null) {
			if (playlist != null) {
				savedShuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				savedShuffleMode = audioService.getShuffleMode();
			}
			else {
				// default to sequential
				savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return savedShuffleMode;
	}

	/**
	 * Same scheme as loadShuffleMode for the repeat mode, with OFF as the default; setRepeatMode
	 * writes the key.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			savedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (savedRepeatMode == null) {
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			}
			else {
				// default to repeat OFF
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return savedRepeatMode;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static final String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Second step of the ringtone flow, after write-settings. It records the request so the async
	 * permission result can find the track, then either asks for storage permission, with a
	 * rationale dialog when Android suggests one, or runs the request at once when already
	 * granted.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (status != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK requests the permission using the recorded code, so
				// onRequestPermissionsResult gets the same code; cancel or dismiss clears the
				// pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) { switch (which) { case DialogInterface.BUTTON_POSITIVE: ActivityCompat.requestPermissions(Audio292431.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode); break; case DialogInterface.BUTTON_NEGATIVE: pendingRequestCode = -1; pendingTrackIndex = -1; break; default: pendingRequestCode = -1; pendingTrackIndex = -1; break; } } },
								  new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) { pendingRequestCode = -1; pendingTrackIndex = -1; } });
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
			// nothing.
			switch (requestCode) {
			case 1:
				startRingtoneSetting(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startRingtoneSetting(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startRingtoneSetting(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// Cleared after a request that ran at once; the async paths clear it in their
			// callbacks.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
        // Scroll and track are stored before the screen leaves the foreground, so
        // refreshPlaylistView can scroll back later.
        savePlaybackPosition();
        
        retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, the player state name and the current track in this
	 * activity's own preferences. refreshPlaylistView reads listIndex back; commit writes
	 * synchronously.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// get the index of the first item that's completely visible
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, as with an empty list or a row taller
			// than the screen, and is stored as 0.
			if (listIndex == -1) {
				// in case there is no completely visible item
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						if (playlist.playerState != null) {
							prefsEditor.putString("playerState", playlist.playerState.name());
						}
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
        // Only an expandable playlist is reloaded here. An EXPANDED status re-expands, and a SAVED
        // status loads the saved file with a maximum age of 86400000 ms, which is 24 hours.
        if (playlistExpandable) {
			AdHelper.refresh();
	        PlaylistStatus status = Audio292431_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        }
	        else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylistService(86400000L);
	        }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is refreshed from preferences on each start, although the bind intent below
		// always sends 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds rather than starts. BIND_AUTO_CREATE creates the player if needed, and
		// playerConnection reconciles playlists when it connects.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// it so the next start registers a fresh one.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);				
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// The cache service keeps each track's cache state; onStop unbinds it.
		if (!cacheBound) {
			// The flag is set before binding, so onStop unbinds even if the connection has not
			// completed.
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		// Without a connected player, this only disables the seek bar.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when the manager is not already saving or expanding
		// it.
		if (playlistExpandable && !Audio292431_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// A running sync task is cancelled because the services it reads are about to be released.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// The player connection starts the blink again when the player is paused.
		if (blinkAnimator != null) {
			blinkAnimator.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
		// Clearing these cached views makes updateSeekBar find them again and rewrite the title on
		// the next connect.
		trackTitleView = null;
		seekBar = null;

		// The spinner is hidden on stop; a manager broadcast arriving later has no receiver to
		// hide it.
		hideRefreshProgress();
	}
	
	/**
	 * Publishes an empty shell playlist carrying the saved path, modes and class name into the
	 * manager's static slot. It then sends EXPAND with the resource array ids and asks the manager
	 * to save afterwards. The manager answers with an EXPANDED or ERROR broadcast, which hides the
	 * spinner shown here.
	 */
	private void expandPlaylist() {
		// execute the intent			
		Intent playlistIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.action.EXPAND", null,
										   getApplicationContext(), Audio292431_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio292431/playlist_775021_703316_292431";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio292431_PlaylistManager.setCurrentPlaylist(expander.build());			

		playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292431_track_files);
		playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292431_track_titles);
		playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292431_track_descriptions);
		playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292431_track_types);
		playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292431_playlist.json");
		playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		
		showRefreshProgress();
	}
	
	/**
	 * The current playlist is published to the manager's static slot before the SAVE intent, so
	 * the manager saves this exact list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.action.SAVE", null, this, Audio292431_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292431_playlist.json");
		Audio292431_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * maxAgeMillis is forwarded to the manager; onCreate passes 0 when a track info dialog is
	 * being restored and 86400000 otherwise.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		// execute the intent
		Intent playlistIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292431.PlaylistManager.action.LOAD", null,
										   this, Audio292431_PlaylistManager.class);
		playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292431_playlist.json");
		playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Creates the adapter the first time and swaps the playlist into it after that. It then
	 * scrolls to the saved row, starts track 0 for a waiting refresh, and reconciles cache states.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
	            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292431));
			}
			else {
				PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (mAdapter != null) {
					mAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (awaitingRefresh && playlist != null && audioService != null) {
				boolean playlistsAreEqual = playlist.isSameAs(audioService.getPlaylist());
				// A waiting refresh plays track 0 only when the player is stopped, or paused on a
				// different playlist; a player busy with this list is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(0);
				}

				awaitingRefresh = false;
			}

			// The new playlist's rows get their cache states
			startCacheSyncTask();
		}
	}

	/**
	 * Runs the CacheSyncTask over the playlist, replacing one that is still running.
	 */
	private void startCacheSyncTask() {
		// Does nothing until both a playlist and the cache service exist; cacheConnection calls it
		// again once the cache binding completes.
		if (playlist == null || cacheService == null) {
			return;
		}
		if (cacheTask != null) {
			// cancel(true) only requests cancellation; the old task checks isCancelled in its
			// loops and before redrawing.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// Set before execute because doInBackground reads the playlist and both services through
		// this reference.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio292431_activity_title);
		
		// The controls layout is inflated into the stub, and NO_ID lets the inflated root keep the
		// id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        // The layout must contain R.id.recycler; this and later adapter calls dereference
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
        	appLabelId = AppInfo.getAppNameResId(this);
        }

        // true when a track info dialog was showing or being prepared
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or a showing dialog both count as restoring track info, which
            // changes the load age below.
            restoringTrackInfo = trackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        awaitingRefresh = false;
		// When the manager is idle, an expandable playlist is requested from it and arrives later
		// by broadcast; otherwise the playlist is built here from the resource arrays and shown at
		// once.
		if (!Audio292431_PlaylistManager.isLoadingOrExpanding(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio292431_track_types, R.array.Audio292431_track_files);
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		// A fresh start passes 86400000; a start that restores track info passes 0.
	    		loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
	    	}
	    	else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio292431/playlist_775021_703316_292431";
				Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio292431_track_files, R.array.Audio292431_track_titles, R.array.Audio292431_track_descriptions, R.array.Audio292431_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
	    	}
        }
        else {
        	// The manager is busy, so its broadcast will deliver the playlist. A fresh create
        	// works out expandability here; a restored one keeps the saved flags.
        	if (savedInstanceState == null) {
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio292431_track_types, R.array.Audio292431_track_files);
        	}

        	if (Audio292431_PlaylistManager.isExpanding(this)) {
				// Before the menu exists this only records progressPending, which
				// onCreateOptionsMenu replays.
				showRefreshProgress();
			}
        }
        
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
        	displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
	}

    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio292431_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = loadShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				item = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = loadRepeatMode();
				int resourceId;
				switch (repeatMode) {
				case OFF:
					resourceId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					resourceId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					resourceId = R.id.repeat_mode_all;
					break;
					
				default:
					resourceId = R.id.repeat_mode_off;
					break;
				}

				item = subMenu.findItem(resourceId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}		
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is forced into the toolbar with its own icon; otherwise the entry is
		// removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. Without it, refreshMenuItem
		// stays null and showRefreshProgress only records the pending state.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class's three-argument overload with this inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle entries leave result false, so the base class also sees them; repeat entries are
		// consumed only when a playlist exists.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.goto_current_track:
			// This entry always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first so the refreshed list can return to it.
			savePlaybackPosition();							
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.share:
			// Prefers the player's now-playing text unless it is empty or the no_track string,
			// then appends a remote item's uri. Without a track, it falls back to the playlist's
			// current item, then to the app name.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = nowPlayingText(playlist.getCurrentItem());
			}
			
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
			}
			
			// create the Intent and start the chooser
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);

			result = true;
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * The menu item id carries the track index and the group id picks the action, matching how
	 * onCreateItemContextMenu adds entries. Groups 1 to 3 set ringtone, notification or alarm; 4
	 * shares; 6 shows info; 11 and 12 download with or without autoplay; 13 cancels a download; 14
	 * and 15 play; 16 to 18 pause, stop or rewind; 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	boolean result = false;
    	int trackIndex = item.getItemId();
    	if (trackIndex != -1) {
	    	switch (item.getGroupId()) {
	    	case 1:
	    		if (ringtoneEnabled) {
					// Write-settings permission comes first; requestWriteSettingsPermission
					// resumes through onActivityResult into ensureStoragePermission.
					if (canWriteSettings()) {
						ensureStoragePermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				result = true;
				break;

			case 2:
	    		if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				result = true;
				break;

			case 3:
	    		if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				result = true;
				break;

	    	case 4:
	    		if (shareEnabled) {
	    			String shareText = "";
		    		Intent sendIntent = null;
		    		if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(trackIndex);
			    		if (audioItem != null) {
			    			shareText = nowPlayingText(audioItem);
			    			if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
			    			}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			    		}
			    		else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    		}
		    		}
		    		else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}

			    	if (sendIntent != null) {
			    		startActivity(sendIntent);
			    	}
		    	}
				result = true;
				break;
								
	    	case 6:
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		    		if (audioItem != null) {
		    			audioItem.type.isLiveStream();
		    			// trackItem is set before showDialog(3) because onPrepareDialog reads it
		    			// to start the lookup.
		    			trackItem = audioItem;
		    			showDialog(3);
		    		}
		    	}
				result = true;
				break;
				
	    	case 11:
	    		if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		    		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			    		// With the cache service bound, the download is asked for directly;
			    		// otherwise the service is started with a DOWNLOAD intent. The third
			    		// argument and the AUTOPLAY extra are both true here and false in group
			    		// 12.
			    		if (cacheService != null) {
			    			cacheService.download(audioItem.uri, false, true);
			    		}
			    		else {
							Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
							startService(cacheIntent);
			    		}
			    		getEventName();
			    		getActivityTitleForAnalytics();
		    		}
	    		}
				result = true;
				break;
				
	    	case 12:
	    		if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		    		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			    		if (cacheService != null) {
			    			cacheService.download(audioItem.uri, false, false);
			    		}
			    		else {
							Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
							startService(cacheIntent);
			    		}
		    		}
	    		}
				result = true;
				break;
				
	    	case 13:
	    		// Cancelling a download needs the bound cache service; without it the entry does
	    		// nothing.
	    		if (playlist != null && cacheService != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		    		if (audioItem != null) {
			    		cacheService.cancelDownload(audioItem.uri);
		    		}
	    		}
				result = true;
				break;
				
	    	case 14:
		    	playTrack(trackIndex);
		    	getEventName();
		    	getActivityTitleForAnalytics();
				result = true;
				break;

	    	case 15:
		    	playTrack(trackIndex);
		    	getEventName();
		    	getActivityTitleForAnalytics();
				result = true;
				break;

			case 16:
		    	if (audioService != null && playlist != null) {
		    		// pause only if the track is the current audio item
		    		boolean trackIsCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
		    		if (trackIsCurrentItem) {
		    			audioService.startIndex = 0;
			    		audioService.setAutoPlay(false);
		    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		    		}
		    	}
				result = true;
				break;

			case 17:
		    	if (audioService != null && playlist != null) {
		    		// stop only if the track is the current audio item
		    		boolean trackIsCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
		    		if (trackIsCurrentItem) {
		    			audioService.startIndex = 0;
			    		audioService.setAutoPlay(false);
		    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    		}
		    	}
				result = true;
				break;

			case 18:
		    	if (audioService != null && playlist != null) {
		    		boolean updated = false;
		    		// if the track is the current audio item, go to the beginning								
		    		boolean trackIsCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
		    		if (trackIsCurrentItem) {
		    			audioService.startIndex = 0;
			    		audioService.setAutoPlay(false);
			    		audioService.seekTo(0);
			    		if (cacheService != null) {
				    		cacheService.setProgress(playlist.getUri(trackIndex), 0);
			    		}
			    		updated = true;
		    		}
		    		// otherwise, reset the saved play position to 0
		    		else if (cacheService != null) {
			    		cacheService.setProgress(playlist.getUri(trackIndex), 0);
			    		updated = true;
		    		}
		    		if (updated) {
		    			RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
		    			if (mAdapter != null) {
			    			mAdapter.notifyDataSetChanged();
		    			}
		    		}
		    	}
				result = true;
				break;

	    	case 19:
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		    		if (audioItem != null) {
		    			if (cacheService != null) {
				    		cacheService.deleteCachedFile(audioItem.uri);
		    			}
		    			else {
							Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
		    			}
		    		}
		    	}
				result = true;
				break;
				
    		default:
    			// Unknown groups return the base class's answer at once.
    			return super.onContextItemSelected(item);
	    	}
    	}
    	else {
    		// An item id of -1 carries no track, so the base class handles it.
    		result = super.onContextItemSelected(item);
    	}
    	
    	return result;
    }

	@Override
	protected void onToolbarSwatchReady(int parentSwatchColor, int translucentSwatchColor) {
		// -1 means no parent swatch, leaving the controls background unchanged; the translucent
		// swatch goes to applyThemeColors, where -1 falls back to the theme color.
		if (parentSwatchColor != -1) {
			toolbarColor = parentSwatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(translucentSwatchColor);
	}

	@Override
	public final void onItemClick(int viewPosition) {
		// Negative positions, such as a row no longer bound, are ignored.
		if (viewPosition >= 0) {
			playTrack(viewPosition);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses its action as group id and the row position as item id, which
		// onContextItemSelected decodes. An invalid position adds no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only while hasPhone returns true.
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    private boolean hasNewHtml(String html) {
    	// True for any non-null value that differs from lastHtml, including when lastHtml is null.
    	return html != null && !html.equals(lastHtml);
	}

    /**
     * True only when there is a cache service and the file for this uri exists on disk.
     */
    private boolean hasCachedFile(AudioCacheService cacheService, String uri) {
    	return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }
	
    private boolean isPlayingCurrentPlaylist() {
    	// Most player-driven UI updates are gated on this check.
    	return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the info dialog fields. With stream info, the title gets the song title after a blank
     * line, and a five-line block of online status, listeners, peak, max and bitrate is built.
     * Without it, only the item title is used. Artist, album and year are always cleared, so their
     * sections hide, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem aItem, StreamInfo trackInfo) {
		// StreamInfo.empty() is compared by reference, so only that exact instance takes the
		// plain-title path.
		if (trackInfo != null && trackInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = aItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			}
			else {
				trackInfoTitle = aItem.title;
			}

			trackInfoShoutcast =
				(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
				getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator +
				getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator +
				getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		}
		else {
			trackInfoTitle = aItem.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = aItem.description;
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the dialog's progress ends.)
     */
    void clearTrackInfoTask() {
		currentTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    void clearPendingItem() {
		trackItem = null;
    }

    /**
     * Drops the task and the pending item at once. It then posts, through the handler, the removal
     * of progress dialog 3, the filling of the fields, a reset scroll and the showing of info
     * dialog 2, so the dialog work runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem aItem, final StreamInfo trackInfo) {
		currentTask = null;
		trackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() { @Override public final void run() {
				removeDialog(3);
				fillTrackInfo(aItem, trackInfo);
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);
				hasNewHtml(aItem.uri);
			}} );
		}
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Hands the playlist to the player and plays its current index, or 0 when no playlist
			// exists.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
				    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex);
				    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.prev:
				// if the current playlist is the one the service is playing
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				// otherwise, we need to do the work ourselves
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
				// playlist's field.
				if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {										
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				RepeatMode repeatMode = loadRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
				break;
			}
		}
	}

	/**
	 * Reuses one Toast, so rapid taps replace the message instead of queuing several toasts; empty
	 * or null messages are skipped.
	 */
	private void showToast(String message) {
        if (message != null && message.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
        }
	}

	/**
	 * Applies the mode to the player and the local playlist, redraws the indicator, and persists
	 * the mode where loadRepeatMode reads it. commit writes synchronously.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    /**
     * Shuffles the local playlist, then the player's list only when its order differs from the
     * local one. For example, when the player has adopted this very Playlist object, it was
     * already shuffled above and hasSameOrder keeps it from being shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    		if (shuffleMode == ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}

    	Playlist servicePlaylist = null;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
        		servicePlaylist.shuffleMode = shuffleMode;
    			if (shuffleMode == ShuffleMode.SHUFFLE) {
					if (playlist != null) {
			    		if (!servicePlaylist.hasSameOrder(playlist)) {
			    			servicePlaylist.shuffle();
			    		}
					}
					else {
						servicePlaylist.shuffle();
					}
    			}
    		}
    	}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    @TargetApi(23)
    private boolean canWriteSettings() {
        // Before API 23 the permission needs no runtime grant, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50; cancel or
     * dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;

    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }},
            new DialogInterface.OnCancelListener() {
            	@Override
            	public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
            	}}
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the settings screen. If the grant is now present and a request
        // is still pending, the flow continues to the storage permission step; otherwise the
        // request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                	if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                		ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                	}
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
            	break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the ones ensureStoragePermission requests with. The pending index
        // recorded there picks the track, and the pending state is cleared afterwards for every
        // code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneSetting(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneSetting(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneSetting(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasPhone() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
        return tManager == null || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
    	String label;
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		label = getString(R.string.ringtone);
    		break;
    		
    	case RingtoneManager.TYPE_NOTIFICATION:
    		label = getString(R.string.notification_sound);
    		break;
    		
    	case RingtoneManager.TYPE_ALARM:
    		label = getString(R.string.alarm_sound);
    		break;
    		
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	return label;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * type 1 additionally requires hasPhone to be true.
     */
    private void startRingtoneSetting(int trackIndex, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
				    	// The service gets the item, the playlist folder and the type; its results
				    	// come back as broadcasts that SetRingtoneReceiver receives.
				    	Intent intent = new Intent(this, SetRingtoneService.class);
				    	intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
				    	intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    	intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				    	startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }
	
	/**
	 * Primary color is the swatch, or the toolbar theme's text color when the swatch is -1.
	 * Secondary is an inactive shade derived from it when the theme resolves. Play, pause, prev,
	 * next and the time and title texts use primary, while the shuffle and repeat indicators start
	 * with secondary until their update methods retint them by mode.
	 */
	private final void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing and only when the player holds this playlist; exactly one
		// of the two buttons is visible.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the local index, then sends a play intent for that index only when the adapter returns
	 * an item and the player is connected. It binds with that same intent if no binding exists
	 * yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (mAdapter != null) {
			item = mAdapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view lets updateSeekBar write the new now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

    /**
     * SHUFFLE keeps the current icon and tints it primary; every other mode resets the icon and
     * tints it secondary.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    	ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (imageButton != null) {
    		switch (shuffleMode) {
    		case SEQUENTIAL:
    			imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    			break;

    		case SHUFFLE:
    			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    			break;

    		default:
    			imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
    	}
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in primary; OFF and
     * any other mode show the plain icon in secondary.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
    	ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    	if (imageView != null) {
    		switch (repeatMode) {
    		case OFF:
    			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    			break;

    		case ONE_TRACK:
    			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    			break;

    		case ALL_TRACKS:
    			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    			break;

    		default:
    			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
    	}
    }

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

    /**
     * While the player plays, it reposts itself through the seek bar every 1000 ms. It stops once
     * playback is not playing, or when the seek bar is null after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public final void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
    				int position = audioService.getPosition();
    				if (position != -1) {
    		    		seekBar.setProgress(position);
    	    			setCurrentTimeText(TimeFormatter.format(position));
    				}
    				else {
    		    		seekBar.setProgress(position);
    	    			setCurrentTimeText("0:00");
    				}

    				if (audioService.isPlaying()) { 
    				    seekBar.postDelayed(progressUpdater, 1000);
    				 }
    			}
    		}
    	}
    };

	/**
	 * Swaps the refresh entry for a spinner layout; with no menu item yet, it only records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		    progressPending = false;
    	}
    	else {
    		progressPending = true;
    	}
    }
    
    /**
     * Clears the spinner and any recorded request, even when no menu item exists.
     */
    private void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.setActionView(refreshMenuItem, null);
    	}

    	progressPending = false;
    }

    private void updateSeekBar() {
    	// The seek bar is looked up on every call because onStop drops the cached reference.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);

    	if (seekBar != null) {
	        // Enabled only when the player holds this playlist; max is the track duration, and -1
	        // positions or durations show as 0:00.
	        if (audioService != null && isPlayingCurrentPlaylist()) {
	        	seekBar.setEnabled(true);

            	if (audioService.hasTrack()) {
            		seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

    				int position = audioService.getPosition();
    				if (position != -1) {
    		    		seekBar.setProgress(position);
    	    			setCurrentTimeText(TimeFormatter.format(position));
    				}
    				else {
    		    		seekBar.setProgress(0);
    	    			setCurrentTimeText("0:00");
    				}

    				int duration = audioService.getDuration();
    				if (duration != -1) {
    	    			setTotalTimeText(TimeFormatter.format(duration));
    				}
    				else {
    	    			setTotalTimeText("0:00");
    				}

    				if (audioService.isPlaying()) { 
    				    seekBar.postDelayed(progressUpdater, 1000);
    				 }
    			}
    			else {
    	    		seekBar.setProgress(0);
    			}
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int seekTo, boolean fromUser) {
                        // Only user drags seek. When the player is on another playlist, just the
                        // time label follows the drag.
                        if(fromUser && audioService != null) {
                        	if (isPlayingCurrentPlaylist()) {
                        		audioService.seekTo(seekTo);
                        	}
                        	setCurrentTimeText(TimeFormatter.format(seekTo));
                        }
                    }

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else {
	        	seekBar.setEnabled(false);
	        }
        }
    }

	/**
	 * Dialog 2 fills the info view: each section's heading, rule and text show only when its value
	 * is non-empty. Dialog 3 starts the lookup for trackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title)); 
					}
				}

				View linearLayout = trackInfoView.findViewById(R.id.artist_heading);
				View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (linearLayout != null) {
						linearLayout.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (linearLayout != null) {
						linearLayout.setVisibility(View.GONE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				linearLayout = trackInfoView.findViewById(R.id.album_heading);
				horizontalLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (linearLayout != null) {
						linearLayout.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (linearLayout != null) {
						linearLayout.setVisibility(View.GONE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				linearLayout = trackInfoView.findViewById(R.id.year_heading);
				horizontalLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (linearLayout != null) {
						linearLayout.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (linearLayout != null) {
						linearLayout.setVisibility(View.GONE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				linearLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
				horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (linearLayout != null) {
						linearLayout.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (linearLayout != null) {
						linearLayout.setVisibility(View.GONE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				linearLayout = trackInfoView.findViewById(R.id.description_heading);
				horizontalLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (linearLayout != null) {
						linearLayout.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The scroll restore is posted to run after the description text is set.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (linearLayout != null) {
						linearLayout.setVisibility(View.GONE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case 3: {
			final AudioItem item = trackItem;
			if (item != null) {
	    		// A live stream fetches metadata only when hasNewHtml accepts its uri; otherwise
	    		// the info shows at once with empty stream info.
	    		if (item.type.isLiveStream()) {
	    			if (hasNewHtml(item.uri)) {
	    				trackItem = item; 

	    				MetadataFetchTask task = new MetadataFetchTask(new Audio292431_StreamInfoListener(this, item));
	    				currentTask = task;
	    				task.execute(new String[] { item.uri });
	    			}
		    		else {
		    			showTrackInfo(item, StreamInfo.empty());								
		    		}
				}
	    		else {
	    			trackItem = item;
	    			TrackInfoCallback listener = new Audio292431_TrackInfoCallback(this, item);

	    			if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String uri = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							trackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio292431_TrackInfoFallback(this, item));
							}
						}
	    			}
	    			else {
					    StreamMetadataTask task = new StreamMetadataTask(listener);
					    currentTask = task;
					    task.execute(new String[] { item.uri });
	    			}
	    		}
	    	}
			else if (uiHandler != null) {
				// With no pending item, the progress dialog is removed, with a toast.
				uiHandler.post(new Audio292431_TrackInfoErrorToast(this));
			}
			break;
		}

		default:
			break;
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Info dialog. OK and cancel both clear showingTrackInfo and remove the dialog, so the
		// next show inflates a fresh trackInfoView.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialogInterface, int which) { showingTrackInfo = false; removeDialog(2); } })
				.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialogInterface) { showingTrackInfo = false; removeDialog(2); } })
				.create();
			break;
				
		case 3: {
			// Indeterminate progress shown during a lookup; cancelling it cancels the running
			// task, forgets the pending item and removes the dialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						trackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
				
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A lookup still running is cancelled, and the pending item and player reference are
		// dropped with the activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		trackItem = null;
		
        audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys written here match the ones onCreate reads back.
		if (trackItem != null) {
        	outState.putParcelable("GettingTrackInfo", trackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
            	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Records the text in statusText even when the title view cannot be found, so the saved state
     * still has it.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
        if (trackTitleView != null) {
        	trackTitleView.setText(title);
        }
    }    

    /**
     * Receives the ringtone service's success and error broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
	  	@Override
	  	public void onReceive(Context context, Intent intent) {
	  		String action = intent.getAction();
	  		if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
	  			// no action
	  		}
	  		else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {
	  			// errors are not reported here
	  		}
	  	}    	
    }
    
    /**
     * Any status, download or delete broadcast from the cache service redraws every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	  	@Override
	  	public void onReceive(Context context, Intent intent) {
	  		// A track's cache state changed: the rows show it
	  		if (recyclerView != null) {
	  			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	  			if (adapter != null) {
	  				adapter.notifyDataSetChanged();
	  			}
	  		}
	  	}
    }
    
	public class AudioServiceReceiver extends BroadcastReceiver {
	  	@Override
	  	public void onReceive(Context context, Intent intent) {
	  	    String action = intent.getAction();
			// Broadcasts are ignored while the player holds a different playlist.
			if (isPlayingCurrentPlaylist()) {
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					// stateName must be present and name a PlaybackState constant, or the
					// broadcast is ignored.
					PlaybackState state;
					try {
						state = PlaybackState.valueOf(stateName);
					}
					catch (RuntimeException e) {
						return;
					}
					// Paused shows play and blinks the time. Stopped resets seek and time, stops
					// the blink and clears the title. Playing refreshes the seek bar, which
					// restarts the progress loop. Preparing shows the new title and resets seek
					// and time.
					switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkAnimator != null) {
							blinkAnimator.start();
						}
						break;
						
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkAnimator != null && currentTimeView != null) {
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stop clears the title only when it shows something other than the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					case Playing:	
						updateSeekBar();

						updatePlayPauseButtons(true);
						if (blinkAnimator != null && currentTimeView != null) {
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
						
					case Preparing:	
			    		if (audioService != null) {
			    			setTrackTitle(audioService.getNowPlayingText());
			    		}
						updatePlayPauseButtons(true);
						if (blinkAnimator != null && currentTimeView != null) {
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
					}

					// Rows are redrawn and cache states resynced after every state change.
					RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					// The current track's row follows the player's state
					startCacheSyncTask();
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing extra moves the seek bar to 0.
						int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Missing or empty text shows no_track. Non-empty text arriving while stopped
					// blanks a title that already shows something other than no_track.
					String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
		  		else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action) &&
		  				 "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
		  			// The error message replaces the track title when present.
		  			String error = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
		  			if (error != null) {
		  				setTrackTitle(error);
		  			}
		  		}
			}
	  	}    	
    }

	/**
	 * Reconciles every row's cache entry with the files on storage and with the player.
	 * doInBackground reports whether any entry changed, and onPostExecute redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio292431 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			if (activity.playlist != null && cacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
					// When the player holds another playlist, rows are compared with
					// AudioItem.empty() instead of the player's item, and the current-row branch
					// below also requires isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = AudioItem.areSame(item, currentItem);
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// the cached file is gone or unreachable
								if (cacheItem.finished && !(storageAvailable && activity.hasCachedFile(cacheService, uri))) {
									cacheService.setFinished(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries start downloading when downloads are allowed;
								// non-downloadable items and live streams are skipped.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only the finished-file check runs.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.contains(uri) && cacheService.getItem(uri).finished && !(storageAvailable && activity.hasCachedFile(cacheService, uri))) {
								cacheService.setFinished(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task skips the redraw, so a replaced task does not redraw from stale
			// results.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
