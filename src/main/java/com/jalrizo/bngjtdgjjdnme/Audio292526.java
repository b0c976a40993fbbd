/*
 * Shows an audio playlist as a list with transport controls. It keeps the list in step with two
 * bound services: an AudioService, which plays the tracks and is driven by started-service
 * intents, and an AudioCacheService, which handles downloads and keeps each track's cache state.
 * The playlist is either built directly from resource arrays or loaded, expanded and saved by
 * Audio292526_PlaylistManager, which passes playlists through a static slot and reports back by
 * broadcast to PlaylistManagerReceiver. onStart binds both services and registers every receiver,
 * and onStop undoes all of that, so service and broadcast work only happens between the two calls.
 * Repeat and shuffle modes live in shared preferences and are pushed to both playlists; context
 * menu entries set tracks as system sounds after permission checks, and fetch track info that is
 * shown in managed dialogs.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

public class Audio292526 extends AndromoActivity
									implements
									    View.OnClickListener,
									    PlaylistAdapter.ItemClickListener,
									    PlaylistAdapter.ContextMenuListener
{									
	/**
	 * Shared by every instance of the activity; the code here uses it only to answer
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	
	private static boolean sEnabled = true;
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int nauticalDusk, int color)
	{
		// A swatch of -1 means no toolbar colour was chosen, so toolbarColor and the controls
		// background keep their current values. The theme colours below are applied in both cases.
		if (nauticalDusk != -1) {
			toolbarColor = nauticalDusk;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		// applyThemeColors treats -1 as "derive the colour from the toolbar theme".
		applyThemeColors(color);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**************************************************
	 * Application Constants                                      
	 **************************************************/
	
	private static final String PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
	/**
	 * The playlist manager loads and saves this file. loadPlaylist, savePlaylistToFile and
	 * expandPlaylist all pass the same name, so they work on one file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio292526_playlist.json";
	/**
	 * Passed to the cache service's queueLoad as soon as the cache connection comes up, before the
	 * first sync.
	 */
	private static final String CACHE_FILENAME = "Audio292526_cache.dat";
	/**
	 * Source path given to every PlaylistExpander built here: the one in expandPlaylist and the
	 * one in the non-expandable branch of onCreate.
	 */
	private static final String PLAYLIST_SOURCE = "Audio292526/playlist_775021_703316_292526";

    // Intent extras used when starting the AudioService.
	private static final String EXTRA_TRACK_INDEX = "com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX";
	
    // Intent extras used with SetRingtone.
	private static final String EXTRA_AUDIO_ITEM = "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * Carries one of the three RingtoneManager TYPE_ constants chosen in setAsRingtoneOrSound.
	 */
	private static final String EXTRA_RINGTONE_TYPE = "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE";
	
	// Intent extras used with PlaylistManager.
	private static final String EXTRA_FILES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * These extras carry R.array resource ids rather than the data itself, so the playlist manager
	 * reads the track files, titles, descriptions and types on its own side.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age of the saved playlist in milliseconds. onCreate passes 0 to force a reload, and
	 * otherwise 86400000, which is 24 × 60 × 60 × 1000, or one day; onRestart also uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Dialogs.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * These ids are shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog, so
	 * they must stay distinct from each other.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    // Permissions.
    private static final int PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Each of these constants has three roles. It is the request code given to requestPermissions,
     * the value kept in pendingRequestCode, and the switch key in onRequestPermissionsResult that
     * picks the RingtoneManager type. For example, 2 leads to TYPE_NOTIFICATION.
     */
    private static final int PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_ALARM = 3;
    
    // Request codes for starting subactivities.
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    
	/**************************************************
	 * Private members                                      
	 **************************************************/
	
	// Theme.
	int themeId = -1;
	/**
	 * Set from the toolbar swatch, and also used to paint the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Tint for enabled controls and for the shuffle and repeat indicators when a mode is on;
	 * applyThemeColors replaces it.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat when off. applyThemeColors first copies activeColor into it,
	 * then derives it from the toolbar theme when one resolves.
	 */
	private int inactiveColor = 0xdfffffff;
	
	// Permission requests.
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds one of the PERMISSION_ constants, and pendingAction holds the
     * playlist position waiting for permission; -1 in either means nothing is pending. Both
     * survive the trip to the settings screen, so onActivityResult can resume the request.
     */
    private int pendingAction = -1;
    
    // Other UI.
    private Toast toast = null;
    /**
     * The last text put in the title view. It is saved across recreation and compared with the
     * no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Reassigned from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
	
    // Player members.
	private boolean serviceBound = false;
	/**
	 * True between a bindService call and its onServiceConnected. onStart checks it together with
	 * serviceBound so that no second bind is issued while one is pending; onStop clears both.
	 */
	private boolean serviceStarting = false;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Most paths test it for null before
	 * they build intents from its action getters.
	 */
	private AudioService audioService;	
	
	// Cache.
	private boolean cacheBound;
	/**
	 * Non-null only while the cache connection is up. onStop and onServiceDisconnected clear it,
	 * and CacheSyncTask copies it when it starts.
	 */
	private AudioCacheService cacheService;
	private CacheBinding cacheBinding;
	
	/**
	 * At most one sync runs at a time: startCacheSyncTask cancels the previous task, and onStop
	 * cancels the task and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Receives cache state changes from the audio cache service
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Runs the CacheSyncTask over the playlist, replacing one that is still running.
	 */
	private void startCacheSyncTask()
	{
		// The task needs both of these: it walks the playlist and asks the cache service about
		// each uri. Whichever becomes ready last (a playlist view refresh or the cache connection)
		// starts the sync.
		if (playlist == null || cacheService == null) {
			return;
		}
		if (cacheSyncTask != null) {
			// cancel(true) makes isCancelled() return true. That stops the loop in doInBackground
			// and makes onPostExecute skip its adapter refresh.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the activity through this field instead of its outer instance, so the
		// field must be set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	// Receivers.
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	// Settings.
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide which context menu entries are added and whether a chosen entry does
	 * anything.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;	
	
	// Playlist.
	private boolean retainingInstance;
	/**
	 * Whether the playlist manager can expand the track list. It decides whether onCreate loads a
	 * saved file or builds the playlist directly, and whether onStop and onRestart involve the
	 * manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item.
	 */
	private boolean needRefresh;
	/**
	 * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * shows the spinner once it finds the item.
	 */
	private boolean progressRunning;
	/**
	 * When set, the first track starts as soon as both the playlist and the service are available,
	 * in refreshPlaylistView or in onServiceConnected.
	 */
	private boolean refreshPending;
	/**
	 * True while the track info dialog is up. It is kept in the saved state, so a recreated
	 * activity rebuilds the dialog content.
	 */
	boolean showingTrackInfo;
	/**
	 * The visibility the blinker applies on its next tick; it is flipped after each tick.
	 */
	private boolean blinkVisible = false;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown on screen. It is replaced whenever the playlist manager reports a loaded or
	 * expanded playlist, and it can become the very object the service holds after
	 * onServiceConnected.
	 */
	private Playlist playlist;
	/**
	 * Kept only while the refresh item is present, so showRefreshSpinner and hideRefreshSpinner
	 * can set its action view.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable, so onCreate can tell that
	 * a fetch was in progress and force a fresh playlist load.
	 */
	AudioItem pendingItem;	
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live stream whose uri equals this value skips the metadata fetch and gets empty info at
	 * once. Being volatile, a write on one thread is seen by reads on others.
	 */
	volatile String lastBadHtml;
	
	// Track info dialog.
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is saved and restored so the description stays where
	 * the user left it.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog sections. An empty or null value hides that section's heading,
	 * line and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Views.
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Looked up again on every updateSeekBar call, and nulled in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Nulled in playTrackAt and onStop so that updateSeekBar loads the title again.
	 */
	private TextView titleView;

	// Blinker - blinks the "current time" view when paused.
	private final Handler handler = new Handler();
	/**
	 * Each tick switches the current-time label between visible and invisible. The blinker starts
	 * when playback pauses; it stops, with the label forced visible, on play, prepare or stop.
	 * Because blinkVisible starts out false, the first tick hides the label.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			@Override
			public void run()
			{
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	
	/**************************************************
	 * Listener Implementations                                       
	 **************************************************/

	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		int id = v.getId();

		// Makes the activity's playlist the service's playlist, then starts playing from the
		// playlist's current index, or from 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				Intent allTracks = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				allTracks.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				// Player type 0 is sent with every play start, and onStart binds with the same
				// value.
				allTracks.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
				startService(allTracks);

				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, it moves to the other track itself.
			// Otherwise only the activity's cursor moves and the rows redraw; nothing is played.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes. It reads the stored mode rather than the playlist, so
			// the button follows whatever was last saved.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that
			// names the new mode.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}

		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}
	
	/**************************************************
	 * More Menu                                      
	 **************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing off the item is removed. Otherwise it is always shown in the toolbar with
		// the share icon.
		if (shareMenuEnabled == false) {
			menu.removeItem(R.id.share);
		}
		else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
			
		}

		// The refresh item exists only for expandable playlists. A spinner requested earlier
		// (progressRunning) is shown now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode playlistShuffleMode = loadShuffleMode();
				MenuItem shuffleModeItem;
				if (playlistShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				// Defaults to the off entry when the mode matches no case.
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem repeatModeItem = repeatSubMenu.findItem(resId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
			
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		
		// Repeat entries count as handled only when a playlist is loaded; without one they fall
		// through to super.
		if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			// Shuffle entries set the mode but leave handled false, so super.onOptionsItemSelected
			// is called for them as well.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			// Saves the scroll position and current track first, then asks the playlist manager to
			// rebuild and save the playlist. The spinner stays until PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status arrives.
			savePlaylistState();
			expandPlaylist();
			
			getEventKey();
			getActivityTitleForAnalytics();
			
			handled = true;
		} else if (id == R.id.share) {
			// The share text comes from the service when it has a track, else from the current
			// item of the activity's playlist, else a generic message with the app name. For a
			// remote item the uri is appended after a space.
			String status = "";
			if (audioService != null && audioService.hasTrack()) {
				String artistAndTitle = audioService.getNowPlayingText();
				if (artistAndTitle != null && artistAndTitle.length() > 0 &&
						!artistAndTitle.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, artistAndTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				status = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (status.length() == 0) {
				status = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
			}
			Intent i=new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_TEXT, status);
			startActivity(i);

			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, 
															audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**************************************************
	 * Context Menu                                      
	 **************************************************/

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position and the group id picks the action.
		// onCreateItemContextMenu adds groups 1 to 4 and group 6. Any group not listed leaves
		// handled false, so super gets the item.
		boolean handled = false;
		// Get the id of the selected audio item.  This is passed into the getItemId field
		// of the context menu when the user right-clicks/long presses an item.
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// From API 23 on, writing system settings needs a separate grant. Without
						// it the user is sent to the settings screen first, and the request
						// resumes in onActivityResult.
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_RINGTONE, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_ALARM, position);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_ALARM, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						// The share intent is started only if an item was found; otherwise an
						// error toast is shown instead.
						Intent intent = null;
						if (playlist != null) {
							AudioItem ai = playlist.getItem(position);
							if (ai != null) {
								String status = buildNowPlayingText(ai);
								if (status.length() == 0) {
									status = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
								}
								Intent i=new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(android.content.Intent.EXTRA_TEXT, status);
								intent = i;
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				
				// Stores the item and shows the progress dialog; onPrepareDialog then picks the
				// item up and starts the fetch.
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							pendingItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
					
				// Downloads the track and asks the cache service to autoplay it when done. Without
				// a bound cache service, the same request goes to AudioCacheService as a
				// started-service intent. Live streams and non-downloadable items are skipped.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && (audioItem.type.isLiveStream() == false)) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								}
								else {
									Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
									startService(intent);
								}
								
								getEventKey();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
					
				// Same as group 11, but without autoplay.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && (audioItem.type.isLiveStream() == false)) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								}
								else {
									Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
					
				// Cancelling needs the bound cache service; with no connection nothing happens.
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
					
				// Groups 14 and 15 both play the chosen position.
				case 14:
					playTrackAt(position);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
					
				case 15:
					playTrackAt(position);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
					
				// Pauses only when the service is playing this playlist and the chosen row is its
				// current track; any other row does nothing.
				case 16:
					if ((audioService != null) && (playlist != null)) {
						boolean result = false;
						if (playlist.isSameAs(audioService.getPlaylist())) {
							result = playlist.isCurrentIndex(position);
						}
						if (result) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				// Stops playback under the same condition as group 16.
				case 17:
					if ((audioService != null) && (playlist != null)) {
						boolean result = false;
						if (playlist.isSameAs(audioService.getPlaylist())) {
							result = playlist.isCurrentIndex(position);
						}
						if (result) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				// Rewinds to the start. For the service's current track it also seeks the player
				// to 0; for any other track only the cached progress is reset, which needs the
				// cache service. Rows redraw only when something changed.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean updated = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							updated = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							updated = true;
						}
						
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				// Deletes the cached file through the bound service, or with a DELETE intent when
				// the service is not bound.
				case 19:
					if ((playlist != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
					
				default:
					handled = false;
					break;
			}
		}
		
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{		
		// Entries appear only for a valid position. The track info entry needs the item itself,
		// and the ringtone entry also needs telephony.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					menu.setHeaderTitle(ai.title);
					
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneEnabled && hasTelephony()) {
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
	}

	/**************************************************
	 * Private Helper Methods                                      
	 **************************************************/
	
	private boolean hasTelephony()
	{
		TelephonyManager tm;
		
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    // A missing TelephonyManager counts as telephony present. Only a device reporting
	    // PHONE_TYPE_NONE counts as having none.
	    if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
	        return true;
	    }
	    return false;
	}
	
	private boolean canWriteSettings()
	{
		boolean result = true;
		// Below API 23 this permission comes with installation, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	private String getSoundTypeLabel(int audioType)
	{
		String result;
		switch (audioType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used in this class are accepted; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + audioType);
		}
		
		return result;
	}
	
	private void requestWriteSettingsPermission(int permissionToWrite, int position)
	{
		// Stored before the dialog so that onActivityResult knows which sound type and row to
		// resume after the settings screen.
		pendingRequestCode = permissionToWrite;
		pendingAction = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens this package's own write-settings page. The result comes
								// back to onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
								intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							}
							break;

						// The negative button, and any other value, clear the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingAction = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingAction = -1;
					}
				}
			);
	}

	private void setRingtoneWithPermission(int permissionToWrite, int position)
	{
		// The request is recorded first because the permission result may arrive later, in
		// onRequestPermissionsResult. When storage permission is already granted, the sound is set
		// right away and the pending values are cleared.
		pendingRequestCode = permissionToWrite;
		pendingAction = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a confirmation dialog comes first. Its OK
			// button requests the permission with pendingRequestCode, read at the moment of the
			// click.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE: {
													ActivityCompat.requestPermissions(Audio292526.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestCode);
												}
												break;
				
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												pendingRequestCode = -1;
												pendingAction = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										pendingRequestCode = -1;
										pendingAction = -1;
									}
								}
							);
			}
			else {
				// The permission constant is used as the request code, so
				// onRequestPermissionsResult can map it back to the sound type.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionToWrite);
			}
		}
		else {
			// pendingAction holds the position stored just above.
			switch(permissionToWrite) {
				case PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_RINGTONE:
					setAsRingtoneOrSound(pendingAction, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_NOTIFICATION:
					setAsRingtoneOrSound(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_ALARM:
					setAsRingtoneOrSound(pendingAction, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestCode = -1;
			pendingAction = -1;
		}
	}

	private void setAsRingtoneOrSound(int position, int soundType)
	{
		// Requires mounted external storage, a playlist, a valid item that is not a live stream,
		// and telephony when setting a ringtone; each failure gets its own toast. On success,
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
							intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
							intent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and holds this activity's playlist, by isSameAs. It
		// decides whether the transport buttons drive the service or just the local cursor.
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
		// The mode goes to the service, the playlist and the icon, then is stored with commit, so
		// the write has finished before the method returns; loadRepeatMode reads it back from
		// there.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
		if (settings != null) {
			String repeatModeStr = settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// The stored string must be the name of a RepeatMode constant, or valueOf throws.
			// Because getString supplies OFF as the default, the playlist and service fallbacks
			// below are reached only when getSharedPreferences returns null.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				}
				else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		
		return repeatMode;
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE keeps whatever image is already shown and changes only the tint.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
	{
		// When shuffle is turned on, the activity's playlist is shuffled in place.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		// The service's playlist gets the same mode. It is reshuffled only if its order differs
		// from the activity's, so when both share one object or the same order, the shuffle just
		// done is not repeated.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isSamePlaylist;
				if (playlist != null) {
					isSamePlaylist = servicePlaylist.hasSameOrder(playlist);
				}
				else {
					isSamePlaylist = false;
				}
				if (!isSamePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
		if (settings != null) {
			String shuffleModeStr = settings.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same rules as loadRepeatMode: an unknown stored name makes valueOf throw, and the
			// fallbacks apply only if the preferences are null.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return shuffleMode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			// ONE_TRACK switches to the repeat-one image. OFF, ALL_TRACKS and any other value use
			// the plain repeat image, tinted inactive for OFF and active for ALL_TRACKS.
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void showConfirmDialog(String message,
								DialogInterface.OnClickListener onClickListener,
								DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one click listener, which tells them apart by its which argument.
		// Dismissing by back or an outside touch goes to the cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	private void showToast(String statusMessage)
	{
		if (statusMessage != null && statusMessage.length() > 0) {
			// A single Toast is created once and then reused with new text for each later message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(statusMessage);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// Remembered even when no title view exists, so it can still be saved and restored.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void updateSeekBar()
	{
		// Looked up on every call, because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Everything below needs the service to be playing this activity's playlist; otherwise
			// the bar is disabled.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's range is the track duration reported by the service, so progress
					// values are positions in the same unit, which TimeFormatter turns into
					// labels.
					seekBar.setMax(audioService.getDuration());
					
					// The title is refreshed only when titleView was cleared, which playTrackAt
					// and onStop do.
					if (titleView == null) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

					int seekPosition = audioService.getPosition();
					// -1 means no position is known yet, so the bar and the label are reset to
					// zero.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second poll that keeps the bar moving while a track
						// plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
					{
						// Only drags by the user seek; progress set by code arrives with fromUser
						// false and is ignored.
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);								
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
		
	/**
	 * Re-posts itself every 1000 ms only while the service reports playing, so a pause or stop
	 * ends the loop. A null seekBar, as left by onStop, also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void savePlaylistToFile()
	{
		// The playlist is handed over through a static slot on the manager, not as an extra; the
		// intent carries only the file name.
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.action.SAVE", null, this,
				Audio292526_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		
		Audio292526_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	private void loadPlaylist(long maxAgeMilliSeconds)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled in
		// PlaylistManagerReceiver; the second one triggers expandPlaylist.
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.action.LOAD", null, this,
				Audio292526_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSeconds);
		startService(intent);
	}
	
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio292526_PlaylistManager.class);
		
		// A bare playlist with the source path, the stored modes and the class name goes into the
		// manager's static slot before the start intent. The manager then fills it from the
		// resource arrays named in the extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_SOURCE;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		
		Audio292526_PlaylistManager.setLoadedPlaylist(expander.build());

		// Set up information about the source files so the playlist manager can create the playlist.
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio292526_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio292526_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio292526_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio292526_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		
		// Tells the playlist manager to save the playlist after expanding it.
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		
		startService(intent);
		// Shows the spinner, or marks it as pending when the menu item does not exist yet.
		showRefreshSpinner();
	}
	
	private void savePlaylistState()
	{
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is visible (for example an empty
			// list). These values go into the activity's own preferences, not PREFS_NAME, and
			// refreshPlaylistView reads listIndex back to scroll there.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
			if (savedValues != null) {
				SharedPreferences.Editor editor = savedValues.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}		
	}

	private void refreshPlaylistView()
	{
		if (recyclerView != null) {
			// The adapter is created once; after that it is only handed the new playlist, so the
			// same adapter object stays in place.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio292526));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
			}
			
			SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
			if (savedValues != null) {
				int index = savedValues.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
    			}
    		}
    			
			// With a refresh pending, the first track starts when the service is stopped, or when
			// it is paused on a playlist that does not match this one. A paused, matching playlist
			// is left alone.
			if (refreshPending && (playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistMatches = playlist.matches(servicePlaylist);
			
				if (audioService.isStopped() || (audioService.isPaused() && (playlistMatches == false))) {
					playTrackAt(0);
				}
    			
    			refreshPending = false;
    		}

			// The new playlist's rows get their cache states
			startCacheSyncTask();
    	}
	}
	
	private void playTrackAt(int position)
	{
		if (playlist != null) {
			// The current index is set first, even when nothing ends up being played.
			playlist.setCurrentIndex(position);
		}

		AudioItem ai = null;
		// The item comes from the adapter. With no adapter yet, or no bound service, nothing is
		// started.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			ai = adapter.getItem(position);
		}

		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);

			// Forces updateSeekBar() to reload the track title.
			titleView = null;

			// If the service is not bound yet, binding with the play intent brings it up and
			// onServiceConnected updates the seek bar. Otherwise the bar is updated right here.
			if (!serviceBound) {
	        	serviceStarting = true;
	        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);            	
	        }
	        else {
				updateSeekBar();
			}
		}
	}
	
	private boolean isNewBadHtml(String html)
	{
		// True for a uri different from lastBadHtml; false for null or for the same uri.
		return ((html != null) && html.equals(lastBadHtml) == false);
	}
	
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Builds "title (album, artist, year)", leaving out missing parts and dropping the
		// parentheses when all three are missing; the uri follows for remote items. Example: title
		// Song, album Best, no artist, year 1999 gives "Song (Best, 1999)". Without a title, the
		// uri is used alone. The result is always wrapped in the listening_to format string.
		String status = "";
		if (audioItem != null) {
			status = audioItem.title;
			if (status != null && status.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
	
				if (hasAlbum || hasArtist || hasYear) {
					status += " (";
					if (hasAlbum) {
						status += album;
						if (hasArtist) {
							status += ", " + artist;
						}
						if (hasYear) {
							status += ", " + year;
						}
					}
					else if (hasArtist) {
						status += artist;
						if (hasYear) {
							status += ", " + year;
						}
					}
					else if (hasYear) {
						status += year;
					}
					status += ")";
				}
				
				if (audioItem.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				status = audioItem.uri;
			}
			else {
				status = "";
			}
		}
		
		return this.getString(R.string.listening_to, status);
	}
	
	private void applyThemeColors(int color)
	{
		// -1 means use the toolbar theme's text colour. If no toolbar theme resolves, activeColor
		// keeps its previous value.
		if (color == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
											   resId));
			}
		}
		else {
			activeColor = color;
		}
		// inactiveColor stays equal to activeColor when no toolbar theme resolves.
		inactiveColor = activeColor;
		
		int resId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId2 != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
					                               resId2),
										   activeColor);
		}
		
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		titleView = (TextView)findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start out with the inactive tint here; updateShuffleIcon and
		// updateRepeatIcon switch to the active tint when a mode is on.
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView)findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Shows pause only while this activity's playlist is playing; playback of another playlist
		// still shows play. Exactly one of the two buttons is visible.
		if (isPlaying && isPlayingPlaylist()) {
			isPlaying = true;
		}
		else {
			isPlaying = false;
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showRefreshSpinner()
	{
		// If the menu item exists, the spinner is installed and nothing stays pending. Otherwise
		// progressRunning records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressRunning = false;
		}
		else {
			progressRunning = true;
		}
	}
	
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressRunning = false;
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				
				// If the service's playlist matches the old activity playlist, its current index
				// is taken to carry over and no remapping happens. If it matches neither the old
				// nor the new playlist, the method returns and the service keeps its own playlist.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the item at that index equals the
					// one it is actually playing. Otherwise the playing item is looked up in the
					// new list with indexOf, then by uri. Example: the service reports index 3 but
					// plays the track that is index 5 in the new list, so 5 is used.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							index = newPlaylist.indexOf(ai);
							if (index == -1) {
								index = newPlaylist.indexOfUri(ai.uri);
							}
						}
						else {
							index = -1;
						}
					}
					
					// An index that was not found (-1) leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new playlist takes on the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**************************************************
	 * Analytics Helper Methods                                   
	 **************************************************/
	
	private static String getEventKey()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio292526_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Back from the write-settings screen, the grant is checked directly and resultCode is not
    	// used. With the grant, the stored request resumes through setRingtoneWithPermission,
    	// which may still ask for storage permission.
    	if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
    		boolean granted = canWriteSettings();
			if (granted) {
        		if (pendingRequestCode != -1 && pendingAction != -1) {
        			setRingtoneWithPermission(pendingRequestCode, pendingAction);
        		}
        	}
			else {
    			pendingRequestCode = -1;
    			pendingAction = -1;
			}
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_RINGTONE:
				// The sound is set only if the first result is a grant; an empty result array
				// counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case PERMISSION_TO_WRITE_ITEM_TO_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingAction, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending values are cleared for every request code, including the ones passed to
		// super.
		pendingRequestCode = -1;
		pendingAction = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio292526_activity_title);

		// The stub is inflated with NO_ID, so the inflated root keeps the id given in its own
		// layout file.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			int controlsLayout = R.layout.music_controls;
			stub.setLayoutResource(controlsLayout);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The savePlaylistState and refreshPlaylistView methods use this layout manager to save
		// and restore the scroll position.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppInfo.getAppNameResId(this);
		}
		
		boolean gettingTrackInfo = false;
		
		// Restores the info dialog state, the pending fetch, the title and the menu flags. These
		// key strings must match the ones used in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);
			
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
			
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		refreshPending = false;
		
		// When the manager is idle, an expandable playlist is loaded from its saved file and the
		// result arrives by broadcast, while a fixed playlist is built at once from the resource
		// arrays. When the manager is busy, its coming broadcast will deliver the playlist, so
		// only the flags and the spinner are set here.
		if (Audio292526_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
						  R.array.Audio292526_track_types,
						  R.array.Audio292526_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				
				// Load the saved playlist, forcing a reload when track info is being shown or fetched.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			}
			else {
			    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_SOURCE;
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
						   R.array.Audio292526_track_files,
						   R.array.Audio292526_track_titles,
						   R.array.Audio292526_track_descriptions,
						   R.array.Audio292526_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = loadShuffleMode();
				tracksExpander.repeatMode = loadRepeatMode();
				tracksExpander.className = getClass().getName();
				
				playlist = tracksExpander.build();
				
				refreshPlaylistView();
			}
		}
		else {
			// On recreation these flags came from the saved state; only a fresh start works them
			// out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						  R.array.Audio292526_track_types,
						  R.array.Audio292526_track_files);
				needRefresh = playlistExpandable;
			}

			// Show the spinner again if the playlist is still expanding.
			if (Audio292526_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saving here records the scroll position and the current track each time the screen
		// leaves the foreground.
		savePlaylistState();		

		retainingInstance = false;
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceStarting) {
        	serviceStarting = true;

	        // Binding uses the START action with player type 0. serviceStarting blocks any second
	        // bind until onStop clears it.
	        Intent playIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START",
	        								null, this, AudioService.class);
	        playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
	        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);            	
        }

		// Each receiver is registered once per start and set back to null in onStop, so every
		// registration is paired with an unregistration.
		if (serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, intentFilter);
			}
		}	
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// The cache service keeps each track's cache state, which the rows show
		if (!cacheBound) {
			// Set before binding, as serviceStarting is for the player; onStop clears it.
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, intentFilter);
		}
		
		// Runs even before the service is bound; in that case it just disables the bar, and
		// onServiceConnected updates it again.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is written back unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (Audio292526_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylistToFile();
			}
		}

	    if (cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }
	    
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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

		// Views that are looked up lazily are dropped, so the next start finds them again.
		titleView = null;
		seekBar = null;
		
		// Also resets progressRunning, so a spinner request does not carry over to the next menu.
		hideRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Stops the info fetch and the blinker. The service reference is dropped here, while the
		// binding itself already ended in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		if (blinker != null) {
			blinker.stop();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection(){
		   
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder binder) {
	    	ServiceBinder b = (ServiceBinder)binder;
	    	// The service object is taken from the binder's serviceRef.
	    	audioService = (AudioService)b.serviceRef.get();
	    	serviceBound = true;
	    	
	    	updateSeekBar();
	    	
	    	// A player that is already paused makes the time label start blinking right away.
	    	if (audioService.getState() == AudioService.PlaybackState.Paused) {
	    		if (blinker != null) {
	    			blinker.start();
				}
			}
			    	
	    	// If the service already holds a non-empty playlist that matches this one, the
	    	// activity adopts the service's object, so both share one playlist; a non-matching one
	    	// is left as it is. If the service has no playlist, or an empty one, it is given the
	    	// activity's playlist.
	    	if (playlist != null && audioService != null) {
				Playlist aplist = audioService.getPlaylist();
				if (aplist != null && aplist.size() != 0) {
					if (playlist.matches(aplist)) {
						playlist = aplist;
						audioService.startIndex = 0;
						
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
		    				adapter.setPlaylist(aplist);
		    			}
					}
				}
				else {
					audioService.setPlaylist(playlist);
	    			audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
			
	    		if (refreshPending) {
	    			playTrackAt(0);
	    			refreshPending = false;
	    		}
	    	}
	    	
	    	// The icons are refreshed from the stored modes, which may differ from the default
	    	// tints painted by applyThemeColors.
	    	updateShuffleIcon(loadShuffleMode());
	    	updateRepeatIcon(loadRepeatMode());
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    	serviceBound = false;
	    }
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection(){		   
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder binder) {
	    	ServiceBinder b = (ServiceBinder)binder;
	    	cacheService = (AudioCacheService)b.serviceRef.get();
	    	cacheBound = true;
	    	
	    	// The cache index file is queued for loading before the first sync runs.
	    	cacheService.queueLoad(CACHE_FILENAME);

	    	startCacheSyncTask();
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    	cacheService = null;
	    	cacheBinding = null;
	    }
	};

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// For expandable playlists, the manager's last status decides what happens. After an
		// expansion the playlist is expanded again; after a save it is loaded back with a one-day
		// age limit. Any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio292526_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// These keys pair with the reads in onCreate. The scroll offset is read from the dialog's
		// scroll view only while the dialog is showing.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if ((trackInfoView != null)) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

		@Override
		public Object onRetainCustomNonConfigurationInstance()
		{
			// Marks that the activity is being recreated with retained state; onPause clears the
			// flag.
			retainingInstance = true;
			return super.onRetainCustomNonConfigurationInstance();
		}
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
    	
    	switch (id) {
    	// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
    	// request builds a fresh one.
    	case DIALOG_GETTING_TRACK_INFO: {
    		ProgressDialog dlg = new ProgressDialog(this);
    		dialog = dlg;
    		
    		dlg.setMessage(getString(R.string.getting_track_info));
    		dlg.setIndeterminate(true);
    		
    		dlg.setOnCancelListener(
    			new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog)
    				{
    					if (pendingTask != null) {
    						pendingTask.cancel(true);
    						pendingTask = null;
    						pendingItem = null;
    					
    						removeDialog(DIALOG_GETTING_TRACK_INFO);
    					}
    				}
    			}
    		);
    		break;
    		}
    	
    	case DIALOG_TRACK_INFO:
    		// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
    		// onSaveInstanceState can read its scroll.
    		trackInfoView = LayoutInflater.from(this).inflate(
        		R.layout.audio_track_info, null);

    		dialog = (new AlertDialog.Builder(this))
        		.setTitle(R.string.track_info_dialog_title)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok, 
        			new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which)
    					{
    						showingTrackInfo = false;
    						// The next track's info gets a fresh dialog.
    						removeDialog(DIALOG_TRACK_INFO);
    					}
        			}
        		)
        		.setOnCancelListener(
        			new DialogInterface.OnCancelListener() {
    					@Override
    					public void onCancel(DialogInterface dialog)
    					{
    						showingTrackInfo = false;
    						removeDialog(DIALOG_TRACK_INFO);
    					}
        			}
        		)
        		.create();
    		break;
    		
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	
    	return dialog;
    }
	
	void onTrackInfoLoaded(final AudioItem item, final StreamInfo trackInfo)
	{
		// May be called from a fetch callback. The fields are cleared at once, and all dialog work
		// is posted to the handler, so it runs on the activity's thread.
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						
						StreamInfo md = trackInfo;
						// StreamInfo.empty() is compared by identity and means no metadata, as
						// passed for a uri matching lastBadHtml.
						if (md != null && (md != StreamInfo.empty())) {
							String newLine = System.getProperty("line.separator");
							
							// With metadata, the title gets the stream's current song after a
							// blank line. The status section lists, one per line, the online
							// state, current and unique listeners, peak, maximum and bitrate.
							if (md.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + newLine + newLine + md.getSongTitle();
							}
							else {
								trackInfoTitle = item.title;
							}

							trackInfoShoutcast = (md.online != 0 ?
								Audio292526.this.getString(R.string.metadata_status_online) :
								Audio292526.this.getString(R.string.metadata_status_offline));
							trackInfoShoutcast += newLine +
								Audio292526.this.getString(R.string.metadata_current_listeners,
								md.currentListeners, md.uniqueListeners);
							trackInfoShoutcast += newLine +
								Audio292526.this.getString(R.string.metadata_peak_listeners,
								md.peakListeners);
							trackInfoShoutcast += newLine + 
								Audio292526.this.getString(R.string.metadata_max_listeners,
								md.maxListeners);
							trackInfoShoutcast += newLine +
								Audio292526.this.getString(R.string.metadata_bitrate,
								md.bitrate);

						}
						else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}

						// The artist, album and year sections are always hidden in this dialog,
						// and the scroll goes back to the top.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;

						trackInfoScrollY = 0;					
						
						showingTrackInfo = true;
						// showingTrackInfo is set first, because onPrepareDialog fills the view
						// only when it is true.
						showDialog(DIALOG_TRACK_INFO);
						
						isNewBadHtml(item.uri);
					}
				}
			);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before each showing of a managed dialog. For the info dialog it fills each section,
		// hiding the heading, line and text when the value is empty. For the progress dialog it
		// starts the fetch, so every showDialog(DIALOG_GETTING_TRACK_INFO) begins a new one.
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if ((trackInfoView != null)) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						}
						else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View separator = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll restore is posted so that it runs after the new text has
							// been laid out.
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(
									new Runnable() {
										@Override
										public void run()
										{
											sv.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}	
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {							
				// Live streams use MetadataFetchTask, unless the uri equals lastBadHtml; then
				// empty info is shown at once.
				if (item.type.isLiveStream()) {				
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.Listener listener = new TrackLoadListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						onTrackInfoLoaded(item, StreamInfo.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);
					
					// Bundled assets are opened from the asset folder, with the playlist folder in
					// front when one is set. For example, folder audio and uri a.mp3 give
					// audio/a.mp3. With no playlist, or when opening fails, an empty info dialog
					// is shown instead.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						
						try {
							String audioFilename = item.uri;
							if (playlist == null) {
								throw new IOException("No playlist loaded");
							}
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								audioFilename = folder + "/" + audioFilename;
							}
							
						    AssetFileDescriptor fd = getAssets().openFd(audioFilename);
							task.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							
							pendingTask = null;
							pendingItem = null;
							
							if (handler != null) {
								handler.post(
									new EmptyTrackInfoRunnable(this, item)
								);
							}
						}
					}
					else {
						// Any other track gets its metadata from StreamMetadataTask, using its
						// uri.
						StreamMetadataTask task = new StreamMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// Without a pending item there is nothing to fetch, so the progress dialog closes
				// and an error toast appears.
				if (handler != null) {
					handler.post(
						new TrackInfoErrorRunnable(this)
					);
				}
			}
		}
	}
		
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Loaded from file: the loaded playlist replaces the activity's, takes the stored
			// repeat and shuffle modes, is synced to the service, shown, and written back to the
			// file.
			if ("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sameOldPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Worked out before the playlist is replaced: true when the service had no
					// playlist, or one matching the old activity playlist. It can only be true
					// with a bound service, so the setPlaylist call further down always has one.
					sameOldPlaylist = (servicePlaylist == null ||
							servicePlaylist.matches(playlist));
				}
					
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
							
				Playlist loadedPlaylist = Audio292526_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
									
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					savePlaylistToFile();
					
					if (sameOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					if (audioService != null && isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameOldPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					sameOldPlaylist = (servicePlaylist == null ||
							servicePlaylist.matches(playlist));
				}
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio292526_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
									
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
											
					// The expansion already asked the manager to save, so no save is started here;
					// the spinner is hidden in either case.
					if (sameOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				hideRefreshSpinner();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292526.PlaylistManager.broadcast.ERROR".equals(action)) {
				String json = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
				if (json != null) {
					// The status extra must be the name of a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect, which is to hide the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(json);
					
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
							
						default:
							break;
					}
				}

			}
		}			

	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (isPlayingPlaylist()) {
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
					String json = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					// The state extra must be the name of a PlaybackState constant; a null or
					// unknown name is ignored.
					AudioService.PlaybackState state;
					try {
						state = AudioService.PlaybackState.valueOf(json);
					} catch (RuntimeException e) {
						return;
					}
					
					// Playing refreshes the bar, shows pause and keeps the time label steady.
					// Paused shows play and blinks the time. Stopped resets the bar and time,
					// shows play, and blanks the title unless it already reads no_track. Preparing
					// shows the new track's title, shows pause and resets the bar.
					switch (state) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
							
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
							
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (statusText != null) {
								if (statusText.equals(getString(R.string.no_track)) == false) {
									setTrackTitle("");
								}
							}
							break;
							
						case Preparing:
							if (audioService != null) {
								String nowPlayingText = audioService.getNowPlayingText();
								setTrackTitle(nowPlayingText);
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
							
						default:
							break;
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}				
					// The current track's row follows the player's state
					startCacheSyncTask();
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek position defaults to 0 when the extra is absent.
						int progress = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
					// An empty or absent text shows no_track. While the player is stopped, any
					// other text becomes an empty title unless the title already reads no_track.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (statusText.equals(getString(R.string.no_track)) == false) {
										nowPlayingText = "";
									}
								}
							}
						}
					}
					else {
						nowPlayingText = getString(R.string.no_track);
					}
					
					setTrackTitle(nowPlayingText);
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Errors are shown in the title line.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track's cache state changed: the rows show it
			if (recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by startCacheSyncTask before execute. The task reads the activity's fields from its
		 * background thread.
		 */
		Audio292526 activity;
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean uiDirty = false;
			
			// The service references are copied once, so the loop keeps using the same objects
			// even if the activity clears its fields meanwhile.
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			if (activity.playlist != null && cacheService != null) {
				boolean available = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				
				if (audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands in as the current
					// item. isCurrentTrack is then only read together with isPlayingPlaylist, so
					// its value changes nothing in that case.
					AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							boolean isCurrentTrack = AudioItem.areSame(ai, currentItem);
							
							if (cacheService.contains(uri)) {
								CacheItem item = cacheService.getItem(uri);
								
								// A finished item whose file is no longer available is marked unfinished.
								if (item.finished) {
									// A file counts as present only when caching is available, the
									// uri is non-empty, and its path exists.
									boolean fileExists = (available && cacheService != null &&
										uri != null && uri.length() > 0 &&
										(new File(cacheService.getPath(uri))).exists());
									if (!fileExists) {
										cacheService.setFinished(uri, false);
										uiDirty = true;
									}
								}
								
								// Download the item if it is queued.
								CacheItem.CacheState status = item.state;								
								// When downloads are allowed, queued items are downloaded without
								// autoplay, skipping live streams and items that are not
								// downloadable.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (ai.isDownloadable() && ai.type.isLiveStream() == false) {
										cacheService.download(ai.uri, false, false);
									}
								}
								
								// Stop items marked as playing that are not the current track.
								else if (status == CacheItem.CacheState.PLAYING ||
										 status == CacheItem.CacheState.STREAMING) {
									// A cached item marked as playing or streaming is reset to
									// STOPPED unless it is the current track of this playlist.
									if (!isPlayingPlaylist || !isCurrentTrack) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										uiDirty = true;
									}
								}
							}
							
							// The current track's state then follows the player: STREAMING or
							// PLAYING while it plays, PAUSED when paused. A stopped player leaves
							// the state as it is.
							if (isPlayingPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										uiDirty = true;
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										uiDirty = true;
									}
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									uiDirty = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player, only missing files are checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							
							if (cacheService.contains(uri)) {
								CacheItem item = cacheService.getItem(uri);
								if (item.finished) {
									boolean fileExists = (available && cacheService != null &&
										uri != null && uri.length() > 0 &&
										(new File(cacheService.getPath(uri))).exists());
									if (!fileExists) {
										cacheService.setFinished(uri, false);
										uiDirty = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			
			// Whether any cache state changed, which tells onPostExecute to redraw the rows.
			return new Boolean(uiDirty);
		}

		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			boolean uiDirty = result.booleanValue();
			
			// A cancelled task never redraws, so only the latest sync updates the rows.
			if (isCancelled() == false && uiDirty) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

/**
 * Displays empty track info
 */
final class EmptyTrackInfoRunnable implements Runnable {
	
	/**
	 * Posted when a bundled asset cannot be opened. It closes the progress dialog, clears the
	 * fetch state, and shows the info dialog with only the title and description.
	 */
	private final Audio292526 audio;
	private final AudioItem item;
	
	EmptyTrackInfoRunnable(
		Audio292526 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run () {
        audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(DIALOG_TRACK_INFO) runs.
        audio.showingTrackInfo = true;
        audio.showDialog(DIALOG_TRACK_INFO);
	}
}

/**
 * Displays track info load error toast
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	/**
	 * Posted when the progress dialog is prepared with no pending item to fetch.
	 */
	private final Audio292526 audio;
	
	TrackInfoErrorRunnable(
		Audio292526 audio ) {
		this.audio = audio;
	}
	
	@Override
	public final void run () {
	        // Dismisses DIALOG_GETTING_TRACK_INFO and shows the error as a long toast.
	        audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        Toast.makeText(
	            audio,
	            R.string.unable_to_get_track_info,
	            Toast.LENGTH_LONG ).show();
	}
}
}
