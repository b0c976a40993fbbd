/*
 * Runs one audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * hands playback to a bound AudioService while a bound AudioCacheService keeps each track's
 * download state. The playlist is built straight from string-array resources, or, when it is
 * expandable, it comes from a PlaylistManager service that loads, expands and saves a JSON file
 * and reports back by broadcast. Four receivers registered in onStart and removed in onStop turn
 * service broadcasts into updates of the seek bar, play and pause buttons, title text and list
 * rows. A CacheStatusTask reconciles row cache states off the main thread. Row context menus and
 * the control buttons lead to playback, downloads, sharing, track-info dialogs and set-as-sound
 * requests, which pass through permission steps that hold the request in pendingRequestCode and
 * pendingTrackIndex.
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

/**
 * The activity is the click listener for the control buttons wired in onCreate, and the playlist
 * adapter's row-click and context-menu listener, since refreshAdapter passes this for both.
 */
public class Audio292485
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Bundle keys for the refresh spinner state: whether a spinner was asked for before the
	 * options menu existed, and whether the menu keeps its refresh item.
	 */
	private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static boolean firstRun = true;
	/**
	 * Shared by every instance; only isParentReachable uses it here.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * -1 means the app name resource is not resolved yet; onCreate fills it once, and the share
	 * actions use it for their fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Ids for the showDialog and onCreateDialog dialog pair: 2 shows the gathered info, 3 is the
	 * indeterminate progress dialog shown while the lookup runs.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Keys under which onSaveInstanceState stores the info dialog's text, so a recreated activity
	 * can refill the dialog without fetching again.
	 */
	static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * The track whose info is being fetched. While it is non-null, onSaveInstanceState stores it,
	 * and onCreate treats the info dialog as still showing after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup, if any; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared against by isNewBadHtml; a live stream whose URI equals it skips the metadata
	 * fetch and gets an empty StreamInfo. volatile, so a write made on another thread is seen by
	 * the reads here.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog; onSaveInstanceState reads it from the view and
	 * onPrepareDialog posts a scroll back to it.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
	 * fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private Playlist playlist;
	/**
	 * Both -1 when no set-as-sound request waits. They carry the request code and row across the
	 * rationale dialog, the permission prompt and the system settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Passed as permission request codes, and also used as the keys that requestSetAsSound and
	 * onRequestPermissionsResult turn into a RingtoneManager type.
	 */
	private static final int PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_ALARM = 3;
	/**
	 * startActivityForResult code for the system write-settings screen; onActivityResult picks it
	 * out.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Named preferences file holding the shuffle and repeat modes as enum names, read back with
	 * valueOf.
	 */
	private static final String PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
	private static final String MEDIA_PLAYLIST_PREF = "PLAYLIST_MODE";
	private static final String MEDIA_REPEAT_PREF = "REPEAT_MODE";

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Keys in the activity's own getPreferences store: first fully visible row, player state name
	 * and current track index, written by savePlayerState.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Flipped on each blinker tick, so the current-time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the last one instead of
	 * queuing another.
	 */
	private Toast toast = null;
	private int toolbarColor;
	private boolean playlistExpandable;
	private CacheStatusTask cacheTask;
	private CacheBinding cacheItemSource;
	private boolean retainingInstance;
	/**
	 * Last text given to setTrackTitle. It is saved in the bundle, and it is compared with the
	 * no_track string to decide whether a stop clears the title.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Tint for enabled controls and for active shuffle and repeat icons, and for the idle ones;
	 * applyToolbarColors derives both.
	 */
	private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
	private AudioService audioService;
	/**
	 * audioServiceBinding is set once bindService is called, so onStart does not bind a second
	 * time before the connection reports back; onStop clears both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean cacheBound;
	/**
	 * All four are true here; they gate the set-as-sound and share entries in the row context menu
	 * and the matching actions in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Bound to the looper of the thread that builds the activity; showTrackInfo and the track-info
	 * fallbacks post their dialog work through it.
	 */
	private final Handler mainHandler = new Handler();
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private TextView trackTitleView, timeCurrentView, timeTotalView;
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; startProgressPending records a
	 * spinner request made before that item existed, which onCreateOptionsMenu applies.
	 */
	private boolean needRefreshAction;
	private boolean startProgressPending;
	/**
	 * Each tick hides or shows the current-time text. It is started while playback is paused and
	 * stopped on other states, and each stop is followed by forcing the text visible so it never
	 * stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(TextView.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(TextView.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Connection to AudioService. Once connected, the screen and service agree on one playlist:
	 * the screen adopts the service's instance when they match, or gives the service its own when
	 * the service has none.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service object, so calls below go straight to
			// the service in this process.
			Audio292485.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			Audio292485.this.updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (Audio292485.this.playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Taking the service's instance makes the rows show the index and state of
					// what is actually playing, rather than the copy this screen built.
					if (Audio292485.this.playlist.isSameAs(servicePlaylist))
					{
						Audio292485.this.playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(Audio292485.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A deferred request to start with the first track, now that a service exists to
				// play it; it fires once.
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Icons follow the saved preferences rather than the playlist, since those are what
			// the menus and toggles read.
			Audio292485.this.updateShuffleIcon(Audio292485.this.loadShuffleMode());
			Audio292485.this.updateRepeatIcon(Audio292485.this.loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag drops; audioService keeps its reference until onDestroy clears it.
			audioServiceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. When connected, it queues loading of this screen's cache
	 * data file and runs a first cache status pass; a disconnect drops the service references.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.queueLoad("Audio292485_cache.dat");
			startCacheStatusTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheService = null;
			cacheItemSource = null;
		}
	};
	private int lastRotation = -1;
	private boolean pendingAutoPlay = false;
	/**
	 * Refreshes the seek bar and current time once, then posts itself again 1000 ms later only
	 * while the service is playing, so it winds down by itself after a pause or stop.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					// -1 means the service has no position, so the text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						Audio292485.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						Audio292485.this.setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background pass over the playlist that brings each cached track's record in line with the
	 * files on disk and the player's state. It returns true when any record changed, and only then
	 * does onPostExecute rebind the rows. The activity field must be set before execute.
	 */
	final class CacheStatusTask
			extends AsyncTask<Void, Void, Boolean>
	{
		Audio292485 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			final AudioCacheService cacheService = activity.cacheService;
			final AudioService audioService = activity.audioService;
			// Without a playlist or a bound cache service, there are no records to check, and the
			// result stays false.
			if (activity.playlist != null && cacheService != null)
			{
				// Both settings are read once per pass, so each track in one pass sees the same
				// values.
				final boolean keepCached = NetworkUtils.isCacheEnabled();
				final boolean queueDownloads = NetworkUtils.isDownloadAllowed();

				if (audioService != null)
				{
					// The current track only counts when the service holds this playlist;
					// otherwise the empty item matches no row, so no row is treated as playing.
					final boolean playlistIsOrWasPlaying = activity.playlist.isSameAs(audioService.getPlaylist());
					final AudioItem current = playlistIsOrWasPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					// Each step checks isCancelled, so a newer pass started by
					// startCacheStatusTask, or onStop, ends this one between tracks.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						final AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							final String id = track.uri;
							final boolean isCurrentTrack = AudioItem.areSame(track, current);
							if (cacheService.contains(id))
							{
								final CacheItem item = cacheService.getItem(id);
								if (item.finished)
								{
									// A finished record whose file is gone, or any finished record
									// while caching is off, is reset to unfinished. With
									// keepCached false, for example, every finished track in the
									// list is reset in this pass.
									final boolean resourceExists = keepCached &&
											cacheService != null &&
											id != null &&
											id.length() > 0 &&
											new File(cacheService.getPath(id)).exists();
									if (!resourceExists)
									{
										cacheService.setFinished(id, false);
										changed = true;
									}
								}

								final CacheItem.CacheState state = item.state;
								// A queued track starts downloading once downloads are allowed,
								// except for live streams and tracks that are not downloadable.
								if (queueDownloads && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										cacheService.download(track.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsOrWasPlaying || !isCurrentTrack))
								{
									// A row still marked as playing or streaming that is no longer
									// the current track of this playlist in the service goes back
									// to stopped.
									cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record mirrors the player: streaming or playing
							// while it plays, paused while paused; a stopped player leaves the
							// record alone.
							if (playlistIsOrWasPlaying && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the file checks apply; playback states are
					// left as they are.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						final AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							final String id = track.uri;
							if (cacheService.contains(id))
							{
								final CacheItem item = cacheService.getItem(id);
								if (item.finished)
								{
									final boolean resourceExists = keepCached &&
											cacheService != null &&
											id != null &&
											id.length() > 0 &&
											new File(cacheService.getPath(id)).exists();
									if (!resourceExists)
									{
										cacheService.setFinished(id, false);
										changed = true;
									}
								}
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
			}
			return new Boolean(changed);
		}

		/**
		 * Runs on the main thread; a cancelled pass or one with no changes leaves the rows as they
		 * are.
		 */
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			if (!isCancelled() && changed)
			{
				if (activity.playlistView != null)
				{
					final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * A cancelled pass needs no cleanup; AsyncTask calls this instead of onPostExecute, so its
		 * result is dropped.
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Turns playback broadcasts into screen updates. Every broadcast is ignored unless the service
	 * holds this screen's playlist, so playback of another playlist never moves this seek bar or
	 * title.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (isServicePlayingPlaylist())
			{
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
				{
					final String stateString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					// The STATE extra must be an exact PlaybackState name; null or an unknown
					// string is ignored.
					final AudioService.PlaybackState state;
					try
					{
						state = AudioService.PlaybackState.valueOf(stateString);
					}
					catch (RuntimeException e)
					{
						return;
					}
					RecyclerView.Adapter adapter;
					switch (state)
					{
						// A new track is starting: the title comes from the service, the pause
						// button shows, blinking stops, and the time resets to zero.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(TextView.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							Audio292485.this.setCurrentTimeText("0:00");
							break;

						// updateSeekBar sets the bar's range and restarts the one-second updater.
						case Playing:
							Audio292485.this.updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(TextView.VISIBLE);
							}
							break;

						// The play button comes back and the current time starts blinking.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
							break;

						case Stopped:
							// onStop drops the cached seek bar, so it is looked up again here.
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							Audio292485.this.setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(TextView.VISIBLE);
							}
							// The title is cleared on stop, unless it already says no track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						default:
							break;
					}
					// Rows follow every state change, since the current track's row shows the
					// player state.
					adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					// The current track's row follows the player's state.
					startCacheStatusTask();
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in the same units as the bar's max set from getDuration,
						// and is shown through TimeFormatter.
						final int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						Audio292485.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no-track string. A non-empty text is blanked while
					// the player is stopped, unless the title already reads no track.
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				}
				else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)
						&& "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
				{
					// An error message, when given, replaces the title text.
					final String message = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receives the result broadcasts of SetRingtoneService registered in onStart; neither branch
	 * changes the screen.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the results of the load, expand, save and error actions sent to
	 * Audio292485_PlaylistManager by loadPlaylistFile, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist loadedPlaylist;
			if ("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, since the comparison must use the playlist
				// the service may still hold.
				final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The loaded file may carry other modes; the saved preferences win.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				loadedPlaylist = Audio292485_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service keeps its current track where possible before the rows are
					// rebuilt.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Writes the playlist back through the manager, using the modes just applied.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isServicePlayingPlaylist())
					{
						// A paused track found in the reloaded list starts the time blinking
						// again.
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable file, so the playlist is rebuilt from the resources; the answer comes
				// back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except for savePlaylist; expandPlaylist already asks the
				// manager to save after expanding.
				final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				loadedPlaylist = Audio292485_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshing();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must be a PlaylistStatus name. Only a failed expansion needs
				// handling here, to stop the spinner that expandPlaylist started.
				final String statusString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for status changes, completed downloads and deletions. The intent's extras are
	 * not read, so every row is rebound.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track's cache state changed, so the rows show it.
			if (playlistView != null)
			{
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Hands the loaded playlist to the service; keeps the service's current track when it plays the same tracks
	// and leaves the service alone when it plays a different playlist.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// playlist already refers to the loaded list when callers get here. When the
				// service's list matches it, only the player state is copied over.
				if (!servicePlaylist.matches(playlist))
				{
					// A different playlist in the service is left alone, and the service is not
					// handed this one.
					if (!servicePlaylist.isSameAs(loadedPlaylist))
					{
						return;
					}
					// The service's index is kept while it still points at its current item.
					// Otherwise the current item is searched in the loaded list, first with
					// indexOf and then by URI. For example, if the item the service plays sits at
					// 5 in the loaded list, currentIndex becomes 5.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1, or one outside the list, leaves the loaded list's own index
					// in place.
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The rows can show playing or paused for the right track.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which then receives this one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds share text for one item inside the listening_to string. A titled item gives "title
	 * (artist, album, year)" with the empty parts left out, then its URI when remote. For title
	 * "Song", no artist, album "B", year "1999", this gives "Song (B, 1999)". An untitled item
	 * falls back to its URI alone.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			nowPlayingText = item.title;
			if (nowPlayingText == null || nowPlayingText.length() == 0)
			{
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
				else
				{
					nowPlayingText = "";
				}
			}
			else
			{
				final String artist = item.artist;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final String album = item.album;
				final boolean hasAlbum = album != null && album.length() > 0;
				final String year = item.year;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlayingText += " (";
					if (hasArtist)
					{
						nowPlayingText += artist;
						if (hasAlbum)
						{
							nowPlayingText += ", " + album;
						}
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isRemote())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Second step of set-as-sound: it needs storage write permission. If it is held, the sound is
	 * set at once and the pending pair is cleared. Otherwise the system prompt, optionally after a
	 * rationale dialog, returns through onRequestPermissionsResult with the same request code.
	 */
	private void requestSetAsSound(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(Audio292485.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio292485.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								// pendingRequestCode is read when the button is pressed, so the
								// request still carries the code stored above.
								ActivityCompat.requestPermissions(Audio292485.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio292485.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case Audio292485.PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case Audio292485.PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case Audio292485.PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load this screen's JSON playlist file, passing maxAge in
	 * milliseconds; onCreate and onRestart pass 86400000, one day. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		final Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.action.LOAD", null, this, Audio292485_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292485_playlist.json");
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Ends the track info lookup: the task is done. (The stream info listener, track info callback
	 * and fallback call it as the progress dialog goes.)
	 */
	static void clearTrackInfoTask(Audio292485 activity)
	{
		activity.trackInfoTask = null;
	}

	/**
	 * Starts the track info dialog about to show at its top.
	 */
	static void resetTrackInfoScroll(Audio292485 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Forgets the track whose info was asked for, so a recreation does not ask again.
	 */
	static void clearPendingItem(Audio292485 activity)
	{
		activity.pendingTrackItem = null;
	}

	/**
	 * Final step of a track-info lookup. The task and pending item are cleared at once, so a
	 * recreation does not fetch again, while the dialog changes go through mainHandler to its
	 * looper's thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);

					// Stream details are added only for real info. The title gets the song title
					// as its own paragraph, so "Radio" and "Tune" become Radio, a blank line, then
					// Tune, and the status text stacks online state, listeners, peak, maximum and
					// bitrate on separate lines.
					if (info != null && info != StreamInfo.empty())
					{
						final String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
								separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// These sections are never filled here, so onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which copies these fields into the
					// dialog's views.
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle on keeps the current drawable and tints it active. Sequential and any other mode
	 * restore the plain shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both this screen's playlist and the one in the service, then saves
	 * it and shows the toast, if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its order differs from this one. When
			// both are the same object, the shuffle above already changed it, hasSameOrder holds,
			// and it is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					((playlist != null && !servicePlaylist.hasSameOrder(playlist)) ||
					playlist == null))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences externalPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (externalPrefs != null)
		{
			final SharedPreferences.Editor externalEditor = externalPrefs.edit();
			if (externalEditor != null)
			{
				externalEditor.putString(MEDIA_PLAYLIST_PREF, shuffleMode.name());
				// commit writes synchronously, so loadShuffleMode read right after sees the new
				// mode.
				externalEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * One-track and all-tracks repeat use their own drawables with the active tint; off and any
	 * other mode use the plain repeat drawable tinted inactive.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// The active tint is the one left on the icon.
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service, when bound, and on the playlist, then redraws the icon,
	 * saves the mode name and shows the toast, if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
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
		SharedPreferences externalPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (externalPrefs != null)
		{
			final SharedPreferences.Editor externalEditor = externalPrefs.edit();
			if (externalEditor != null)
			{
				externalEditor.putString(MEDIA_REPEAT_PREF, repeatMode.name());
				externalEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The same listener takes both buttons, telling them apart by the which value; the cancel
	 * listener covers back presses and touches outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(Audio292485.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while the service holds this screen's playlist; playback of another
		// playlist leaves the play button showing here. Exactly one of the two buttons is visible.
		playing = playing && isServicePlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml. While lastBadHtml is null, any
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String trackUrl)
	{
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}

	/**
	 * First step of set-as-sound when the app may not change system settings. The user is sent to
	 * the system screen for this package, and onActivityResult resumes the request.
	 */
	private void requestWriteSettings(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						String uriString = "package:com.jalrizo.bngjtdgjjdnme";
						manageWriteSettings.setData(Uri.parse(uriString));
						startActivityForResult(manageWriteSettings, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Empty text shows nothing; the shared Toast is made once with blank text and given each new
	 * message.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch color: the active tint then comes from the toolbar theme's text color, or
	 * stays as it was when the theme has none. The inactive tint is derived from the active one
	 * through the same theme. Transport buttons and times get the active tint, and shuffle and
	 * repeat the inactive one until their update methods run.
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			activeColor = toolbarColor;
		}
		inactiveColor = activeColor;

		final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTextView = (TextView) findViewById(R.id.track_title);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(activeColor);
		}
		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Sets one row as a ringtone, notification or alarm sound through SetRingtoneService, passing
	 * the item, the playlist folder and the RingtoneManager type. It refuses, with a toast, when
	 * external storage is not mounted, there is no playlist, the index is invalid, the item is a
	 * live stream, or a ringtone is asked for on a device without phone service.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		final String mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState))
		{
			if (playlist != null)
			{
				AudioItem source = null;
				if (playlist.isValidIndex(index))
				{
					source = playlist.getItem(index);
				}
				if (source != null)
				{
					if (source.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Audio292485.this, SetRingtoneService.class);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", source);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void setTotalTimeText(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	/**
	 * Makes the row current and asks the service to play it. The track is taken from the adapter,
	 * so playlistView must be set, which onCreate does. trackTitleView is cleared so the next
	 * updateSeekBar fetches the title from the service. When the service is not bound yet, the
	 * play intent is also used to bind.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		final AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * The view is looked up once and then reused; the same holds for the total time in
	 * setTotalTimeText.
	 */
	private void setCurrentTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void setTrackTitle(String title)
	{
		// Recorded even when the view cannot be found, so the bundle and the stop checks still see
		// the latest text.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the manager service to rebuild the playlist from the track resource arrays and save it
	 * to the JSON file. An expander-built playlist with the saved modes becomes the manager's
	 * current playlist before the service starts, and a refresh spinner shows until
	 * PLAYLIST_EXPANDED or an ERROR broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292485_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio292485/playlist_775021_703316_292485";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio292485_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292485_track_files);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292485_track_titles);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292485_track_descriptions);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292485_track_types);

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292485_playlist.json");
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	/**
	 * Shows the playlist in the list, making the adapter the first time and swapping its playlist
	 * afterwards. It then scrolls to the row saved by savePlayerState, and serves a pending
	 * autoplay.
	 */
	private void refreshAdapter()
	{
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292485));
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}

			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				final int itemIndex = preferences.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(itemIndex);
				}
			}

			if (pendingAutoPlay && playlist != null && audioService != null)
			{
				final boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts track 0 only when the service is stopped, or is paused on
				// another playlist; otherwise the request is dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
				{
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
			// The new playlist's rows get their cache states.
			startCacheStatusTask();
		}
	}

	/**
	 * Runs the CacheStatusTask over the playlist, replacing one that is still running.
	 */
	private void startCacheStatusTask()
	{
		// There is nothing to reconcile yet. The cache connection calls this again once the
		// service is bound.
		if (playlist == null || cacheService == null)
		{
			return;
		}
		if (cacheTask != null)
		{
			// cancel(true) stops the older pass between tracks and keeps its result off the rows.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheStatusTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * The saved preference wins, with OFF when none is stored. The fallbacks to the playlist, then
	 * the service, then OFF apply only when no preferences object comes back.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences externalPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (externalPrefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(externalPrefs.getString(MEDIA_REPEAT_PREF, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as loadRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences externalPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (externalPrefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(externalPrefs.getString(MEDIA_PLAYLIST_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, 0 when no row is fully visible, plus the playlist's
	 * player state name and current index. Without a layout manager nothing is written.
	 */
	private void savePlayerState()
	{
		if (layoutManager != null)
		{
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
			{
				firstPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, firstPosition);
					if (playlist != null)
					{
						if (playlist.playerState != null)
						{
							editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						}
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServicePlayingPlaylist()
	{
		// True when the service holds this screen's playlist, whether or not it is playing; most
		// playback controls and broadcasts are gated on it.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean retVal;
		// Before Android M, changing system settings needs no runtime grant, so this is always
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			retVal = Settings.System.canWrite(this);
		}
		else
		{
			retVal = true;
		}
		return retVal;
	}

	private boolean isPhoneCapable()
	{
		// A device with no TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules
		// out setting a ringtone.
		boolean capable = true;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			final int phoneType = telephonyManager.getPhoneType();
			capable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return capable;
	}

	private void showRefreshing()
	{
		// Without the menu item yet, the request is kept in startProgressPending, and
		// onCreateOptionsMenu shows the spinner when the menu is built.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	private void hideRefreshing()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
	}

	/**
	 * Looks the seek bar up again each time, since onStop drops it. The bar and its drag listener
	 * are enabled only while the service holds this playlist. The range is the track duration, the
	 * time texts show position and duration, with 0:00 for -1, and the one-second updater is
	 * posted while playing.
	 */
	private void updateSeekBar()
	{

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// playTrack and onStop clear the cached view, so this is where the title is
					// refreshed after a change of track.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						Audio292485.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						Audio292485.this.setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service still plays this
						// playlist; other drags just move the time text.
						if (fromUser && audioService != null)
						{
							if (isServicePlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							Audio292485.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager saves whatever playlist is current there, so it is set first.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.action.SAVE", null, this, Audio292485_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292485_playlist.json");
		Audio292485_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system settings screen: if writing is now allowed and a request waits, the
		// storage-permission step follows; otherwise the request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestSetAsSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Context entries come from onCreateItemContextMenu, with the group id naming the action and
	 * the item id holding the row position. Actions that need the service or a playlist do nothing
	 * without them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds.
				case 16:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// Groups 1 to 3 first get permission to change system settings, then storage
				// access, before setAsSound runs.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAsSound(PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_RINGTONE, position);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_RINGTONE, position);
						}
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAsSound(PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_NOTIFICATION_SOUND, position);
						}
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAsSound(PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_ALARM, position);
						}
						else
						{
							requestWriteSettings(PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_ALARM, position);
						}
					}
					break;

				// Restarts the current track from zero when it is the one playing, and in every
				// case where the cache is bound, resets the stored progress for the row's URI.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						if (changed)
						{
							final RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Shares this row's text through ACTION_SEND, with an app-name line when the text
				// is empty.
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null)
							{
								String shareText;
								shareText = nowPlayingText(item2);

								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// The info lookup starts in onPrepareDialog, which reads pendingTrackItem set
				// here.
				case 6:
					if (playlist != null)
					{
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							item2.type.isLiveStream();
							pendingTrackItem = item2;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				// Downloads the row and asks for autoplay after it. Without a bound cache service,
				// the same request goes out as an intent that starts the service.
				case 11:
					if (playlist != null)
					{
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.uri, false, true);
							}
							else
							{
								final Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item2.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Downloads without autoplay, through the bound service or a starting intent.
				case 12:
					if (playlist != null)
					{
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.uri, false, false);
							}
							else
							{
								final Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item2.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && cacheService != null)
					{
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;

				// Deletes the cached file, through the bound service or an intent that starts it.
				case 19:
					if (playlist != null)
					{
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(item2.uri);
							}
							else
							{
								final Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					break;

				// Both groups just play the row.
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Wires the controls and the list, restores dialog and status state, then gets a playlist. If
	 * the manager is idle, an expandable playlist is loaded from its file, or else the list is
	 * built from resources at once. If the manager is busy, its broadcast will bring the playlist
	 * and only the flags and spinner are restored here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio292485_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's inflated layout under its own id, so music_controls can be
			// found later by onToolbarSwatchReady.
			viewStub.setInflatedId(View.NO_ID);
			final View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean isOnlineDialogShowing = false;
		if (savedInstanceState != null)
		{
			// The info dialog counts as showing when its result dialog was up or a lookup was
			// still pending.
			isOnlineDialogShowing = showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);

			pendingTrackItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
			{
				isOnlineDialogShowing = true;
			}

			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}

		pendingAutoPlay = false;
		if (!Audio292485_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio292485_track_types, R.array.Audio292485_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is one day. An info dialog that is up, or about to be, passes 0
				// instead.
				loadPlaylistFile(!showingTrackInfo && !isOnlineDialogShowing ? 86400000L : 0L);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio292485/playlist_775021_703316_292485";
				final Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Audio292485_track_files, R.array.Audio292485_track_titles, R.array.Audio292485_track_descriptions, R.array.Audio292485_track_types);
				filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledExpander.shuffleMode = loadShuffleMode();
				filledExpander.repeatMode = loadRepeatMode();
				filledExpander.className = getClass().getName();
				// Resource playlists need no service, so the rows fill right away.
				playlist = filledExpander.build();

				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start during a load or expansion, the flags come from the resources,
				// since there is no bundle to restore them from.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio292485_track_types, R.array.Audio292485_track_files);
			}
			if (Audio292485_PlaylistManager.isExpanding(this))
			{
				showRefreshing();
			}
		}
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 means theme colors until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
								// The next track's info gets a fresh dialog.
								removeDialog(DIALOG_SHOW_TRACK_INFO);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								// Cancelling acts like OK: the dialog is dropped and rebuilt next
								// time.
								showingTrackInfo = false;
								removeDialog(DIALOG_SHOW_TRACK_INFO);
							}
						})
						.create();
				break;

			case DIALOG_GET_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the running lookup and forgets the
						// pending track, so nothing reopens after recreation.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share action always sits on the toolbar with its icon. The refresh item stays only for
	 * expandable playlists, and a spinner requested earlier is shown once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				showRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops a lookup that could otherwise finish into a dead activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Items not handled here fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position first, so refreshAdapter can restore it after the
				// playlist is rebuilt.
				savePlayerState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat items need a playlist; without one, they are passed on to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
			{
				String nowPlayingText = "";
				// With a track in the service, the text is its now-playing text, unless it is the
				// no-track string, plus the URI for remote items. Otherwise the playlist's current
				// item is used, and the app name is the last fallback.
				if (audioService != null && audioService.hasTrack())
				{
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += item2.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						nowPlayingText = nowPlayingText(playlist.getCurrentItem());
					}
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position survives leaving the screen and is read back by refreshAdapter.
		savePlayerState();
		retainingInstance = false;
	}

	/**
	 * For the result dialog, each section is filled and shown, or hidden with its heading and
	 * divider when its text is empty. For the progress dialog, this is where the lookup for
	 * pendingTrackItem starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll waits until the new text is laid out; otherwise scrollTo
							// would be limited by the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Live streams get stream metadata, unless their URI is lastBadHtml, in which case
				// the dialog opens at once with empty info. Assets are read from the app's assets,
				// and other tracks go through StreamMetadataTask. Each task reports back through a
				// listener that holds this activity and the item.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;
						final MetadataFetchTask task = new MetadataFetchTask(new Audio292485_StreamInfoListener(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					final TrackInfoCallback listener = new Audio292485_TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							final String uri = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// With folder "music" and URI "a.mp3", the asset path is
							// "music/a.mp3"; a null or empty folder uses the URI alone.
							final String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// The info dialog still opens, with the item's own title and
							// description.
							if (mainHandler != null)
							{
								mainHandler.post(new Audio292485_TrackInfoFallback(this, item));
							}
						}
					}
					else
					{
						final StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				if (mainHandler != null)
				{
					// There is no track to look up, and the posted runnable tells the user so.
					mainHandler.post(new Audio292485_TrackInfoErrorToast(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			final SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				final int checkId;
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					checkId = R.id.shuffle_mode_off;
				}
				else
				{
					checkId = R.id.shuffle_mode_on;
				}
				MenuItem menuItem = shuffleModeSubMenu.findItem(checkId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			final SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				final int checkId;
				final Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						checkId = R.id.repeat_mode_off;
						break;

				}
				MenuItem menuItem = repeatModeSubMenu.findItem(checkId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant finishes the request with the stored row. Denial and any other result clear the
	 * pending pair as well.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSIONS_REQUEST_LOAD_STORAGE_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back to an expandable playlist rereads the manager's last status. An EXPANDED status
	 * expands again; a SAVED status reloads the file when it is at most a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			final PlaylistStatus status = Audio292485_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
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
		// Marks that the instance is being retained across a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the pending lookup, the dialog state with the live scroll offset, the refresh flags
	 * and the title text, all read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		AudioItem item = pendingTrackItem;
		if (item != null)
		{
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, item);
		}
		final String badHtml = lastBadHtml;
		outState.putString(SAVED_LAST_BAD_HTML, badHtml);
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with a START intent, registers the four receivers once, binds the
	 * cache service, and syncs the seek bar. onStop undoes each of these.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292485.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// The cache service keeps each track's cache state. The flag is set before binding, and
		// onStop clears it after unbinding.
		if (!cacheBound)
		{
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, intentFilter);
		}
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		// An expandable playlist is saved on leaving, unless the manager is already saving or
		// expanding.
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio292485_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The service connection starts the blinking again while paused.
		if (blinker != null)
		{
			blinker.stop();
		}
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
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
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}
		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}

	/**
	 * Paints the controls' background with the toolbar color, when given, and uses the status bar
	 * color as the control tint, with -1 falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands over the playlist and starts its current index, or index 0
					// without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on this playlist, previous and next go to the service;
				// otherwise only the highlighted row moves, and nothing plays.
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles the saved mode and shows a toast for the new state.
				final Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				final Playlist.RepeatMode mode = loadRepeatMode();
				// The repeat button cycles through off, one track and all tracks, then back to
				// off.
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio292485_activity_title);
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

	@Override
	protected boolean isParentReachable()
	{
		// The check uses the "material" argument of the shared ActivityHelper.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onItemClick(int pos)
	{
		// A negative position is no row and is ignored.
		if (pos >= 0)
		{
			playTrack(pos);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		// Each entry carries its action in the group id and the row in the item id, which
		// onContextItemSelected decodes. Track info appears only for a real item, and the ringtone
		// entry only on phone-capable devices.
		if (playlist != null && playlist.isValidIndex(pos))
		{
			final AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled)
			{
				if (isPhoneCapable())
				{
					menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled)
			{
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		// Fills the window with the audio_main layout, which holds the music_controls stub, the
		// recycler and the content ad area that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
