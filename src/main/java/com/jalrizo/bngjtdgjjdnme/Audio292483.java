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

public class Audio292483 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * File name the playlist manager saves the playlist to and loads it from; savePlaylist,
	 * loadPlaylist and expandPlaylist all pass it.
	 */
	private static final String PLAYLIST_717199_292483_FILENAME = "Audio292483_playlist.json";
	/**
	 * Assigned to the builder's path in both the resource-built and the expanded playlist, so both
	 * builds get the same path.
	 */
	private static final String PLAYLIST_717199_292483_ID = "Audio292483/playlist_775021_703316_292483";
	/**
	 * The three ringtone codes serve twice: as context-menu group ids and as runtime-permission
	 * request codes. That lets onRequestPermissionsResult map a request code straight back to a
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it to resume
	 * a pending ringtone action.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// context menu groups
	private static final int CONTEXT_GROUP_SHARE = 4;
	/**
	 * Further context-menu group ids; together with the ringtone codes 1 to 3, no two groups share
	 * a value, so onContextItemSelected can switch on the group alone.
	 */
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_KEEP = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD_STREAM = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_SECONDARY = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE_DOWNLOADED = 19;

	/**
	 * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys in the activity-private preferences: savePlaybackState writes all three, and
	 * refreshPlaylistView reads the list index to restore the scroll.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Sentinel for pendingPermissionType meaning no ringtone action is waiting on a permission.
	 */
	private static final int PERMISSION_REQUEST_CODE_NULL = -1;

	/**
	 * Suffix appended to the lowercased ACTIVITY_TYPE in buildEventName.
	 */
	private static final String EVENT_NAME_SUFFIX = "_event";

	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * One static helper for every instance; isParentReachable asks it about the parent screen.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Cache state file that the cache service is told to load as soon as it connects.
	 */
	private static final String AUDIO_CACHE_FILENAME = "Audio292483_cache.dat";

	/**
	 * -1 means the app-name string id has not been looked up yet; onCreate resolves it once.
	 */
	int appNameResId = -1;

	/**
	 * Ringtone action and playlist index waiting on a permission; both are set before any prompt
	 * and reset to the sentinel/-1 once the flow ends or is refused.
	 */
	private int pendingPermissionType = PERMISSION_REQUEST_CODE_NULL;
	private int pendingPermissionPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Foreground colors for the controls; applyThemeColors replaces these defaults before they are
	 * shown.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested covers the gap
	 * between bindService and that callback so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * Switches for the context-menu entries and the share action; each is checked when the menu is
	 * built and again when the item is handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Blink phase of the current-time view: each BlinkTimer tick shows it when true and hides it
	 * when false, then flips the flag.
	 */
	private boolean blinkOn = false;
	/**
	 * Last text put on the track title, kept so onCreate can restore it from saved state.
	 */
	private String statusText;

	// message handler object shared with the background thread
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Content view of the track info dialog, created in onCreateDialog and filled in
	 * onPrepareDialog on every show.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog contents and scroll offset; they go into the saved state so a recreated
	 * activity can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is running; it is parcelled into the saved state so the lookup can
	 * restart after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Stream URI compared against in isNewHtml: a live stream whose URI equals it gets
	 * StreamInfo.empty() instead of a fetch. It is volatile so reads and writes from different
	 * threads see the latest value.
	 */
	volatile String lastBadHtml;
	
	/**
	 * playlistExpandable picks the manager path over the resource path; needRefreshAction keeps
	 * the refresh menu item; refreshSpinnerPending remembers a spinner request made before that
	 * menu item existed.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private boolean needRefreshAction;
	private boolean refreshSpinnerPending;
	private MenuItem refreshMenuItem;
	/**
	 * The recycler and its layout manager are set up in onCreate; savePlaybackState and
	 * refreshPlaylistView read and restore the scroll position through the layout manager.
	 */
	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Service references are taken from the binders in the connection callbacks and are null until
	 * then.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheBinding cacheBinding;
	
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the next service connection or playlist refresh starts track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set before bindService and cleared in onStop after unbinding, so a connection that drops
	 * does not stop onStop from unbinding.
	 */
	private boolean cacheServiceBound;
	/**
	 * At most one cache reconciliation runs at a time; startCacheStatusTask cancels the previous
	 * one.
	 */
	private CacheStatusTask cacheStatusTask;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder wraps the service in serviceRef; the activity keeps the service object
			// itself and calls it directly from then on.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Now that the service is known, the seek bar, times, title and play/pause buttons can
			// reflect its state.
			updateSeekBar();
			// A track left paused makes the current time blink again, since onStop stopped the
			// blinker.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHandler != null) blinkHandler.start();
			}
			// Reconcile playlists: when the service already holds a non-empty playlist, isSameAs
			// decides whether the activity adopts it; a service without one gets the activity's
			// playlist.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's instance means the activity and the service share one
					// Playlist object, so index and order changes from either side are seen by
					// both. A non-empty but different service playlist is left alone, and
					// isPlayingCurrentPlaylist then stays false.
					if (playlist.isSameAs(servicePlaylist))
					{
						// the service already plays this playlist, use its instance
						playlist = servicePlaylist;
						// Start index 0 and autoplay off, the same settings the pause and stop
						// context actions apply before sending their commands.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service had no playlist or an empty one, so it takes the activity's.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh that asked for playback before the service was bound starts track 0
				// now.
				if (pendingPlaylistRefresh)
				{
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
			// Indicators are drawn from the saved preferences, not from the service's playlist.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cache service reads its state file first; the status task then sets each row's
			// cache state from it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueLoad(AUDIO_CACHE_FILENAME);

			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the references are dropped; cacheServiceBound stays true so onStop still
			// unbinds.
			cacheService = null;
			cacheBinding = null;
		}
	};

	// toggles the visibility of the current time while paused
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		// Runs on each BlinkTimer tick; the timer's interval is set inside BlinkTimer.
		@Override
		public void run()
		{
			// The view is looked up lazily by setCurrentTimeText, so a tick that comes before it
			// exists does nothing.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// reposts itself every second while playing to update the track position
	private Runnable progressUpdater = new Runnable()
	{
		// Each run copies the service position to the seek bar and the time text; positions share
		// units with the duration that updateSeekBar set as the bar's maximum.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position to report, so the text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts only while playing, so pausing or stopping ends the loop;
					// updateSeekBar starts it again when playback resumes.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio292483_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Dispatch on the clicked view's id; every branch ignores clicks while the service is
			// not yet bound, except previous and next, which can move the local playlist alone.
			int viewId = v.getId();

			if (viewId == R.id.play)
			{
				// play

				if ((audioService != null))
				{
					// Play hands the service this playlist and asks it to start at the list's
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				// pause

				if ((audioService != null))
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				// stop

				if ((audioService != null))
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// previous

				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				// next

				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between its two modes, reading the current one from preferences
				// rather than from the playlist.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// A negative index (such as RecyclerView.NO_POSITION) is ignored.
		if (index >= 0)
		{
			playTrack(index);

			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		// Every entry uses the playlist index as its item id, so onContextItemSelected finds the
		// track by id and picks the action by group.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				// Track info is only offered when the row's item could be read.
				contextMenu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report a phone.
			if (ringtoneMenuEnabled && isPhoneDevice())
			{
				contextMenu.add(PERMISSION_REQUEST_CODE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				contextMenu.add(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				contextMenu.add(PERMISSION_REQUEST_CODE_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				contextMenu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base activity's onCreate comes first, and the toolbar title and the lookups below
		// rely on the view it has set up.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio292483_activity_title);

		// the play and pause buttons are in the inflated controls layout

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(NO_ID) leaves the inflated root with the id its layout gives it, which
		// onToolbarSwatchReady later looks up.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		// assign control button click listeners

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// The buttons are looked up only after the stub is inflated, since they live in the
		// inflated controls layout.
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// setup playlist recycler view

		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when rows change.
		playlistRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio292483.this);
		playlistRecycler.setLayoutManager(layoutManager);

		// The app name string id is needed by the share fallbacks.
		if (appNameResId == -1)
		{
			// get launcher icon res

			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean getTrackInfo;

		// Restore the dialog and refresh state; getTrackInfo is true when a lookup was pending or
		// the info dialog was open.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts as wanting track info even when the dialog was not showing.
			getTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			getTrackInfo = false;
		}

		pendingPlaylistRefresh = false;

		// While the manager is neither loading nor expanding, this activity decides how to get its
		// playlist; otherwise it waits for the manager's broadcast.
		if ( !Audio292483_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio292483_track_types, R.array.Audio292483_track_files);
			if (playlistExpandable)
			{
				// load the playlist, will expand after loading if saved playlist not found

				needRefreshAction = true;
				// 86400000 ms is one day and is the max age given when no track info is involved;
				// with the info dialog shown or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// create a playlist from the resources

				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Resource path: the four arrays give files, titles, descriptions and types, and
				// the playlist is built at once with the saved shuffle and repeat modes.
				builder.path = PLAYLIST_717199_292483_ID;
				builder = builder.withResources(this, R.array.Audio292483_track_files, R.array.Audio292483_track_titles,
				R.array.Audio292483_track_descriptions, R.array.Audio292483_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();

				// Attaches the new playlist to the recycler and starts the cache status pass.
				refreshPlaylistView();
			}
		}
		else
		{
			// playlist manager is currently loading or expanding,
			// wait for broadcast message letting us know when it's done

			if (savedInstanceState == null)
			{
				// Only a fresh start computes these; a recreated activity keeps the values
				// restored above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio292483_track_types, R.array.Audio292483_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Expanding shows the refresh spinner, which is deferred until the menu item exists.
			if (Audio292483_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The window manager's default display gives the rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the foreground color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: showDialog creates each one here once and reuses it, and removeDialog drops
	 * it so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;

		switch(dialogId)
		{
			case DIALOG_TRACK_INFO:
			{
				// The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
				// reach its text views and scroll view.
				trackInfoView = LayoutInflater.from(Audio292483.this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(Audio292483.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Clearing the flag keeps onSaveInstanceState from saving the dialog
							// as open.
							showingTrackInfo = false;
							// The next track's info gets a fresh dialog.
							removeDialog(DIALOG_TRACK_INFO);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
							removeDialog(DIALOG_TRACK_INFO);
						}
					});
				// Back or outside touch goes through the cancel listener, which clears the flag
				// just like OK.
				dialog = builder.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// The progress dialog only shows progress; onPrepareDialog starts the actual
				// lookup each time it is shown.
				ProgressDialog progressDialog = new ProgressDialog(Audio292483.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and forgets the item, so neither a late result nor a
				// recreation shows the info.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// With no running task, a cancel leaves the cached dialog in place.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share action is forced onto the toolbar with its icon, or removed from the menu
		// entirely.
		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// the refresh action is only relevant if the playlist is expandable

		if (needRefreshAction)
		{
			// The refresh item is kept so startRefreshSpinner can swap its action view; a spinner
			// asked for before the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			// Without an expandable playlist the refresh item is removed and the reference
			// cleared, so spinner calls do nothing.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's own overload finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();

		boolean handled;

		// An item id of -1 carries no playlist index, so such items go straight to the base class.
		if (id != -1)
		{
			switch(menuItem.getGroupId())
			{
				case PERMISSION_REQUEST_CODE_RINGTONE:
				{
					if (ringtoneMenuEnabled)
					{
						// On API 23 and up the write-settings grant comes first; only then is the
						// storage permission asked and the ringtone set.
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
						}
					}
					break;
				}
				case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, id);
						}
					}
					break;
				}
				case PERMISSION_REQUEST_CODE_ALARM_SOUND:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, id);
						}
					}
					break;
				}
				// Sharing sends a plain-text ACTION_SEND with the item's description, or the
				// app-name line when that text is empty.
				case CONTEXT_GROUP_SHARE:
				{
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(id);
							if (item != null)
							{
								String text = describeItem(item);
								// The fallback reads "listening to" with the app name resolved
								// from appNameResId.
								if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) startActivity(intent);
					}
					break;
				}
				case CONTEXT_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							item.type.isLiveStream();
							// The progress dialog's prepare step reads pendingTrackItem and starts
							// the lookup for it.
							pendingTrackItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case CONTEXT_GROUP_DOWNLOAD_KEEP:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						// Only downloadable, non-live items are sent to the cache service, and
						// live streams are skipped.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// intent starts it, with AUTOPLAY set to the same value as the direct
							// call's last argument.
							if (cacheService != null) cacheService.download(item.uri, false, true);
							else
							{
								Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
								startService(intent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case CONTEXT_GROUP_DOWNLOAD_STREAM:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Same as the keep download except that the last argument and AUTOPLAY
							// are false.
							if (cacheService != null) cacheService.download(item.uri, false, false);
							else
							{
								Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case CONTEXT_GROUP_CANCEL_DOWNLOAD:
				{
					// cancel the download only

					if (playlist != null && cacheService != null)
					{
						// Cancelling needs the bound cache service; without it the entry does
						// nothing.
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				// Both play groups start the chosen track the same way.
				case CONTEXT_GROUP_PLAY:
				{
					playTrack(id);

					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_GROUP_PLAY_SECONDARY:
				{
					playTrack(id);

					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_GROUP_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the service plays this playlist and the
						// chosen row is its current track.
						boolean validCommand = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);

						if (validCommand)
						{
							// reset the start index so its not used to restart next track

							audioService.startIndex = 0;

							// make sure autoplay is off, otherwise pause will not work

							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_GROUP_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean validCommand = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);

						if (validCommand)
						{
							// reset the start index so its not used to restart next track

							audioService.startIndex = 0;

							// make sure autoplay is off, otherwise stop will not work

							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case CONTEXT_GROUP_RESET:
				{
					if (audioService != null && playlist != null)
					{
						boolean reset = false;
						// Reset puts the current track back at 0 and clears its cached progress;
						// for any other track only the cached progress is cleared, which needs the
						// cache service.
						boolean validCommand = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);

						if (validCommand)
						{
							// reset the start index so its not used to restart next track

							audioService.startIndex = 0;

							// make sure autoplay is off, otherwise stop will not work

							audioService.setAutoPlay(false);

							// move chosen track to start

							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(id), 0);
							}
							reset = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(id), 0);
								reset = true;
							}
						}

						// Rows are redrawn only when something was reset.
						if (reset)
						{
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case CONTEXT_GROUP_DELETE_DOWNLOADED:
				{
					// clear the audio file from the cache

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(id);
						if (item != null)
						{
							if (cacheService != null) cacheService.deleteCachedFile(item.uri);
							else
							{
								Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
				{
					// An unknown group returns the base class's answer without marking the item
					// handled here.
					return super.onContextItemSelected(menuItem);
				}
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Each pause records the list scroll position, the player state and the current index.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen either continues the pending ringtone
		// action with the storage permission step or drops it when the grant was not given.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			// check if the write settings permission was enabled with the system dialog

			if (canWriteSettings())
			{
				// Both pending values must still be set; the settings dialog's cancel and negative
				// paths reset them.
				if (pendingPermissionType != PERMISSION_REQUEST_CODE_NULL && pendingPermissionPosition != -1)
				{
					requestRingtonePermission(pendingPermissionType, pendingPermissionPosition);
				}
			}
			else
			{
				pendingPermissionType = PERMISSION_REQUEST_CODE_NULL;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code equals the pending ringtone type, so each case maps it to its
		// RingtoneManager type; an empty grant array (an interrupted request) sets nothing.
		switch(requestCode)
		{
			case PERMISSION_REQUEST_CODE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_CODE_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		
		// Pending state is cleared after every result, granted or not, so a later result cannot
		// reuse it.
		pendingPermissionType = PERMISSION_REQUEST_CODE_NULL;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Filled on every show from the trackInfo fields; a missing or empty field hides its
			// heading, line and text.
			if (showingTrackInfo && trackInfoView != null)
			{
				// title

				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title.setText(trackInfoTitle);
					else
						title.setText(getString(R.string.track_has_no_title));
				}

				// artist

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}

				// album

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (album != null) album.setVisibility(View.GONE);
				}

				// year

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (year != null) year.setVisibility(View.GONE);
				}

				// SHOUTcast metadata

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView ) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast!= null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null) shoutcast.setVisibility(View.GONE);
				}

				// description

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out the new text;
						// scrolling before layout would have no content height to scroll into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (description != null) description.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO)
		{
			// Preparing the progress dialog starts the lookup for the stored item; each kind of
			// item uses its own task.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose URI equals lastBadHtml is not fetched again and shows
					// with empty stream info.
					if (isNewHtml(item.uri))
					{
						// retrieving track info can take a long time, the progress dialog stays up meanwhile

						this.pendingTrackItem = item;
						// The listener gets the activity and the item so the result can reach
						// showTrackInfo.
						MetadataFetchTask task = new MetadataFetchTask(new Audio292483_StreamInfoListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					// retrieving track info can take a long time, the progress dialog stays up meanwhile

					this.pendingTrackItem = item;
					TrackInfoCallback metadataListener = new Audio292483_TrackInfoCallback(this, item);
					
					// Assets are read through a file descriptor from the asset manager, other
					// items by their URI.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(metadataListener);
						trackInfoTask = task;
						try
						{
							// construct the asset file name from the asset folder, if one is specified,
							// and the asset file name

							String assetFile = item.uri;
							// A non-empty playlist folder is prefixed: folder "audio" and URI
							// "a.mp3" give "audio/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
							{
								assetFile = assetFolder + "/" + assetFile;
							}

							task.execute(getAssets().openFd(assetFile));
						}
						catch(IOException e)
						{
							e.printStackTrace();

							// A failed asset open clears the lookup and posts the fallback, so the
							// progress dialog still goes away.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio292483_TrackInfoFallback(this, item));
							}
						}
					}
					else
					{
						StreamMetadataTask task = new StreamMetadataTask(metadataListener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// no item to get info for, dismiss the dialog, with a toast

				if (handler != null)
				{
					// Without an item the error toast is posted instead.
					handler.post(new Audio292483_TrackInfoErrorToast(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// set shuffle mode menu item state

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The check mark follows the saved shuffle mode: SEQUENTIAL checks "off", any
				// other mode checks "on".
				MenuItem checkItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on
				);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}

		// set the repeat mode menu item state

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// Repeat modes map to menu items the same way, and anything unexpected checks
				// "off".
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkId;
				switch(repeatMode)
				{
					case OFF:
					{
						checkId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						checkId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						checkId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem checkItem = subMenu.findItem(checkId);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// reload the playlist when restarting, if the playlist might have changed

		if (playlistExpandable)
		{
			// Only an expandable playlist can have changed while stopped.
			AdHelper.refresh();
			PlaylistStatus status = Audio292483_PlaylistManager.readStatus(this);
			// EXPANDED expands again; SAVED reloads with a one-day max age; other statuses leave
			// the playlist as it is.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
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
		// Marks that this instance is being carried across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// save whether track info dialog is visible

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		// The key names match the ones onCreate reads back.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// if the track info dialog is open, save the scroll position

			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// save the track info fields

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// save the refresh spinner state

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);

		// save the playlist update state variables

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		// Restoring the expandable flag lets onCreate keep it while the manager is still busy.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// save the track status text

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again on every start, so a change made elsewhere applies when
		// the screen returns.
		streamMode = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound && !serviceBindRequested))
		{
			// binding is asynchronous, the flag keeps this block from being entered again

			serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
			// go with the bind intent.
			Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(intent,  serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets it back to null, so each start/stop pair registers it exactly once.
		if (audioServiceReceiver == null)
		{
			// The service's state, position, now-playing text, track and error broadcasts all
			// reach AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		// Results from SetRingtoneService arrive here.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}

		// Manager results: loaded, not loaded, saved, expanded and error.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// bind the cache service, which keeps each track's cache state; the flag is set before
		// binding, and onStop clears it after unbinding

		if (!cacheServiceBound)
		{
			// The flag is set before bindService so a second onStart cannot bind again while the
			// connection is pending.
			cacheServiceBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Cache status, downloaded and deleted broadcasts make the rows redraw.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Shows the position right away when the service is already bound from earlier.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// save playlist if expandable and not saving or expanding

		if (playlistExpandable && !Audio292483_PlaylistManager.isSavingOrExpanding(this))
		{
			// An expandable playlist is saved on every stop unless the manager is already saving
			// or expanding it.
			savePlaylist();
		}

		// A status task must not run after the services are released.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// The service connection starts the blinking again while paused.
		if (blinkHandler != null)
		{
			// Stops the blinking; onServiceConnected resumes it on the next start if the track is
			// still paused.
			blinkHandler.stop();
		}

		// Unbinding also clears the request flag, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			// Clearing the reference keeps any later call from reaching a service this activity no
			// longer holds.
			cacheService = null;
		}
		
		// Nulling the views makes the next updateSeekBar look them up again, and a null title view
		// makes it refresh the title from the service.
		trackTitleView = null;
		seekBar = null;

		// The spinner is also cleared so a restart does not show a stale one.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor)
	{
		// set the controls background color and adjust the foreground colors

		if (darkMutedColor != -1)
		{
			// A dark muted color of -1 leaves the controls background unchanged.
			this.toolbarColor = darkMutedColor;
			LinearLayout content = (LinearLayout) findViewById(R.id.music_controls);
			if (content != null)
			{
				content.setBackgroundColor(toolbarColor);
			}
		}
		// The light vibrant color, or -1 for the theme's color, tints the controls.
		applyThemeColors(lightVibrantColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void startRefreshSpinner()
	{
		// Without the menu item the request is kept in refreshSpinnerPending and
		// onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null)
		{
			// replace refresh action view with indeterminate progress

			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinnerPending = false;
		}
		else
		{
			// the action is not ready yet, start the progress once it is

			refreshSpinnerPending = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			// remove indeterminate progress

			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		// Both paths clear the pending flag so a later menu build does not start a spinner that
		// was already stopped.
		refreshSpinnerPending = false;
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this playlist; otherwise it is
			// disabled and left as it is.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The maximum is the track duration, so progress values are positions in the
					// same units.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only after playTrack or onStop has
					// cleared the view reference.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// update the seek position to match the current track position

					int position = audioService.getPosition();
					// -1 means no position yet, so both the bar and the time text show zero.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// update the total time text

					int duration = audioService.getDuration();
					// A duration of -1 shows the total as 0:00.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the periodic update loop; progressUpdater keeps reposting itself
					// while playing.
					if (audioService.isPlaying())
					{
						// start the progress updater, it reposts itself periodically

						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						// Only user drags seek; programmatic progress updates arrive with
						// fromTouch false and are skipped.
						if (fromTouch && audioService != null)
						{
							// Seeking only applies to this playlist's playback, but the time text
							// follows the thumb either way.
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				
				// The buttons follow the service's playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible; pause shows only while the service is playing
		// this playlist.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends the track info lookup: the task is done. (The stream info listener, track info callback
	 * and fallback call it as the progress dialog goes.)
	 */
	static void clearTrackInfoTask(Audio292483 owner)
	{
		owner.trackInfoTask = null;
	}

	/**
	 * Starts the track info dialog about to show at its top.
	 */
	static void resetTrackInfoScroll(Audio292483 owner)
	{
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Forgets the track whose info was asked for, so a recreation does not ask again.
	 */
	static void clearPendingItem(Audio292483 owner)
	{
		owner.pendingTrackItem = null;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clears the lookup at once; the UI work is posted to the handler, which was created with
		// the activity.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog goes before the info dialog opens.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// info is compared by reference with StreamInfo.empty(). Only other results
					// add the description and the status lines.
					if (info != null && info != StreamInfo.empty())
					{
						// The platform line separator joins the title and the stream status lines.
						String newLine = System.getProperty("line.separator");
						// A stream song title is appended after a blank line: title "Radio" and
						// song "Tune" give "Radio", an empty line, then "Tune".
						if (info.getSongTitle().length() > 0)
						{
							// if description came from shoutcast metadata,
							// add it to the track title

							trackInfoTitle = item.title
								+ newLine + newLine + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// the shoutcast status lines

						String status = "";
						// Any non-zero online value reads as online.
						if (info.online != 0)
							status = getString(R.string.metadata_status_online);
						else
							status = getString(R.string.metadata_status_offline);
						// Current and unique listener counts share one formatted line.
						String currentListeners = getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners,
							info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners,
							info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

						// Status, listeners, peak, maximum and bitrate are joined into five lines.
						trackInfoShoutcast = status + newLine + currentListeners + newLine
								+ peakListeners + newLine + maxListeners + newLine + bitrate; 
					}
					else
					{
						// Empty or missing info shows just the item title with no stream lines.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so those sections are hidden
					// in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Every new info dialog opens at the top.
					trackInfoScrollY = 0;

					// The flag set before showDialog makes onPrepareDialog fill in the fields.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIcon = (ImageButton)
			findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null)
		{
			// SHUFFLE keeps the current drawable and tints it with the theme color; every other
			// mode resets the drawable and uses the inactive color.
			switch(mode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// apply shuffle mode to local and service playlist objects

		if (playlist != null)
		{
			// The local playlist takes the mode and is shuffled right away when shuffling turns
			// on.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service's playlist takes the mode too, when the service is bound and holds one.
		Playlist servicePlaylist = audioService != null
			? audioService.getPlaylist()
			: null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled only when its order differs from the local one, or
			// when there is no local playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// This preferences file is shared with loadShuffleMode and loadRepeatMode; commit writes
		// synchronously, so the next load sees the new value.
		SharedPreferences activityPrefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (activityPrefs != null)
		{
			SharedPreferences.Editor editor = activityPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// A null or empty message shows no toast, which the options-menu path relies on.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			// ONE_TRACK swaps to the repeat-one icon; only OFF and unknown modes use the inactive
			// color.
			switch(mode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio292483.this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// apply repeat mode to service object and playlist

		if (audioService != null)
		{
			// The service takes the mode through its setter, and the local playlist through its
			// field.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Stored under REPEAT_MODE in the same preferences file as the shuffle mode.
		SharedPreferences activityPrefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (activityPrefs != null)
		{
			SharedPreferences.Editor editor = activityPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both OK and Cancel and tells them apart by the button value; back or
		// outside touch goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.action.SAVE", null, this, Audio292483_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_717199_292483_FILENAME);
		// The playlist is handed over through a static reference before the service starts, since
		// only the file name travels in the intent.
		Audio292483_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long refreshPeriodMillisecs)
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.action.LOAD", null, this, Audio292483_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_717199_292483_FILENAME);
		// The max age goes with the load request in milliseconds.
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshPeriodMillisecs);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292483_PlaylistManager.class);
		// The builder gets no resources here; the manager receives the array ids in the intent and
		// does the expanding itself.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = PLAYLIST_717199_292483_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();

		// the playlist is handed to the manager through a static reference

		Audio292483_PlaylistManager.setCurrentPlaylist(builder.build());

		// the resource ids used to expand the playlist

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292483_track_files);
		// Titles, descriptions and types are passed by resource id, like the file list above.
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292483_track_titles);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292483_track_descriptions);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292483_track_types);

		// save the expanded playlist afterwards

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_717199_292483_FILENAME);
		// Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handler does not save
		// again.
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// replace refresh action view with indeterminate progress

		startRefreshSpinner();
	}

	private void refreshPlaylistView()
	{
		// Attaches the current playlist, restores the scroll, starts any pending playback and
		// refreshes the cache states.
		if (playlistRecycler != null)
		{
			// The first call creates the adapter; later calls swap its playlist.
			if (playlistRecycler.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292483);
				playlistRecycler.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			// restore the saved scroll position of the list

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Index saved by savePlaybackState, 0 when nothing was saved.
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// start playback of the first track if a refresh was pending

			if (pendingPlaylistRefresh && playlist != null && audioService != null)
			{
				boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
				// A pending refresh starts track 0 only when the service is stopped, or paused on
				// a different playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList))
				{
					playTrack(0);
				}
				// The flag clears even when nothing was started.
				pendingPlaylistRefresh = false;
			}

			// the new playlist's rows get their cache states

			startCacheStatusTask();
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences activityPrefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (activityPrefs != null)
		{
			// getString returns the OFF name when nothing is stored, and valueOf throws for
			// unknown names, so repeatMode is never null here; the fallback below runs only when
			// activityPrefs is null.
			repeatMode = Playlist.RepeatMode.valueOf(activityPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// if repeat mode not in shared preferences, initialize from
		// playlist or service object, whichever is available or use
		// the default

		if (repeatMode == null)
		{
			// Fallback order: local playlist, then service, then OFF.
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences activityPrefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (activityPrefs != null)
		{
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			// Same scheme as loadRepeatMode, with SEQUENTIAL as the default name.
			shuffleMode = Playlist.ShuffleMode.valueOf(activityPrefs.getString("PLAYLIST_MODE", defaultValue));
		}

		// if shuffle mode not in shared preferences, initialize from
		// playlist or service object, whichever is available or use
		// the default

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode(); 
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setAsRingtone(int position, int ringtoneType)
	{
		String externalState = Environment.getExternalStorageState();
		// Ringtones need mounted external storage; otherwise a toast names the ringtone type that
		// could not be set.
		if (Environment.MEDIA_MOUNTED.equals(externalState))
		{
			if (playlist != null)
			{
				// An out-of-range position gives a null item and the "could not get item" toast.
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					// Live streams cannot become ringtones.
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The ringtone type needs a phone; notification and alarm sounds do not.
						if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The service gets the item, the playlist folder and the
							// RingtoneManager type, and answers with the broadcasts
							// SetRingtoneReceiver listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	// true unless the device reports that it has no phone
	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager counts as a phone, so the ringtone entry is still offered.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when both objects exist and the service holds this same playlist.
		boolean isPlayingCurrentPlaylist = audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
		return isPlayingCurrentPlaylist;
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The local cursor moves even when the service is not bound.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		// The item is read through the adapter, so with no adapter nothing plays.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// The service takes this playlist and is told which index to play.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio292483.this, audioService.getClass());
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the title view makes the next updateSeekBar refresh the title from the
			// service.
			trackTitleView = null;
			// When not bound, the play intent doubles as the bind intent and the connection
			// callback updates the UI; otherwise the UI updates now.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private static String buildEventName()
	{
		// "Audio" lowercased plus "_event" gives "audio_event".
		String eventSkeleton = ACTIVITY_TYPE.toLowerCase() + EVENT_NAME_SUFFIX;
		return eventSkeleton;
	}

	private String describeItem(AudioItem item)
	{
		String info = "";
		// Builds the text inside the listening_to string: the title with artist, album and year in
		// parentheses, then the URI for remote items; with no title, the URI alone.
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					info = title + " (";

					if (hasArtist)
					{
						info += artist;
						if (hasAlbum) info += ", " + album;
						if (hasYear) info += ", " + year;
					}
					else if (hasAlbum)
					{
						info += album;
						if (hasYear) info += ", " + year;
					}
					else if (hasYear)
					{
						info += year;
					}
					info += ")";
				}
				else
				{
					info = title;
				}

				// Remote items add the URI after a space.
				if (item.isRemote())
				{
					if ((info).length() > 0)
					{
						info += " ";
					}
					info += item.uri;
				}
			}
			else
			{
				// An item with no title is described by its URI, or by an empty string when it has
				// none.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					info = item.uri;
				}
			}
		}
		// Even an empty description is wrapped in the listening_to string.
		return getString(R.string.listening_to, info);
	}

	private void setTrackTitle(String title)
	{
		// store for later, so it can be restored

		statusText = title;

		// The view is looked up once and cached; statusText is updated even when the view is
		// missing.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time)
	{
		// Same lazy lookup as setTrackTitle; the blinker uses the same field.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				// Only the three RingtoneManager types are accepted, and every caller in this
				// class passes one of them.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return ringtoneTypeName;
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Below API 23 the permission is granted at install, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(Audio292483.this);
		}
		return canWriteSettings;
	}

	private void requestWriteSettingsPermission(int permission, int index)
	{
		// setting a ringtone needs the WRITE_SETTINGS system permission,
		// which is granted by the user in the system settings

		pendingPermissionType = permission;
		// The type and position are remembered so onActivityResult can go on once the user returns
		// from system settings.
		pendingPermissionPosition = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Negative or any other button drops the pending action; positive opens this app's
				// write-settings page.
				switch(which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionType = PERMISSION_REQUEST_CODE_NULL;
						pendingPermissionPosition = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
						// The result comes back to onActivityResult under
						// REQUEST_CODE_WRITE_SETTINGS.
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					default:
					{
						pendingPermissionType = PERMISSION_REQUEST_CODE_NULL;
						pendingPermissionPosition = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = PERMISSION_REQUEST_CODE_NULL;
				pendingPermissionPosition = -1;
			}
		});
	}

	private void requestRingtonePermission(int permission, int index)
	{
		// writing the file to external storage needs the WRITE_EXTERNAL_STORAGE permission

		pendingPermissionType = permission;
		// Stored first, because onRequestPermissionsResult reads the position from these fields
		// and not from the request.
		pendingPermissionPosition = index;
		// When storage access is already granted, the ringtone is set right away; otherwise the
		// permission is requested, after a rationale dialog when the platform asks for one.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionType = PERMISSION_REQUEST_CODE_NULL;
								pendingPermissionPosition = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The pending type is the request code, so
								// onRequestPermissionsResult maps it back to the ringtone type.
								ActivityCompat.requestPermissions(Audio292483.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType
								);
								break;
							}
							default:
							{
								pendingPermissionType = PERMISSION_REQUEST_CODE_NULL;
								pendingPermissionPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = PERMISSION_REQUEST_CODE_NULL;
						pendingPermissionPosition = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permission
				);
			}
		}
		else
		{
			// Maps the menu group to its RingtoneManager type.
			switch(permission)
			{
				case PERMISSION_REQUEST_CODE_RINGTONE:
				{
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
				{
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_CODE_ALARM_SOUND:
				{
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			// The action ran synchronously, so the pending state is cleared here.
			pendingPermissionType = PERMISSION_REQUEST_CODE_NULL;
			pendingPermissionPosition = -1;
		}
	}

	private void savePlaybackState()
	{
		// remember the scroll position of the list so it can be restored

		if (layoutManager != null)
		{
			// The first fully visible row marks the scroll; NO_POSITION, for an empty or
			// unlaid-out list, saves 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			// The activity-private preferences, separate from the shared mode preferences.
			SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE); 
			if (activityPrefs != null)
			{
				SharedPreferences.Editor editor = activityPrefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						if (playlist.playerState != null)
						{
							// Player state is saved only when set; the current index is saved
							// whenever there is a playlist.
							editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						}
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void applyPlaylist(Playlist newPlaylist)
	{
		// hand the playlist to the service, keeping the service's current track

		if (audioService != null && newPlaylist != null)
		{
			// Hands newPlaylist to the service while keeping the service's current track where
			// possible.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// When the service's playlist neither matches the local one nor is the same as the
				// new one, nothing is handed over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// find the service's current track in the applied playlist

					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the service's current
					// item; otherwise the new playlist is searched by item and then by URI.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}							
						}
					}

					// A search that finds nothing (-1) leaves the new playlist's index unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new playlist records the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached directly when the service holds no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Audio292483.this, "", Toast.LENGTH_SHORT);

			// A single Toast is reused, so a new message replaces the one showing instead of
			// queuing behind it.
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int lightVibrantColor)
	{
		// take the foreground colors from the toolbar theme unless a color is given

		if (lightVibrantColor == -1)
		{
			// A theme id of 0 means the attribute did not resolve, and the current themeColor
			// stays.
			int defaultSwatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (defaultSwatchTheme != 0x0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultSwatchTheme));
			}
		}
		else
		{
			themeColor = lightVibrantColor;
		}
		
		// The inactive color starts equal to the theme color and is then derived from the toolbar
		// theme when that resolves.
		secondaryColor = themeColor;
		int secondaryColorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (secondaryColorTheme != 0x0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, secondaryColorTheme), themeColor);
		}

		// set the text and image foregrounds to the theme color

		ImageView play = (ImageView) findViewById(R.id.play);
		// Main controls and texts use the theme color; shuffle and repeat use the inactive color
		// until their indicators are updated.
		if (play != null)
		{
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(themeColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(themeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(themeColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the parent screens, from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared helper with the "material" argument.
		boolean parentReachable = activityHelper.isReachable(this, "material");
		return parentReachable;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancelling the lookup keeps its result from reaching a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Dropping the service reference releases this activity's hold on the service object.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();

		boolean handled;

		if (id == R.id.goto_current_track)
		{
			// This item only shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// Refresh saves the scroll first, then asks the manager to expand again, which starts
			// the spinner.
			savePlaybackState();
			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (id == R.id.repeat_mode_all)
		{
			// The repeat items need a playlist; without one they fall through to the base class.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.share)
		{
			// share the current track description

			String shareText = "";
			// Share text comes from the service's now-playing text when it has a track, then the
			// local current item, then the app-name line.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				// The no-track text is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{								
					shareText = getString(R.string.listening_to, title);
				}

				AudioItem item = audioService.getCurrentItem();
				// Remote items add their URI after a space.
				if (item != null && item.isRemote())
				{
					// if the title is not an empty string, prefix a space

					if (shareText.length() > 0) shareText += " ";
					shareText += item.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = describeItem(playlist.getCurrentItem());
			}

			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			// The shuffle items are applied here but still reported as unhandled, so the base
			// class also sees them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else
		{
			handled = false;
		}

		// Handled items return true here; the rest go to the base class.
		if (handled) return handled;

		return super.onOptionsItemSelected(menuItem);
	}

	private boolean isNewHtml(String content)
	{
		// A null URI counts as not new, so a live stream with no URI shows empty info.
		boolean isNewHtml = content != null && !content.equals(lastBadHtml);
		return isNewHtml;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both ringtone results arrive here and no action is taken on either.
			String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing to do
			}
			else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action))
			{
				// nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Loaded: doApply is decided before the local playlist is replaced, so it compares the
			// service's playlist with the old local one.
			if ("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// apply the playlist to the service only if the service
				// uses no playlist or the same one

				boolean doApply = true;
				// The service must be bound, and must hold no playlist or the same one.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					doApply = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The manager hands the loaded playlist over through its static reference.
				Playlist updatePlaylist = Audio292483_PlaylistManager.getCurrentPlaylist();
				if (updatePlaylist != null)
				{
					// The saved shuffle and repeat modes are applied over those stored in the
					// file.
					playlist = updatePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist keeps the service's current track; refreshPlaylistView then
					// attaches the playlist to the rows.
					applyPlaylist(playlist);

					refreshPlaylistView();

					// in case the user changed shuffle or repeat mode while the playlist
					// was loading, make sure the indicators are updated

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// The playlist is saved again right after loading.
					savePlaylist();

					// doApply holds only when the service was bound, so the service is set again
					// without a null check.
					if (doApply)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// With the new playlist in place the seek bar may now be enabled, and a paused
					// track starts blinking.
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHandler != null) blinkHandler.start();
					}
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// the playlist could not be loaded, expand it instead

				expandPlaylist();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Expanded: same steps as loaded, but without saving, since the expand request
				// asked the manager to save.
				boolean doApply = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					doApply = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist savedPlaylist = Audio292483_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);

					refreshPlaylistView();

					// in case the user changed shuffle or repeat mode while the playlist
					// was expanding, make sure the indicators are updated

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (doApply)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// last thing is to stop progress display

				stopRefreshSpinner();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292483.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes the UI
				// here.
				String statusName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_EXPANDING:
						{
							// stop progress spinner on error

							stopRefreshSpinner();
							break;
						}
						default:
						{
							break;
						}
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
			// a track's cache state changed, the rows show it

			if (playlistRecycler != null)
			{
				// Every cache change redraws all rows.
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist.
			if (isPlayingCurrentPlaylist())
			{
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
				{
					// The state name is read from the STATE extra.
					String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant. A missing extra or an
					// unknown name is ignored.
					AudioService.PlaybackState state;
					try
					{
						// valueOf throws for a null or unknown name; the catch returns without
						// touching the UI.
						state = AudioService.PlaybackState.valueOf(stateName);
					}
					catch (RuntimeException e)
					{
						return;
					}
					switch(state)
					{
						// Preparing shows pause at once, stops blinking and resets the position to
						// zero.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// reset the seek position

							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						// Stopped clears the title unless it already shows the no-track text.
						case Stopped:
						{
							if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null) seekBar.setProgress(0);

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
						// Playing goes through updateSeekBar, which restarts the progress loop.
						case Playing:
						{
							updateSeekBar();

							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						// Paused shows play and starts blinking the current time.
						case Paused:
						{
							updatePlayPauseButtons(false);
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}
							break;
						}
						default:
						{
							break;
						}
					}

					// update the highlighting of the current item in the list

					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					// Every state change redraws the rows and refreshes the cache states.
					if (adapter != null) adapter.notifyDataSetChanged();

					// the current track's row follows the player's state

					startCacheStatusTask();
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
				{
					// The seek bar may be null after onStop; the position extra defaults to 0.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no-track string; while stopped, a new title is blanked
					// unless the screen already shows that no-track string.
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action))
				{
					// nothing to do
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
				{
					// A service error message replaces the title.
					String message = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Runs the CacheStatusTask over the playlist, replacing one that is still running.
	 */
	private void startCacheStatusTask()
	{
		// Needs both a playlist and a bound cache service; callers repeat the call when either
		// arrives.
		if (playlist == null || cacheService == null) return;
		// The earlier task is cancelled; its loop checks isCancelled per item and stops.
		if (cacheStatusTask != null) cacheStatusTask.cancel(true);
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}

	/**
	 * Reconciles each row's cache entry with the files and the player, off the UI thread, and
	 * redraws the rows when anything changed.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Set by startCacheStatusTask before execute.
		 */
		Audio292483 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// The services are read once at the start so the loop works on one pair of references.
			final AudioCacheService cacheService = activity.cacheService;
			final AudioService audioService = activity.audioService;
			if (activity.playlist != null && cacheService != null)
			{
				// keepCached decides whether finished files are checked on disk; autoDownload lets
				// queued entries start.
				boolean keepCached = NetworkUtils.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if (audioService != null)
				{
					// When the service plays another playlist, the current item is
					// AudioItem.empty() and no row is treated as playing.
					boolean samePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Checked per item so a replacement task ends this loop early.
						if (this.isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = AudioItem.areSame(item, currentItem);

							if (cacheService.contains(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);
								// A finished entry stays finished only when files are kept and its
								// file exists; with keepCached false, every finished entry is
								// reset.
								if (cacheItem.finished)
								{
									boolean fileExists = false;
									if (keepCached && cacheService != null && url != null && url.length() > 0)
									{
										File file = new File(cacheService.getPath(url));
										fileExists = file.exists();
									}
									if (!fileExists)
									{
										// not keeping cache files, or the file does not exist

										cacheService.setFinished(url, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloadable, non-live items start downloading once
								// automatic downloading is allowed.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// queued downloads start now that automatic downloading is allowed

									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A row still marked playing or streaming that is not the
									// service's current track is set to STOPPED.
									if (!samePlaylist || !isCurrent)
									{
										// the item is not the one the audio service is playing

										cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's state is set from the service: streaming,
							// playing or paused.
							if (samePlaylist && isCurrent)
							{
								// set the current item's state in the audio cache service

								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									// A stopped current track is left as it is.
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the finished-file check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (this.isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							if (cacheService.contains(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.finished)
								{
									boolean fileExists = false;
									if (keepCached && cacheService != null && url != null && url.length() > 0)
									{
										File file = new File(cacheService.getPath(url));
										fileExists = file.exists();
									}
									if (!fileExists)
									{
										// not keeping cache files, or the file does not exist

										cacheService.setFinished(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// The result tells onPostExecute whether anything changed.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Redraws only for an uncancelled task that changed something.
			if (!this.isCancelled() && changed && activity.playlistRecycler != null)
			{
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
