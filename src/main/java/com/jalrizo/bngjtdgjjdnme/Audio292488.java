/*
 * Shows the tracks named by the Audio292488 resource arrays, plays them through a bound
 * AudioService and shows each track's cache state from a bound AudioCacheService. The shared
 * playlist field is built directly from the resource arrays. When the tracks need expanding, it is
 * instead loaded, expanded and saved by Audio292488_PlaylistManager: start-service intents go out
 * and the results come back as broadcasts to PlaylistManagerReceiver. When the player connects or
 * a new list arrives, the activity adopts the service's playlist if isSameAs reports the same
 * list, and otherwise hands its own over. onStart binds both services and registers four
 * receivers, and onStop undoes all of it. The track info dialog works in two steps: a progress
 * dialog whose preparation starts a metadata task, then an info dialog filled from fields that the
 * task's callback sets.
 */
package com.jalrizo.bngjtdgjjdnme;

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

/**
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter rows, so taps on buttons, rows and row menus all arrive in this
 * object.
 */
public class Audio292488 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Passed as the FILENAME extra on every load, expand and save request to the playlist manager,
	 * so all three work on the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio292488_playlist.json";
	/**
	 * Handed to the cache service's queueLoad as soon as that service connects.
	 */
	private static final String CACHED_PLAYLIST_FILENAME = "Audio292488_cache.dat";
	
	/**
	 * Instance-state key for lastBadHtml, so the URI survives recreation.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	
	/**
	 * Keys in the activity-private preferences written by savePlaybackPreferences; only the list
	 * index is read back here, by refreshTrackList, to restore the scroll position.
	 */
	static final String LAST_LIST_INDEX_KEY = "listIndex";
	static final String PLAYER_STATE_KEY = "playerState";
	static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Keys in the APP_KEY preferences that hold enum constant names; loadShuffleMode and
	 * loadRepeatMode turn them back into constants with valueOf.
	 */
	static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes, as opposed to
	 * getPreferences used for list position.
	 */
	static final String APP_KEY = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
	
	/**
	 * Managed dialog IDs shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog;
	 * the progress dialog's preparation is what starts a track info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;
	
	/**
	 * Request code for the system write-settings screen; checked in onActivityResult and kept
	 * apart from the codes 1 to 3 used for the storage permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * Last toolbar swatch title colour, also used as the player controls' background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
	 * string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy, so code outside
	 * onStart and onStop checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set to true before bindService is called, so a second onStart does not bind again while the
	 * connection is still pending.
	 */
	private boolean cacheServiceBound;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The cache sync currently running; refreshCacheStatus cancels it before starting a new one,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, saved with the instance and reapplied by a
	 * post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the info dialog; each section is hidden when its string is null or empty, and
	 * all of them are saved with the instance.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Item whose track info is being fetched; null when no fetch is pending.
	AudioItem pendingTrackInfoItem;
	/**
	 * The metadata task now running; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose URI equals this value gets an empty StreamInfo instead of a fetch; it is
	 * volatile because background listeners may read it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the tracks must be built by the playlist manager; it then drives loading in
	 * onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next player connection or refreshTrackList starts track 0; both clear it
	 * after acting.
	 */
	private boolean pendingPlayRequest;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu's refresh item, or null before the menu exists or when it was removed;
	 * startRefreshing needs it to show the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; saved with the instance.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is open; it selects the zero max age in onCreate and is saved
	 * with the instance.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own list; it can be a different object from the service's playlist, and
	 * isSameAs comparisons decide whether the two are treated as one.
	 */
	private Playlist playlist;
	private CacheBinding cacheServiceHelper;
	/**
	 * View references are looked up lazily by their setters; onStop drops the title and seek bar
	 * so the next start finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from AppInfo.getAppNameResId; it is later passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Set by setSoundWithPermission and requestWriteSettingsPermission; every outcome, granted,
	 * denied or cancelled, resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * ARGB with alpha 0xDF; applyThemeColors replaces both values from the toolbar theme or the
	 * swatch colour.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set on connection; serviceBindRequested is set when bindService is called,
	 * so onStart and playTrackAt do not bind twice while the connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches checked both when the context menu is built and again when its item is
	 * handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Phase of the blink: the next tick shows the time when true and hides it when false.
	 */
	private boolean blinkOn = false;
	/**
	 * Created along with the activity on the main thread, so runnables posted from other threads
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Reconciles the activity's playlist with the one the service already holds, then syncs the
	 * seek bar, the blink and the mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service, which is read here rather than going
			// through an AIDL interface.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			checkSeekBar();
			
			// A paused player shows a steady time, not a blinking one.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist alternate = audioService.getPlaylist();
				
				// If the service already has a non-empty list that isSameAs ours, its instance is
				// adopted, so the displayed index and state are those of the player.
				if (alternate != null && alternate.size() != 0)
				{
					if (playlist.isSameAs(alternate))
					{
						playlist = alternate;
						audioService.startIndex = 0;
						// refreshCacheStatus starts a cache sync and returns false, so auto-play
						// is switched off here.
						audioService.setAutoPlay(refreshCacheStatus());
						refreshCacheStatus();
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(alternate);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(refreshCacheStatus());
				}
				
				refreshCacheStatus();
				
				// A play request made before the service connected is carried out now.
				if (pendingPlayRequest)
				{
					playTrackAt(0);
					pendingPlayRequest = false;
				}
			}
			
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioService is kept after a disconnect; only the flag records it.
			serviceBound = false;
		}
	};
	
	/**
	 * Once connected, loads the cache service's saved state file and resyncs the rows; on
	 * disconnect the references are dropped and another sync is requested, which finds no service
	 * and does nothing.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			
			cacheService.queueLoad(CACHED_PLAYLIST_FILENAME);
			refreshCacheStatus();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
			cacheServiceHelper = null;
			refreshCacheStatus();
		}
	};
	
	/**
	 * Each tick of the BlinkTimer flips the current-time label between visible and invisible, so
	 * the time blinks while playback is preparing, playing or stopped.
	 */
	private BlinkTimer textBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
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
	
	/**
	 * Polls the player once a second: each run reads the position and reposts itself only while
	 * the service reports playing, so the polling ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the position is unknown, so the label falls back to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					// Without a seek bar no repost is made, so this update loop ends here.
					checkSeekBar();
				}
			}
		}
	};
	
	/**
	 * Builds the share text "title (artist, album, year)" and adds the URI for remote items, then
	 * wraps it in the listening_to string. For example, title Song, artist A, year 1999 and no
	 * album give "Song (A, 1999)". With no title the URI alone is used, or "" when there is none.
	 */
	private String describeTrack(AudioItem item)
	{
		String retval;
		
		if (item != null)
		{
			retval = item.title;
			if (retval != null && retval.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null &&
					artist.length() > 0;
				boolean hasAlbum = album != null &&
					album.length() > 0;
				boolean hasYear = year != null &&
					year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear)
				{
					retval += " (";
					
					// Pieces are joined with ", " only between the parts that are present; no
					// album leaves no double comma.
					if (hasArtist)
					{
						retval += artist;
						if (hasAlbum)
						{
							retval += ", " + album;
						}
						if (hasYear)
						{
							retval += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						retval += album;
						if (hasYear)
						{
							retval += ", " + year;
						}
					}
					else if (hasYear)
					{
						retval += year;
					}
					
					retval += ")";
				}
				
				// The title is non-empty on this path, so the separating space is always added
				// before the URI.
				if (item.isRemote())
				{
					if (retval.length() > 0)
					{
						retval += " ";
					}
					retval += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					retval = item.uri;
				}
				else
				{
					retval = "";
				}
			}
		}
		else
		{
			retval = "";
		}
		
		return getString(R.string.listening_to, retval);
	}
	
	/**
	 * If the storage permission is already granted, the sound is set at once. Otherwise it is
	 * requested, with a rationale dialog first when Android asks for one, and
	 * onRequestPermissionsResult finishes the job using the stored index.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex)
	{
		// The request is kept so it can be replayed after the settings screen or the permission
		// prompt returns. requestCode 1, 2 or 3 selects ringtone, notification or alarm;
		// pendingItemIndex holds the track index. -1 in either field means nothing is pending.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first; the permission is requested from the dialog.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								
								// requestCode is passed through as the permission request code, so
								// onRequestPermissionsResult knows which sound type was meant.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio292488.this,
										new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 match the context-menu groups and map to the RingtoneManager types.
			switch (requestCode)
			{
				case 1:
					startSetSoundService(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					startSetSoundService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					startSetSoundService(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing validityPeriod as the
	 * max-age extra. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * second one makes PlaylistManagerReceiver expand the list instead.
	 */
	private void loadPlaylist(long validityPeriod)
	{
		Intent intent = new Intent(
			"com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.action.LOAD",
			null, this, Audio292488_PlaylistManager.class);
		intent.putExtra(
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(
			"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", validityPeriod);
		startService(intent);
	}
	
	/**
	 * Fills the info dialog fields for a live stream. The stream's song title goes under the item
	 * title after a blank line, and the listener and bitrate figures form the stats section.
	 * Artist, album and year are blanked so those sections hide.
	 */
	private void setTrackInfoData(AudioItem item, StreamInfo trackInfo)
	{
		// A result that is the StreamInfo.empty() object itself is treated like null: title only,
		// with no stream statistics.
		if (trackInfo != null && trackInfo != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0)
			{
				// For example, item title Radio and song title Tune give "Radio", an empty line,
				// then "Tune".
				trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			
			// Any non-zero online value counts as online.
			trackInfoShoutcast =
				(trackInfo.online != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) +
				newLine +
				getString(R.string.metadata_current_listeners,
					Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) +
				newLine +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) +
				newLine +
				getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) +
				newLine +
				getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the fetch state at once, so a state save before the post runs does not record a
	 * pending fetch. The dialog work is then posted to the main-thread handler, so listeners on
	 * any thread can call it.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog is shown, so the two
					// never stack.
					removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
					setTrackInfoData(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE only recolours the icon; the other modes also reset the drawable to the plain
	 * shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SHUFFLE:
					shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					shuffleIcon.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to both the local and the service playlist, stores its name and shows the
	 * message if one is given. The menu paths pass null, so they show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist current = audioService != null
			? audioService.getPlaylist()
			: null;
		
		if (current != null)
		{
			current.shuffleMode = shuffleMode;
			
			// The service's list is reshuffled only when its order differs from the local list. A
			// shared instance was just shuffled above and keeps that order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !current.hasSameOrder(playlist) : true))
			{
				current.shuffle();
			}
		}
		
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(APP_KEY, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				// commit writes synchronously, so a loadShuffleMode right after sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Each mode has its own drawable and colour: ONE_TRACK uses the repeat-one icon, and
	 * ALL_TRACKS uses the plain icon in the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ONE_TRACK:
					repeatIcon.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					repeatIcon.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on both the service and the local list, then updates the icon, persists the
	 * name and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences(APP_KEY, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument, while a
	 * separate cancel listener covers back or an outside tap.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * The pause button shows only when the service is playing this activity's list; exactly one of
	 * play and pause is visible at any time.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylistPlaying();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Hook run before the seek bar is refreshed; always allows it.
	static boolean canUpdateSeekBar()
	{
		return true;
	}
	
	/**
	 * True only when there is a service, a non-empty URI and a file at the cache path the service
	 * gives for it.
	 */
	private boolean isCachedFileAvailable(AudioCacheService service, String uri)
	{
		return service != null && uri != null && uri.length() > 0 &&
			new File(service.getPath(uri)).exists();
	}
	
	/**
	 * False for null, so a missing URI never triggers a fetch.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}
	
	/**
	 * On Android 6 and later, writing system settings needs the user to switch it on in a settings
	 * screen. The screen returns through onActivityResult, which replays the stored request
	 * through setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		// The permission is granted from the system settings screen.
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings page of this app in particular.
							intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						}
						break;
						
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}
	
	// Hands the loaded playlist to the audio service, keeping the current track when it is the same list.
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.reset();
				// When the service's list is neither ours nor the new one, the service keeps it.
				if (!current.matches(playlist))
				{
					if (!current.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's current track is found in the new list, first by item and then
					// by URI. For example, a track at index 3 in the old list that sits at index 5
					// in the new one makes 5 the new current index.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes on the player's state before it replaces the service's list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	// Hook run after the seek bar is refreshed; always reports false.
	static boolean checkSeekBar()
	{
		return false;
	}
	
	/**
	 * Picks the active colour from the swatch, or from the toolbar theme's text colour when passed
	 * -1, and derives the inactive colour from it. The controls are then recoloured; shuffle and
	 * repeat start inactive until updateModeIcons recolours them.
	 */
	private void applyThemeColors(int highlight)
	{
		if (highlight == -1)
		{
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
			}
		}
		else
		{
			activeColor = highlight;
		}
		// If the toolbar theme attribute is missing (id 0), the inactive colour stays equal to the
		// active one.
		inactiveColor = activeColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);
		}
		
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeColor);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, that there is a playlist and a valid item,
	 * that the item is not a live stream, and that a ringtone needs telephony. Only then does it
	 * start SetRingtoneService with the item, the playlist folder and the sound type; each failed
	 * check shows a long toast instead.
	 */
	private void startSetSoundService(int itemIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				else
				{
					item = null;
				}
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
							"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
							"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra(
							"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The view is looked up on first use and reused after that.
	 */
	private void setTotalTime(String total)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(total);
		}
	}
	
	// Hook for the now-playing text update; always allows it.
	static boolean isNowPlayingTextEnabled()
	{
		return true;
	}
	
	/**
	 * Makes index current locally, hands the list to the service with auto-play off, and sends a
	 * play command for that index. If the player is not bound yet, it binds with the same intent;
	 * otherwise the seek bar is refreshed.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		// The item comes from the adapter; if it has none, the index still changes locally but
		// nothing is sent.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Dropping the cached view makes updateSeekBar set the title again from the service's
			// now-playing text.
			trackTitleView = null;
			
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	private void setCurrentTime(String current)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(current);
		}
	}
	
	/**
	 * Ends the track info lookup: the task is done. (The track info helpers call it as the
	 * progress dialog goes.)
	 */
	static void clearTrackInfoTask(Audio292488 activity)
	{
		activity.trackInfoTask = null;
	}
	
	/**
	 * Starts the track info dialog about to show at its top.
	 */
	static void resetTrackInfoScroll(Audio292488 activity)
	{
		activity.trackInfoScrollY = 0;
	}
	
	/**
	 * Forgets the track whose info was asked for, so a recreation does not ask again.
	 */
	static void clearPendingItem(Audio292488 activity)
	{
		activity.pendingTrackInfoItem = null;
	}
	
	// Hook for refreshing the cache status of the list: runs the CacheSyncTask over it, replacing
	// one still running; always reports false.
	boolean refreshCacheStatus()
	{
		if (playlist != null && cacheService != null)
		{
			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
		return false;
	}
	
	/**
	 * Returns "audio_event"; the callers discard it.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String retval;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				retval = getString(R.string.ringtone);
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				retval = getString(R.string.notification_sound);
				break;
			
			case RingtoneManager.TYPE_ALARM:
				retval = getString(R.string.alarm_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return retval;
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved with
	 * the instance.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Sets up a playlist with the stored modes as the manager's current list, then asks the
	 * manager to build the tracks from the four resource arrays and save the result. The spinner
	 * runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio292488_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio292488/playlist_775021_703316_292488";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio292488_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio292488_track_files);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio292488_track_titles);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio292488_track_descriptions);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio292488_track_types);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}
	
	/**
	 * Creates the adapter the first time and otherwise swaps its list, then scrolls to the saved
	 * position. A pending play request is carried out only if the player is stopped, or paused on
	 * a different list.
	 */
	private void refreshTrackList()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				trackList.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio292488));
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt(LAST_LIST_INDEX_KEY, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (pendingPlayRequest && playlist != null && audioService != null)
			{
				boolean playingExpandedPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !playingExpandedPlaylist)
				{
					playTrackAt(0);
				}
				pendingPlayRequest = false;
			}
		}
	}
	
	/**
	 * valueOf never returns null and throws on an unknown stored name, so the fallback chain below
	 * runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode retval = null;
		
		SharedPreferences prefs = getSharedPreferences(APP_KEY, MODE_PRIVATE);
		if (prefs != null)
		{
			retval = Playlist.RepeatMode.valueOf(
				prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		
		if (retval == null)
		{
			if (playlist != null)
			{
				retval = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				retval = audioService.getRepeatMode();
			}
			else
			{
				retval = Playlist.RepeatMode.OFF;
			}
		}
		
		return retval;
	}
	
	/**
	 * Works like loadRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode retval = null;
		
		SharedPreferences prefs = getSharedPreferences(APP_KEY, MODE_PRIVATE);
		if (prefs != null)
		{
			retval = Playlist.ShuffleMode.valueOf(
				prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (retval == null)
		{
			if (playlist != null)
			{
				retval = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				retval = audioService.getShuffleMode();
			}
			else
			{
				retval = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return retval;
	}
	
	/**
	 * Saves the list position and the player state to the activity preferences.
	 */
	private void savePlaybackPreferences()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, so the top position 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LAST_LIST_INDEX_KEY, listIndex);
					if (playlist != null)
					{
						if (playlist.playerState != null)
						{
							editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						}
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * This activity's list counts as playing whenever isSameAs reports it equal to the service's
	 * list, whatever the playback state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Below Android 6 there is no per-app write-settings switch, so the answer is always true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Makes the time visible at once, so the blink does not begin in the hidden phase.
	 */
	private void startBlinking()
	{
		if (textBlinker != null && currentTimeView != null)
		{
			textBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * With no TelephonyManager the device is treated as having telephony; only PHONE_TYPE_NONE
	 * counts as a device without a phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Shows the progress spinner in place of the refresh item, or remembers the request until
	 * onCreateOptionsMenu when the menu does not exist yet.
	 */
	private void startRefreshing()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	private void stopRefreshing()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}
	
	/**
	 * Zeroes the bar and the time label, looking the bar up first if it was dropped in onStop.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * The bar is enabled only while the service plays this list. It then takes the track's
	 * duration as its maximum and the current position. Polling starts when playing, and a
	 * listener seeks the player for user drags only.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is set only when the view was dropped, for example by playTrackAt
					// or onStop.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// A drag still moves the time label when another list is playing, but
							// the player is only moved for this activity's list.
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}
					
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The list is handed over through a static setter, because the SAVE intent only names the
	 * file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.action.SAVE",
			null, this, Audio292488_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio292488_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void stopBlinking()
	{
		if (textBlinker != null)
		{
			textBlinker.stop();
		}
	}
	
	/**
	 * The icons follow the stored preferences, not the playlist objects.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}
	
	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Each entry carries the action in its group ID and the track index in its item ID;
	 * onContextItemSelected decodes both. Ringtone also needs a phone-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio292488_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Asks the shared helper, with the "material" style, whether the parent screen is reachable.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * The write-settings screen has returned. If the switch is now on and a request is stored, it
	 * goes on to the storage-permission step; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play sends the list's current index to the service. Prev and next go to the service while it
	 * plays this list; otherwise they only move the local current index and redraw the rows.
	 * Shuffle toggles and repeat cycles.
	 */
	@Override
	public void onClick(View widget)
	{
		if (widget != null)
		{
			int id = widget.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter playlistAdapter = trackList.getAdapter();
					if (playlistAdapter != null)
					{
						playlistAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter playlistAdapter = trackList.getAdapter();
					if (playlistAdapter != null)
					{
						playlistAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Anything other than SEQUENTIAL counts as on, so a tap turns it off.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = loadRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean retval;
		
		// The item ID carries the track index and the group ID selects the action, matching the
		// menu.add calls in onCreateItemContextMenu.
		int trackIndex = item.getItemId();
		
		// An item ID of -1 carries no track, so it is left to the superclass.
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				// Sound groups 1 to 3 go through the write-settings screen first when needed, then
				// through the storage permission.
				case 1:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(1, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				
				case 4:
					if (shareMenuEnabled)
					{
						Intent intent;
						if (playlist != null)
						{
							AudioItem clickedTrack = playlist.getItem(trackIndex);
							if (clickedTrack != null)
							{
								String message = describeTrack(clickedTrack);
								// Falls back to a listening_to message with the app name when the
								// description is empty.
								String text = message.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor))
									: message;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				
				case 6:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							track.type.isLiveStream();
							// Storing the item before showDialog lets onPrepareDialog pick it up
							// and start the fetch.
							pendingTrackInfoItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
						}
					}
					break;
				
				case 11:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							// The bound service is called directly when available; otherwise a
							// DOWNLOAD intent starts it. Group 11 asks for autoplay on both paths
							// and group 12 does not.
							if (cacheService != null)
							{
								cacheService.download(track.uri, false, true);
							}
							else
							{
								Intent intent = new Intent(
									"com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				
				case 12:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(track.uri, false, false);
							}
							else
							{
								Intent intent = new Intent(
									"com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				
				case 13:
					// Cancelling needs the bound service; without it the choice does nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				
				case 14:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				
				case 15:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				
				case 16:
					// Pause and stop act only when the chosen row is the current track of the list
					// the service is playing.
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass()));
					}
					break;
				
				case 17:
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
					}
					break;
				
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean requestAdapterUpdate;
						// Rewinds the playing track to 0 and clears its cached progress; for any
						// other track only the cached progress is cleared, and only when the cache
						// service is bound.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							requestAdapterUpdate = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							requestAdapterUpdate = true;
						}
						else
						{
							requestAdapterUpdate = false;
						}
						
						if (requestAdapterUpdate)
						{
							RecyclerView.Adapter playlistAdapter = trackList.getAdapter();
							if (playlistAdapter != null)
							{
								playlistAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				
				case 19:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(track.uri);
							}
							else
							{
								Intent intent = new Intent(
									"com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				
				default:
					return super.onContextItemSelected(item);
			}
			retval = true;
		}
		else
		{
			retval = super.onContextItemSelected(item);
		}
		
		return retval;
	}
	
	/**
	 * Inflates the controls, wires the buttons and the list, and restores the dialog and menu
	 * state. Then it either asks the playlist manager for the list or builds it from resources,
	 * unless a load or expansion is already running. It finishes with the volume stream, the ad,
	 * the rotation and the colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio292488_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 leaves the inflated view without an ID.
			stub.setInflatedId(View.NO_ID);
			
			// If inflation gives no view, the stub is hidden.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevView = (ImageButton)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setOnClickListener(this);
		}
		
		ImageButton nextView = (ImageButton)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setOnClickListener(this);
		}
		
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setOnClickListener(this);
		}
		
		ImageButton repeatView = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setOnClickListener(this);
		}
		
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		if (themeColor == -1)
		{
			themeColor = AppInfo.getAppNameResId(this);
		}
		
		boolean restoring;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when an info dialog or a pending fetch is being restored; it makes the load
			// below accept any age.
			restoring = pendingTrackInfoItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoring = false;
		}
		
		pendingPlayRequest = false;
		
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list.
		if (!Audio292488_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio292488_track_types,
				R.array.Audio292488_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 86400000 ms is 24 hours; when the track info dialog is open or being restored, 0
				// is passed instead.
				loadPlaylist(!showingTrackInfo && !restoring ? 86400000L : 0L);
			}
			else
			{
				// With nothing to expand, the list is built directly from the resource arrays and
				// shown at once, without a round trip to the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio292488/playlist_775021_703316_292488";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
					R.array.Audio292488_track_files,
					R.array.Audio292488_track_titles,
					R.array.Audio292488_track_descriptions,
					R.array.Audio292488_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				
				refreshTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// A fresh start works out the flags here; a restore keeps the saved values.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio292488_track_types,
					R.array.Audio292488_track_files);
			}
			
			if (Audio292488_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}
	
	/**
	 * The info dialog is built empty, and onPrepareDialog fills it each time it is shown. The
	 * progress dialog's cancel listener stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int whichButton)
						{
							// Closing or cancelling the dialog clears the flag so it is not saved
							// as open, and removes it so the next track's info gets a fresh one.
							showingTrackInfo = false;
							removeDialog(DIALOG_TRACK_INFO);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
							removeDialog(DIALOG_TRACK_INFO);
						}
					})
					.create();
				break;
			
			case DIALOG_GETTING_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the task and clears the pending item; without a task
						// the dialog is left to close normally.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
						}
					}
				});
			}
			break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Pins share as an always-shown action when sharing is enabled. The refresh item is kept only
	 * when refreshNeeded, and a spinner requested earlier is replayed. The superclass overload
	 * takes the inflater and false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareOptionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Cancels any running fetch and drops the player reference, so late callbacks find no task and
	 * no service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
		stopBlinking();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval;
		
		// Shuffle choices return false, so the superclass still sees them; the other handled items
		// stop here.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			
			case R.id.refresh:
				savePlaybackPreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retval = true;
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
					break;
				}
				retval = false;
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
					break;
				}
				retval = false;
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
					break;
				}
				retval = false;
				break;
			
			case R.id.share:
			{
				// The share text uses the service's now-playing text unless it is the no_track
				// string, plus the URI for remote items. With no track loaded it uses
				// describeTrack on the list's current item.
				String message = "";
				
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 &&
						!trackName.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackName);
					}
					
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = describeTrack(playlist.getCurrentItem());
				}
				
				String text = message.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor))
					: message;
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				retval = true;
			}
			break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retval = false;
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retval = false;
				break;
			
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				retval = true;
				break;
			
			default:
				retval = false;
				break;
		}
		
		return retval || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The list position and player state are saved on every pause, so they survive the process
	 * being killed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackPreferences();
		configChanging = false;
	}
	
	/**
	 * The info dialog gets a title, using a placeholder when there is none, and each optional
	 * section is shown or hidden by whether its text is empty. The progress dialog's preparation
	 * starts the fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
						{
							// Scrolling is posted so it runs after the text has been laid out.
							sv.post(new Runnable()
							{
								@Override
								public final void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO_PROGRESS)
		{
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams fetch stream metadata unless their URI equals lastBadHtml; in that
				// case the empty StreamInfo gives a title-only dialog.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						MetadataFetchTask.Listener listener = new MetadataListener(this, item);
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
					// Asset tracks are opened inside the playlist folder when one is set. For
					// example, folder music and file a.mp3 open music/a.mp3.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String relativeFile = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder)
								? folder + "/" + relativeFile
								: relativeFile;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the fetch state is cleared and an
							// empty-info runnable is posted instead of a task.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new EmptyTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Other non-live tracks have their metadata read from the URI by a
						// StreamMetadataTask.
						StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item, for example after a restore, the progress dialog is
				// closed, with a toast. The removal is posted so it runs after preparation returns.
				handler.post(new TrackInfoFailedRunnable(this));
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
	 * mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				MenuItem shuffleItem = submenu.findItem(
					loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				int repeatId;
				switch (loadRepeatMode())
				{
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					
					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = submenu.findItem(repeatId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The sound is set only when the first result is a grant. The stored request is cleared on
	 * every outcome, codes handed to the superclass included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Codes 1 to 3 match the context-menu groups. The track index comes from the stored
			// pendingItemIndex.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSoundService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSoundService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSoundService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Coming back from the background, an expandable list is refreshed: an EXPANDED status expands
	 * again and SAVED reloads with the 24-hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio292488_PlaylistManager.readStatus(this);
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
	
	/**
	 * Called only when the activity is recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the fetch and dialog state, all info texts, the spinner and refresh flags and the
	 * title; the scroll offset is read from the dialog's view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle)
	{
		super.onSaveInstanceState(icicle);
		
		if (pendingTrackInfoItem != null)
		{
			icicle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		icicle.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		
		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		icicle.putString("TrackInfoTitle", trackInfoTitle);
		icicle.putString("TrackInfoAlbum", trackInfoAlbum);
		icicle.putString("TrackInfoArtist", trackInfoArtist);
		icicle.putString("TrackInfoYear", trackInfoYear);
		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", trackInfoDescription);
		
		icicle.putBoolean("StartProgressWhenActionReady", progressPending);
		icicle.putBoolean("NeedRefreshAction", refreshNeeded);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		icicle.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the player with a START intent if no bind is pending, and registers each receiver only
	 * if it is not registered yet. It then binds the cache service and syncs the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent(
				"com.jalrizo.bngjtdgjjdnme.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// The cache service keeps each track's cache state; set before binding, as for the
		// player, and cleared by onStop after unbinding.
		if (!cacheServiceBound)
		{
			cacheServiceBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}
		
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache sync, unbinds both services, unregisters the four receivers, drops cached views
	 * and hides the spinner, undoing onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Audio292488_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The bind-requested flag is cleared only after a completed bind.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshing();
	}
	
	/**
	 * A title colour of -1 leaves the controls' background as it was; the body colour always goes
	 * to applyThemeColors, which treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor)
	{
		if (swatchTitleColor != -1)
		{
			toolbarColor = swatchTitleColor;
			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null)
			{
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchBodyColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		// Every view looked up in this class comes from the audio_main layout set here.
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Applies the playlist manager's results. A loaded list is adopted with the stored modes,
	 * merged into the player, shown and saved. A failed load triggers expansion. An expanded list
	 * is adopted the same way without saving and hides the spinner, and an expansion error also
	 * hides it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean handToService = true;
			String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked against the previous list before it is replaced: the list is handed to
				// the service only when the service has no list or already plays the same one.
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					handToService = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The list travels through a static getter on the manager, not in the broadcast.
				Playlist loaded = Audio292488_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
					savePlaylist();
					if (handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					canUpdateSeekBar();
					updateSeekBar();
					checkSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
					}
					refreshCacheStatus();
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					handToService = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expanded = Audio292488_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
					if (handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshCacheStatus();
				}
				stopRefreshing();
			}
			else if (!"com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.jalrizo.bngjtdgjjdnme.Audio292488.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus name; valueOf throws if it holds any
				// other text.
				String status = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Reruns the cache sync and redraws the rows on any status, download or delete broadcast from
	 * the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			refreshCacheStatus();
			// A track's cache state changed: the rows show it
			if (trackList != null && trackList.getAdapter() != null)
			{
				trackList.getAdapter().notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Reacts to player broadcasts only while the service plays this list. A state change switches
	 * the buttons, blink and seek bar; the other broadcasts update the position, the title or an
	 * error message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying())
			{
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					// The STATE extra must be present and name a PlaybackState constant; any
					// other value is ignored.
					AudioService.PlaybackState playbackState;
					try
					{
						playbackState = AudioService.PlaybackState.valueOf(state);
					}
					catch (RuntimeException e)
					{
						return;
					}
					switch (playbackState)
					{
						// Preparing shows pause, blinks a zeroed time and takes the new
						// now-playing text.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							startBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						
						case Stopped:
							resetSeekBar();
							updatePlayButtons(false);
							startBlinking();
							// A stopped player clears the title, unless it already shows the
							// no_track text.
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						
						case Playing:
							canUpdateSeekBar();
							updateSeekBar();
							updatePlayButtons(true);
							startBlinking();
							break;
						
						case Paused:
							updatePlayButtons(false);
							stopBlinking();
							break;
						
						default:
							break;
					}
					
					RecyclerView.Adapter playlistAdapter = trackList.getAdapter();
					if (playlistAdapter != null)
					{
						playlistAdapter.notifyDataSetChanged();
					}
					// The current track's row follows the player's state
					refreshCacheStatus();
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else
					{
						checkSeekBar();
					}
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingTextEnabled();
					String nowPlaying = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
					if (nowPlaying != null && nowPlaying.length() != 0)
					{
						// Text that arrives while the player is stopped is blanked.
						if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
					else
					{
						// Empty or missing text shows the no_track string.
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				}
				else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)
					&& "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
				{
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
	 * In the background, checks each track's cache entry against the player. It clears finished
	 * flags whose file is gone or whose cache is disabled, and downloads queued tracks when
	 * allowed. It also resets playing or streaming marks on tracks that are not current, and marks
	 * the current track. A true result makes onPostExecute redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio292488 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean retval;
			// Copied to locals once, so a later change to the activity fields does not switch
			// services halfway through the loop.
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			
			if (activity.playlist != null && cacheService != null)
			{
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				
				if (audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
					// With another list playing, an empty item is used instead of the player's
					// track.
					AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					retval = false;
					
					// The loop checks isCancelled on every pass, so a newer sync started by
					// refreshCacheStatus stops this one early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = AudioItem.areSame(track, current);
							
							if (cacheService.contains(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								// For example, a finished entry with caching disabled is marked
								// unfinished even if its file exists.
								if (cacheItem.finished && !(cacheEnabled && activity.isCachedFileAvailable(cacheService, uri)))
								{
									cacheService.setFinished(uri, false);
									retval = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										cacheService.download(track.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!samePlaylist || !isCurrent))
								{
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									retval = true;
								}
							}
							
							// The current track's mark follows the player: streaming, playing, or
							// paused.
							if (samePlaylist && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										retval = true;
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										retval = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									retval = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player, only the finished flags are checked.
					int count = activity.playlist.size();
					retval = false;
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (cacheService.contains(uri) &&
								cacheService.getItem(uri).finished &&
								!(cacheEnabled && activity.isCachedFileAvailable(cacheService, uri)))
							{
								cacheService.setFinished(uri, false);
								retval = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				retval = false;
			}
			
			return new Boolean(retval);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Rows are redrawn only when the sync changed something and was not cancelled.
			if (!isCancelled() && result && activity.trackList != null)
			{
				RecyclerView.Adapter playlistAdapter = activity.trackList.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.notifyDataSetChanged();
				}
			}
		}
	}

/**
 * Callback for the non-live track info tasks. It removes the progress dialog, copies the title and
 * description from the item and artist, album and year from the result (blanks for null), resets
 * the scroll and the fetch state, then shows the info dialog.
 */
final class TrackInfoLoadedCallback
implements TrackInfoCallback
{

	final Audio292488 audio;
	final AudioItem audioItem;

	TrackInfoLoadedCallback(final Audio292488 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{

		audio.removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
		Audio292488.clearTrackInfoTask(audio);
		audio.trackInfoTitle = audioItem.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// These tracks have no stream stats, so that section is blanked and hides.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		Audio292488.resetTrackInfoScroll(audio);

		audio.showingTrackInfo = true;
		Audio292488.clearPendingItem(audio);

		audio.showDialog(DIALOG_TRACK_INFO);

	}
}
}
