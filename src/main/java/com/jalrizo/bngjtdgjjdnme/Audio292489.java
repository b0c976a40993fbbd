/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, stop, previous, next,
 * shuffle and repeat controls that drive a bound AudioService through start intents and read its
 * state back for the seek bar and title. The playlist is either built directly from resource
 * arrays or loaded and expanded by Audio292489_PlaylistManager, which hands the result over
 * through a static field and reports by broadcast; PlaylistManagerReceiver installs it and syncs
 * it with the service. A bound AudioCacheService and the background CacheStateTask keep each row's
 * cache state in line with the files on disk and with what the player is doing. A per-row context
 * menu sets ringtones after a write-settings and storage permission chain, shares text, manages
 * downloads and shows a track info dialog filled by background lookups. onStart binds services and
 * registers receivers, and onStop undoes each of them and saves an expandable playlist.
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

import com.jalrizo.bngjtdgjjdnme.AudioService.PlaybackState;
import com.jalrizo.bngjtdgjjdnme.CacheItem.CacheState;
import com.jalrizo.bngjtdgjjdnme.Playlist.AdvanceReason;
import com.jalrizo.bngjtdgjjdnme.Playlist.ShuffleMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistExpander;
import com.jalrizo.bngjtdgjjdnme.Playlist.ExpandMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control buttons and receives row clicks and context menu creation from
 * PlaylistAdapter, so all user input arrives through the methods of this activity.
 */
public class Audio292489 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Request codes used both for permission requests and as the action chosen in the context
	 * menu; requestStoragePermission and onRequestPermissionsResult map each back to a
	 * RingtoneManager type.
	 */
	private static final int START_ACTIVITY_SET_RINGTONE = 1;
	private static final int START_ACTIVITY_SET_NOTIFICATION_RINGTONE = 2;
	private static final int START_ACTIVITY_SET_ALARM_RINGTONE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int START_ACTIVITY_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: one shows
	 * the finished track info, the other an indeterminate progress dialog while the lookup runs.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean sRunning = true;
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog; reset to 0 for every new track.
	 */
	int trackInfoScrollY;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the resource id from AppInfo.getAppNameResId, -1 until onCreate fills it; it is passed
	 * to AppInfo.getAppName when share text falls back to the app name.
	 */
	int listeningColor = -1;
	/**
	 * True while the track info dialog is meant to be visible; saved and restored so a recreated
	 * activity knows to reload the playlist with max age 0.
	 */
	boolean showingTrackInfo;
	private int toolbarSwatchColor;
	/**
	 * Pending ringtone action and row position kept across the permission dialogs and the settings
	 * screen round trip; -1 in either means nothing is pending, and every deny, cancel or result
	 * path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * Assigned from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored, and compared with the no_track string in the Stopped handling.
	 */
	private String statusText;

	private Toast toast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop; audioService
	 * itself is not cleared on disconnect.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart and
	 * playTrackAt do not bind twice; onStop resets it.
	 */
	private boolean serviceStartRequested = false;
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
	 * flag; onCreate sets it false.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;

	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Refresh item of the options menu, null when the item was removed or the menu is not yet
	 * built; showRefreshAction then records startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Track whose info is being looked up and the task doing it; the item is parcelled in
	 * onSaveInstanceState so a recreated activity can finish the lookup, and the task is cancelled
	 * in onDestroy or when the progress dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTrackTask;
	/**
	 * Set when the refresh spinner was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu shows the spinner once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist comes
	 * from the playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * Written by TrackInfoResultListener.onError and read by isNewBad7Html; when a live stream's
	 * uri equals it, onPrepareDialog shows empty stream info instead of fetching again.
	 */
	volatile String lastBad7Html;

	private Playlist playlist;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread
	 * even when a lookup reports from elsewhere.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheBinding cacheServiceConnectionRef;
	private CacheStateTask cacheStateTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	private int lastRotation = -1;
	/**
	 * Text of the track info dialog's sections; onPrepareDialog hides a section's heading, line
	 * and text when its value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			// The binder is a ServiceBinder whose serviceRef is dereferenced to reach the
			// AudioService instance directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A player already paused when the activity connects gets the blinking time display
			// straight away.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinkToggler != null) {
					blinkToggler.start();
				}
			}

			// Reconciles the two playlists: a service with no or an empty playlist receives ours
			// with autoplay off, while a service already holding the same playlist has its
			// instance adopted here, so activity and service share one current index and state.
			if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				if (service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(service_playlist)) {
						// After this the adapter must show the service's instance, otherwise row
						// highlights would follow a copy that no longer changes.
						playlist = service_playlist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(service_playlist);
						}
					}
				}

				// A refresh requested before the service existed starts the first track now that
				// there is a service to play it.
				if (pendingPlaylistRefresh) {
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}
			// Indicators are redrawn from the stored preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it queues loading of "Audio292489_cache.dat" and runs CacheStateTask;
	 * startCacheStateTask returns early while audioCacheService is null, so this is the first
	 * point the task can run.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.queueLoad("Audio292489_cache.dat");
			startCacheStateTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// With the service gone, context menu actions for downloads and deletion fall back to
			// sending intents to AudioCacheService.
			audioCacheService = null;
			cacheServiceConnectionRef = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible; started while playback
	 * is paused and stopped, with the view forced visible, on Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinkToggler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes seek bar and time once, then reposts itself through the seek bar every 1000 ms
	 * while the service reports playing; the chain ends when playback stops or seekBar or
	 * audioService becomes null. A position of -1 shows "0:00".
	 */
	private Runnable seekProgressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekProgressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * From Android M (API 23) writing system settings needs the user's grant through the settings
	 * screen; earlier versions always return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null
	 * manager counts as telephony present.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}

		return result;
	}

	/**
	 * Stores the first fully visible row, the playlist's player state name and its current index
	 * in this activity's private preferences; refreshPlaylistView reads listIndex back to restore
	 * the scroll position.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// The layout manager reports -1 when no row is fully visible, for example on an empty
			// list, so the stored index is clamped to 0.
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor listen_pos_editor = prefs.edit();
				if (listen_pos_editor != null) {
					listen_pos_editor.putInt("listIndex", index);

					if (playlist != null) {
						if (playlist.playerState != null) {
							listen_pos_editor.putString("playerState",
									playlist.playerState.name());
						}
						listen_pos_editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					listen_pos_editor.commit();
				}
			}
		}
	}

	/**
	 * Reuses one Toast so rapid mode changes replace the text instead of queueing toasts; null or
	 * empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result = null;
		if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			result = getString(R.string.ringtone);
		} else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
			result = getString(R.string.notification_sound);
		} else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
			result = getString(R.string.alarm_sound);
		} else {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * True when the uri is non-null and differs from lastBad7Html; a null uri gives false.
	 * Example: lastBad7Html "u1" and uri "u2" give true, so onPrepareDialog starts a metadata
	 * fetch for u2.
	 */
	private boolean isNewBad7Html(String uri) {
		boolean result = false;
		if (uri != null && !uri.equals(lastBad7Html)) {
			result = true;
		}

		return result;
	}

	/**
	 * True only when both service and playlist exist and the service's playlist is the same as
	 * ours; it gates play and pause buttons, seek bar, prev and next routing and every
	 * AudioServiceReceiver broadcast.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * False for a missing service or a null or empty uri; otherwise checks that the file at the
	 * service's path for that uri exists.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * The group id of each item encodes the action and the item id carries the row position;
	 * onContextItemSelected switches on the group. The info item is added only when the row has an
	 * item, the ringtone item only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
			final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView's -1 for a row no longer in the adapter, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Back from the write-settings screen, a granted permission continues the pending ringtone
	 * action through the storage permission step; a refusal drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		if (requestCode == START_ACTIVITY_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
					requestStoragePermission(pendingPermissionRequest,
							pendingPermissionPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio292489_activity_title);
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
		// Delegates the reachability check to the shared static helper with the "material"
		// argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background swatch of -1 leaves the controls' background unchanged; the foreground swatch
	 * goes to applyThemeColors, which treats -1 as use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgSwatch, int fgSwatch) {
		if (bgSwatch != -1) {
			toolbarSwatchColor = bgSwatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(fgSwatch);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and sends the play action with the current index and
	 * player type 0. Pause and stop only send their actions. Prev and next go through the service
	 * when it plays this playlist; otherwise they move the local index and redraw the rows, or
	 * toast when there is no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the intent so the TRACK_INDEX extra
					// indexes into it.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(
							"com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE",
							0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new
				// mode.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * With swatch -1 the primary colour is the text colour of the toolbar theme, if the attribute
	 * resolves; otherwise the swatch itself. The accent starts equal to the primary and becomes
	 * its inactive variant when a toolbar theme exists. Buttons and times take the primary colour,
	 * while shuffle and repeat start in the accent and updateShuffleIndicator and
	 * updateRepeatIndicator switch them to the primary when active.
	 */
	private void applyThemeColors(int swatch) {
		if (swatch == -1) {
			int toolbar_theme = ThemeUtils.resolveResourceId(
					this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				primaryColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbar_theme));
			}
		} else {
			primaryColor = swatch;
		}

		accentColor = primaryColor;
		int toolbar_theme = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			accentColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbar_theme), primaryColor);
		}

		ImageView ivPlay = (ImageView) findViewById(R.id.play);
		if (ivPlay != null) {
			ivPlay.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView ivPause = (ImageView) findViewById(R.id.pause);
		if (ivPause != null) {
			ivPause.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		// This local variable hides the field of the same name, so the field cached by
		// setCurrentTimeText is not changed here.
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView ivPrev = (ImageView) findViewById(R.id.prev);
		if (ivPrev != null) {
			ivPrev.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView ivNext = (ImageView) findViewById(R.id.next);
		if (ivNext != null) {
			ivNext.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null) {
			ivShuffle.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			ivRepeat.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Sets the local current index, reads the item from the adapter and acts only if both the item
	 * and the service exist: the service gets the playlist and a play intent with the index. When
	 * not yet bound it also binds with that intent and marks serviceStartRequested so onStart does
	 * not bind again; when bound it refreshes the seek bar.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((PlaylistAdapter) adapter).getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
					index);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar set the title from the service's
			// now playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Looks the view up lazily and caches it; onStop does not clear it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event", the lower-cased activity type with a suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is updated even when the view cannot be found, so the title survives recreation
	 * through onSaveInstanceState.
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
	 * Builds a playlist shell with the current shuffle and repeat modes and this class name,
	 * stores it in the playlist manager's static field, then starts the EXPAND action with the
	 * resource array ids and the json filename, asking for a save afterwards. The result arrives
	 * as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio292489_PlaylistManager.class);

		PlaylistExpander builder = new PlaylistExpander(this);
		builder.path = "Audio292489/playlist_775021_703316_292489";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The static handoff must happen before startService, since the service reads the playlist
		// from there rather than from the intent.
		Audio292489_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio292489_track_files);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio292489_track_titles);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio292489_track_descriptions);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio292489_track_types);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
				"Audio292489_playlist.json");
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter; later calls swap the playlist into the existing one. The
	 * saved list position is reapplied, and a pending refresh plays track 0 only when the service
	 * is stopped, or paused on another playlist, so it never interrupts what is playing.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(this, this, this,
								playlist, R.layout.audio_list_row_audio292489));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				boolean servicePlayingPlaylist = playlist
						.isSameAs(service_playlist);

				// Example: service paused on this same playlist gives false for both parts, so
				// nothing starts and the flag is still cleared.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !servicePlayingPlaylist)) {
					playTrackAt(0);
				}

				pendingPlaylistRefresh = false;
			}

			// The new playlist's rows get their cache states
			startCacheStateTask();
		}
	}

	/**
	 * Runs the CacheStateTask over the playlist, replacing one that is still running.
	 */
	private void startCacheStateTask() {
		// Without a playlist or a bound cache service there is nothing to reconcile; the cache
		// service's onServiceConnected calls this again later.
		if (playlist == null || audioCacheService == null) {
			return;
		}
		if (cacheStateTask != null) {
			// Cancelling the old run stops its loop at the next isCancelled check and makes its
			// onPostExecute skip the redraw.
			cacheStateTask.cancel(true);
		}
		cacheStateTask = new CacheStateTask();
		cacheStateTask.activity = this;
		cacheStateTask.execute();
	}

	/**
	 * Reads REPEAT_MODE from the shared "AudioActivity" preferences, defaulting to OFF, the same
	 * key setRepeatMode writes. valueOf never returns null, so the fallback to the playlist, then
	 * the service, then OFF is reached only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs;

		prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL and written by
	 * setShuffleMode.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode playOrder = null;
		SharedPreferences prefs;

		prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			playOrder = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}

		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playOrder = audioService.getShuffleMode();
				} else {
					playOrder = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return playOrder;
	}

	/**
	 * OFF shows the plain icon in the accent colour, ONE_TRACK the repeat-one icon in the primary
	 * colour, ALL_TRACKS the plain icon in the primary colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			switch (repeatMode) {
			case OFF:
				ivRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				ivRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				ivRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				ivRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				ivRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				ivRepeat.setColorFilter(ThemeUtils.resolveColor(
						this, R.attr.colorPrimary));
				ivRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				ivRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				ivRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the icon, stores it for
	 * getRepeatMode and toasts the status when non-empty; the options menu passes null so no toast
	 * appears there.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * For SHUFFLE only the tint changes, keeping whatever drawable the button already shows.
	 */
	private void updateShuffleIndicator(ShuffleMode playOrder) {
		ImageButton shuffleButton;

		shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The local playlist is reordered when shuffle is turned on. The service's playlist also takes
	 * the mode, but is reshuffled only when hasSameOrder says its order differs from the local
	 * one. The mode is then shown, stored under PLAYLIST_MODE and toasted when a status is given.
	 */
	private void setShuffleMode(ShuffleMode playOrder, String status) {
		if (playlist != null) {
			playlist.shuffleMode = playOrder;
			if (playOrder == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist service_playlist = null;
		if (audioService != null) {
			service_playlist = audioService.getPlaylist();
		}

		if (service_playlist != null) {
			service_playlist.shuffleMode = playOrder;
			if (playOrder == ShuffleMode.SHUFFLE) {
				boolean same_playlist = false;
				if (playlist != null) {
					same_playlist = service_playlist.hasSameOrder(playlist);
				}

				if (!same_playlist) {
					service_playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playOrder);

		SharedPreferences prefs = getSharedPreferences(
				"com.jalrizo.bngjtdgjjdnme.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Hands the current playlist over through the manager's static field and starts the SAVE
	 * action; the PLAYLIST_SAVED broadcast that follows needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.action.SAVE",
				null, this, Audio292489_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
				"Audio292489_playlist.json");
		Audio292489_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Records the pending action and row, then explains the need. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * from there; cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int request, int position) {
		pendingPermissionRequest = request;
		pendingPermissionPosition = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionPosition = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri points the settings screen at this app's own entry.
							intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
							startActivityForResult(intent,
									START_ACTIVITY_WRITE_SETTINGS);
							break;

						default:
							pendingPermissionRequest = -1;
							pendingPermissionPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				});
	}

	/**
	 * Records the pending action and row. Without storage permission it either shows the rationale
	 * dialog first or requests directly, and onRequestPermissionsResult continues with the request
	 * code as the action. With permission already granted the ringtone is set at once and the
	 * pending values are cleared.
	 */
	private void requestStoragePermission(int request, int position) {
		pendingPermissionRequest = request;
		pendingPermissionPosition = position;

		int permission = ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale = ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShowRationale) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {

								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionPosition = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio292489.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionRequest);
									break;

								default:
									pendingPermissionRequest = -1;
									pendingPermissionPosition = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								request);
			}
		} else {
			switch (request) {
			case START_ACTIVITY_SET_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case START_ACTIVITY_SET_NOTIFICATION_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case START_ACTIVITY_SET_ALARM_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back and outside touches.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request code selects the ringtone type and the row comes from pendingPermissionPosition.
	 * An empty grantResults array, as for an interrupted request, counts as denied. The pending
	 * values are cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case START_ACTIVITY_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsRingtone(pendingPermissionPosition,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case START_ACTIVITY_SET_NOTIFICATION_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsRingtone(pendingPermissionPosition,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case START_ACTIVITY_SET_ALARM_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setAsRingtone(pendingPermissionPosition,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * track is not a live stream, and for the phone ringtone type that the device has telephony;
	 * notification and alarm sounds skip that last check. Each failure shows its own toast, and
	 * success hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int positionClicked, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(positionClicked)) {
					item = playlist.getItem(positionClicked);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony()
								|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {

							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The group id picks the action and the item id is the row position. An item id of -1 and
	 * unknown groups go to super; every handled group returns true even when its conditions let it
	 * do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;

		int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (showRingtoneMenu) {
					// The write-settings grant must come first, the storage permission second;
					// both chains end in setAsRingtone.
					if (canWriteSettings()) {
						requestStoragePermission(
								START_ACTIVITY_SET_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(
								START_ACTIVITY_SET_RINGTONE, id);
					}
				}
				break;

			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(
								START_ACTIVITY_SET_NOTIFICATION_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(
								START_ACTIVITY_SET_NOTIFICATION_RINGTONE, id);
					}
				}
				break;

			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(
								START_ACTIVITY_SET_ALARM_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(
								START_ACTIVITY_SET_ALARM_RINGTONE, id);
					}
				}
				break;

			case 4:
				if (showShareMenu) {
					String share_text;
					if (playlist != null) {
						AudioItem audio_item = playlist.getItem(id);
						if (audio_item != null) {
							share_text = getNowPlayingText(audio_item);
						} else {
							share_text = null;
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						share_text = null;
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (share_text != null) {
						// An empty text falls back to the listening_to string around the app name.
						if (share_text.length() == 0) {
							share_text = getString(R.string.listening_to,
									AppInfo.getAppName(
											this, listeningColor));
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, share_text);

						startActivity(intent);
					}
				}
				break;

			// Stores the row's item and shows the progress dialog; onPrepareDialog picks up
			// pendingTrackItem and starts the matching lookup task.
			case 6:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(id);
					if (audio_item != null) {
						audio_item.type.isLiveStream();
						pendingTrackItem = audio_item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Queues a download of a downloadable, non-live track with autoplay, either directly
			// on the bound cache service or through a DOWNLOAD intent carrying the same flag in
			// its AUTOPLAY extra.
			case 11:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(id);
					if (audio_item != null && audio_item.isDownloadable()
							&& !audio_item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audio_item.uri, false, true);
						} else {
							Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
									audio_item.uri);
							intent.putExtra(
									"com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
									true);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(id);
					if (audio_item != null && audio_item.isDownloadable()
							&& !audio_item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audio_item.uri,
									false, false);
						} else {
							Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
									audio_item.uri);
							intent.putExtra(
									"com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the action does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audio_item = playlist.getItem(id);
					if (audio_item != null) {
						audioCacheService.cancelDownload(audio_item.uri);
					}
				}
				break;

			case 14:
				playTrackAt(id);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(id);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service plays this playlist and the row is its
			// current track.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Restarts a row from 0: the current track of the playing playlist is also sought to 0
			// in the service, and the stored progress is reset in the cache service when bound.
			// Rows are redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					boolean service_playlist_match = (playlist
							.isSameAs(audioService.getPlaylist()) && playlist
							.isCurrentIndex(id));

					if (service_playlist_match) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file directly or, without a bound cache service, through a DELETE
			// intent.
			case 19:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(id);
					if (audio_item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audio_item.uri);
						} else {
							Intent intent = new Intent(
									"com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
									audio_item.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Joins title, then artist, album and year in parentheses with comma separators, then the uri
	 * for remote items, and wraps the result in listening_to. Example: title "Intro", artist
	 * "Band", album "Live" gives "Intro (Band, Live)". Without a title the uri alone is used, and
	 * a null item still returns the wrapped empty text.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean has_artist = (artist != null && artist.length() > 0);
				boolean has_album = (album != null && album.length() > 0);
				boolean has_year = (year != null && year.length() > 0);

				text = item.title;
				if (has_artist || has_album || has_year) {
					text += " (";

					if (has_artist) {
						text += artist;
						if (has_album) {
							text += ", " + album;
						}

						if (has_year) {
							text += ", " + year;
						}
					} else if (has_album) {
						text += album;

						if (has_year) {
							text += ", " + year;
						}
					} else if (has_year) {
						text += year;
					}

					text += ")";
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Inflates the controls into their stub, wires the buttons and sets up the list, restores
	 * saved dialog and menu state, then chooses where the playlist comes from. If the playlist
	 * manager is already busy only the refresh flags are set; if the resource arrays cannot be
	 * expanded the playlist is built from them here; otherwise the saved copy is loaded through
	 * the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio292489_activity_title);
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout already has instead of replacing it.
			controlStub.setInflatedId(View.NO_ID);
			View controls = controlStub.inflate();
			if (controls == null) {
				controlStub.setVisibility(View.GONE);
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

		ImageButton button;

		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningColor == -1) {
			listeningColor = AppInfo.getAppNameResId(this);
		}

		boolean has_current_track = false;
		if (savedInstanceState != null) {
			// These keys mirror the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				has_current_track = true;
			}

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared before a playlist is built, so refreshPlaylistView from this method never starts
		// playback.
		pendingPlaylistRefresh = false;
		if (!Audio292489_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio292489_track_types, R.array.Audio292489_track_files);
			if (!playlistExpandable) {
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.path = "Audio292489/playlist_775021_703316_292489";
				PlaylistExpander loaded = builder.withResources(this,
						R.array.Audio292489_track_files,
						R.array.Audio292489_track_titles,
						R.array.Audio292489_track_descriptions,
						R.array.Audio292489_track_types);

				loaded.expandMode = ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			} else {
				boolean load_immediately = true;
				if (!showingTrackInfo && !has_current_track) {
					load_immediately = false;
				}
				// Maximum age of the saved playlist, 86400000 ms, that is 24 hours; 0 when a track
				// info dialog was showing or a lookup was pending at recreation.
				long max_age_millisecs = 86400000;
				if (load_immediately) {
					max_age_millisecs = 0;
				}

				needRefreshAction = true;
				startPlaylistLoad(max_age_millisecs);
			}
		} else {
			// On a fresh start during a manager run the expandability is computed here; after
			// recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio292489_track_types, R.array.Audio292489_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio292489_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager window_manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = window_manager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Colours come from the theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Share is forced into the toolbar with its icon, or removed. The refresh item is kept only
	 * when needRefreshAction is set, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running lookup is cancelled so it cannot report to this destroyed activity; the
		// service itself was already unbound in onStop.
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		if (blinkToggler != null) {
			blinkToggler.stop();
		}
	}

	/**
	 * Repeat items act only with a playlist. The shuffle items apply their mode but leave result
	 * false, so they also reach super. Share uses the service's now playing text plus a remote
	 * uri, else the local current item, else the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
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

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;

		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.share:
			String share_text = "";
			if (audioService != null && audioService.hasTrack()) {
				String track_title = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (track_title != null && track_title.length() > 0
						&& !track_title.equals(getString(R.string.no_track))) {

					share_text = getString(R.string.listening_to, track_title);
				}

				AudioItem audio_item = audioService.getCurrentItem();
				if (audio_item != null && audio_item.isRemote()) {
					if (share_text.length() > 0) {
						share_text += " ";
					}

					share_text += audio_item.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audio_item = playlist.getCurrentItem();
					share_text = getNowPlayingText(audio_item);
				}
			}

			if (share_text.length() == 0) {
				share_text = getString(R.string.listening_to,
						AppInfo.getAppName(this, listeningColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, share_text);

			startActivity(intent);
			result = true;
			break;

		default:
			break;
		}

		return result ? result : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and current track each time the screen goes to the background.
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * For the info dialog each section is filled or, when its value is empty, hidden with its
	 * heading and line. For the progress dialog the lookup starts: live streams fetch stream
	 * metadata unless their uri matches lastBad7Html, assets are read through a file descriptor,
	 * other tracks through StreamMetadataTask. With no pending item the failure toast is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out the
							// description; before that the view has no height to scroll.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audio_item = pendingTrackItem;
			if (audio_item != null) {
				if (audio_item.type.isLiveStream()) {
					// A live stream whose uri equals lastBad7Html gets empty stream info at once
					// instead of another fetch.
					boolean new_bad7_html = isNewBad7Html(audio_item.uri);
					if (new_bad7_html) {
						pendingTrackItem = audio_item;

						MetadataFetchTask.Listener callbacks = new TrackInfoResultListener(this, audio_item);

						MetadataFetchTask shoutcastTask = new MetadataFetchTask(callbacks);
						pendingTrackTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audio_item.uri });
					} else {
						StreamInfo trackResult = StreamInfo.empty();
						showTrackInfo(audio_item, trackResult);
					}
				} else {
					pendingTrackItem = audio_item;

					TrackInfoCallback callbacks = new TrackInfoLoadedCallback(this, audio_item);

					if (audio_item.isAsset()) {
						AssetInfoTask mediaTask = new AssetInfoTask(callbacks);
						pendingTrackTask = mediaTask;
						try {
							String folder = playlist != null ? playlist.folder : null;

							String path;
							// The asset path is the playlist folder joined to the item uri, for
							// example folder "f" and uri "t.mp3" give "f/t.mp3"; a null or empty
							// folder uses the uri alone.
							if (folder == null || "".equals(folder)) {
								path = audio_item.uri;
							} else {
								path = folder + "/" + audio_item.uri;
							}

							AssetFileDescriptor afd = getAssets().openFd(path);
							mediaTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// When the asset cannot be opened the dialog still shows title and
							// description, through ShowTrackInfoRunnable posted to the UI thread.
							e.printStackTrace();
							pendingTrackTask = null;

							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, audio_item));
							}
						}
					} else {
						StreamMetadataTask remoteTask = new StreamMetadataTask(callbacks);
						pendingTrackTask = remoteTask;
						remoteTask.execute(new String[] { audio_item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the radio items of the shuffle and repeat submenus that match the stored modes each
	 * time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = null;

				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					modeItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					modeItem = subMenu.findItem(R.id.shuffle_mode_on);
				}

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = null;

				int menu_id = 0;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					menu_id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					menu_id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menu_id = R.id.repeat_mode_all;
					break;

				default:
					menu_id = R.id.repeat_mode_off;
					break;
				}

				modeItem = subMenu.findItem(menu_id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only playlists from the manager react: an EXPANDED status expands again, a SAVED one
		// reloads the saved copy with a 24 hour maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio292489_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long max_age_millisecs = 86400000;
				startPlaylistLoad(max_age_millisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the dialog so a rotation returns to the same place
		// in the description.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = (View) trackInfoView
					.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds AudioService with its START action unless bound or already
	 * binding, registers the receivers for player, ringtone, playlist manager and cache
	 * broadcasts, binds the cache service and refreshes the seek bar. onStop reverses each of
	 * these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind issued by playTrackAt before the connection arrived is
		// not repeated.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent(
					"com.jalrizo.bngjtdgjjdnme.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter
					.addAction("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Bind the cache service, which keeps each track's cache state. Set before binding, as
		// for the player; onStop clears it after unbinding.
		if (!cacheBound) {
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on leaving unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio292489_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheStateTask != null) {
			// The task reads the cache service that is about to be unbound, so it is stopped
			// first.
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Resetting the request flag lets the next onStart bind again.
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		// Cached views are dropped so later lookups find the current ones, and updateSeekBar sets
		// the title from the service again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Background pass over the playlist that reconciles each track's cache record: finished
	 * entries whose file is missing, or all of them when caching is disabled, are marked
	 * unfinished; queued entries are downloaded when downloads are allowed; PLAYING or STREAMING
	 * entries on other rows become STOPPED; the current track takes STREAMING, PLAYING or PAUSED
	 * from the service. The activity field must be set before execute, and the Boolean result
	 * tells onPostExecute whether rows need redrawing.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio292489 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			// Read once, so the main thread replacing or clearing these does not affect this run.
			final Playlist playlist = activity.playlist;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			final AudioService audioService = activity.audioService;
			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean matchingPlaylists = playlist.isSameAs(
							audioService.getPlaylist());
					AudioItem currentTrack = null;
					if (matchingPlaylists) {
						currentTrack = audioService.getCurrentItem();
					} else {
						// When the playlists differ, the current-track branch below is skipped and
						// every playing or streaming record is stopped, so this value has no
						// effect on the outcome.
						currentTrack = AudioItem.empty();
					}

					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = AudioItem
									.areSame(track, currentTrack);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService
										.getItem(uri);
								// Example: with caching disabled cacheEnabled is false, so every
								// finished record is reset to unfinished whether or not its file
								// exists.
								if (cacheItem.finished
										&& !(cacheEnabled && activity.cachedFileExists(audioCacheService, uri))) {
									audioCacheService.setFinished(
											uri, false);
									result = true;
								}

								CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										audioCacheService.download(
												track.uri, false, false);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!matchingPlaylists || !isCurrent)) {
									audioCacheService.setStatus(
											uri, CacheState.STOPPED);
									result = true;
								}
							}

							if (matchingPlaylists && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheState.STREAMING);
										result = true;
									} else {
										audioCacheService.setStatus(
												uri, CacheState.PLAYING);
										result = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri,
											CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a player only the finished-file check runs, since no row can be
					// current.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount
							&& !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (audioCacheService.contains(uri)
									&& audioCacheService.getItem(uri).finished
									&& !(cacheEnabled && activity.cachedFileExists(audioCacheService, uri))) {
								audioCacheService
										.setFinished(uri, false);
								result = true;
							}
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean bool = (Boolean) result;

			// A cancelled run does not redraw; the replacing run does when it finishes.
			if (!isCancelled()) {
				if (bool && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles player broadcasts only while the service plays this playlist. State changes update
	 * title, buttons, seek bar and blinking, then redraw the rows and rerun CacheStateTask;
	 * position changes move the seek bar; text changes set the title; errors show the message as
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED"
						.equals(action)) {
					String state = intent
							.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra(
							"com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE",
							0);

					// A missing or unknown state name is ignored.
					PlaybackState playback_state;
					try {
						// valueOf throws NullPointerException for a missing extra and
						// IllegalArgumentException for an unknown name, both caught as
						// RuntimeException.
						playback_state = PlaybackState.valueOf(state);
					} catch (RuntimeException e) {
						return;
					}
					switch (playback_state) {
					case Preparing:
						if (audioService != null) {
							String track_title = audioService.getNowPlayingText();
							setTrackTitle(track_title);
						}

						updatePlayPauseButtons(true);

						if (blinkToggler != null) {
							if (currentTimeView != null) {
								blinkToggler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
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

						if (blinkToggler != null) {
							if (currentTimeView != null) {
								blinkToggler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// The title is blanked after a stop, but the no_track placeholder is left
						// in place.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {

							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinkToggler != null) {
							if (currentTimeView != null) {
								blinkToggler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkToggler != null) {
							blinkToggler.start();
						}
						break;

					default:
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// The current track's row follows the player's state
					startCacheStateTask();
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION",
										0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String track_title = intent
							.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no_track placeholder. While the player is stopped,
					// any other text is blanked unless the current title is already that
					// placeholder.
					if (track_title == null || track_title.length() == 0) {
						track_title = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText
											.equals(getString(R.string.no_track))) {
								track_title = "";
							}
						}
					}

					setTrackTitle(track_title);
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's cache state changed: the rows show it
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's playlist, keep the stored shuffle and repeat
	 * modes, sync it with the service and redraw. LOADED additionally saves it back, refreshes the
	 * seek bar and resumes blinking when paused. NOT_LOADED falls back to expanding, and an ERROR
	 * with ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean was_playing = false;
				if (audioService != null) {
					Playlist service_playlist = audioService.getPlaylist();
					// True when the service has no playlist or holds the one being replaced; false
					// when no service is bound, so the service calls below run only with a service
					// present.
					was_playing = (service_playlist == null || service_playlist
							.isSameAs(playlist));
				}

				RepeatMode existingRepeat = getRepeatMode();
				ShuffleMode existingMode = getShuffleMode();

				Playlist newPlaylist = Audio292489_PlaylistManager
						.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Modes are read before the swap so the new list keeps the user's settings
					// instead of those it was built with.
					playlist.repeatMode = existingRepeat;
					playlist.shuffleMode = existingMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (was_playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinkToggler != null) {
							blinkToggler.start();
						}
					}
				}
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean was_playing = false;
				if (audioService != null) {
					Playlist service_playlist = audioService.getPlaylist();
					was_playing = (service_playlist == null || service_playlist
							.isSameAs(playlist));
				}

				RepeatMode existingRepeat = getRepeatMode();
				ShuffleMode existingMode = getShuffleMode();

				Playlist newPlaylist = Audio292489_PlaylistManager
						.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = existingRepeat;
					playlist.shuffleMode = existingMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (was_playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusStr = intent.getStringExtra(
						"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");

				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Carries the service's current track position and state over to a freshly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				Playlist.reset();
				// At both call sites the field already holds newPlaylist, so this compares the
				// service's list with the new one. When it does not match and is not the same list
				// either, the method returns and the service keeps its playlist.
				if (!service_playlist.matches(playlist)) {
					if (!service_playlist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the item being played;
					// otherwise the item is looked up in the new list, first as an item, then by
					// uri, and -1 leaves the index unchanged.
					int position = service_playlist.getCurrentIndex();
					if (position == -1
							|| !AudioItem.areSame(service_playlist.getItem(position),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}

					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}

				// The player state is copied whenever the service has a playlist, so
				// savePlaylistState can store it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Shows a progress spinner on the refresh item, or records the request for onCreateOptionsMenu
	 * when the item does not exist yet.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved json if it is younger than maxAge; the answer is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292489.PlaylistManager.action.LOAD",
				null, this, Audio292489_PlaylistManager.class);
		intent.putExtra(
				"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
				"Audio292489_playlist.json");
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setTitle(R.string.track_info_dialog_title).setView(
					trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
					// The next track's info gets a fresh dialog.
					removeDialog(DIALOG_SHOW_TRACK_INFO);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
					removeDialog(DIALOG_SHOW_TRACK_INFO);
				}
			});

			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDlg = new ProgressDialog(this);
			dialog = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the lookup also forgets the item so a recreation does not restart
					// it; without a running task the cancel does nothing more.
					if (pendingTrackTask != null) {
						pendingTrackTask.cancel(true);
						pendingTrackTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Hands a fetched live stream result to showTrackInfo (TrackInfoResultListener calls it).
	 */
	static void showStreamInfo(Audio292489 owner, AudioItem item, StreamInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	/**
	 * Ends the track info lookup: the task is done. (The track info helpers call it as the
	 * progress dialog goes.)
	 */
	static void clearTrackInfoTask(Audio292489 owner) {
		owner.pendingTrackTask = null;
	}

	/**
	 * Starts the track info dialog about to show at its top.
	 */
	static void resetTrackInfoScroll(Audio292489 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Forgets the track whose info was asked for, so a recreation does not ask again.
	 */
	static void clearPendingItem(Audio292489 owner) {
		owner.pendingTrackItem = null;
	}

	/**
	 * Clears the pending lookup immediately, then posts the dialog swap to the UI thread. Stream
	 * metadata gives a title of the item title, two line breaks and the song title when present,
	 * plus an online or offline line followed by lines for current and unique listeners, peak,
	 * maximum and bitrate.
	 */
	private void showTrackInfo(final AudioItem audioItem,
			final StreamInfo trackResult) {
		pendingTrackTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Only the StreamInfo.empty() instance, compared by reference, counts as no
					// data.
					if (trackResult != null
							&& trackResult != StreamInfo.empty()) {
						String line_separator = System.getProperty("line.separator");

						if (trackResult.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + line_separator + line_separator + trackResult.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						String status_text;
						// Any non-zero online value counts as online.
						if (trackResult.online != 0) {
							status_text = getString(R.string.metadata_status_online);
						} else {
							status_text = getString(R.string.metadata_status_offline);
						}

						trackInfoShoutcast = status_text + line_separator
								+ getString(R.string.metadata_current_listeners,
										trackResult.currentListeners,
										trackResult.uniqueListeners)
								+ line_separator
								+ getString(R.string.metadata_peak_listeners,
										trackResult.peakListeners)
								+ line_separator
								+ getString(R.string.metadata_max_listeners,
										trackResult.maxListeners)
								+ line_separator
								+ getString(R.string.metadata_bitrate,
										trackResult.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewBad7Html(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Pause is shown only when playing and the service plays this playlist; otherwise play is
	 * shown, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = false;
		showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the seek bar up every time, since onStop clears it. It is enabled only while the
	 * service plays this playlist: max is the duration, a position or duration of -1 shows "0:00",
	 * and the ticker starts when playing. The change listener is replaced on each call and the
	 * play and pause buttons follow the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						String track_title = audioService.getNowPlayingText();
						setTrackTitle(track_title);
					}

					int position = 0;
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						position = 0;
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					position = audioService.getDuration();
					if (position != -1) {
						setTotalTimeText(TimeFormatter.format(position));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekProgressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Only user drags seek; progress set by the ticker or by broadcasts would
						// otherwise seek the player back to where it already is.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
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
 * Adapts MetadataFetchTask callbacks for one live stream item: a result goes to showTrackInfo
 * through showStreamInfo, and an error ends the lookup with the failure toast.
 */
final class TrackInfoResultListener implements MetadataFetchTask.Listener {

	final Audio292489 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio292489 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo trackInfo) {
		Audio292489.showStreamInfo(owner, item, trackInfo);
	}

  @Override
	public final void onError(String errorMessage, int errorCode) {
    switch (errorCode) {
      // Only error codes -3 and -1 record the page in lastBad7Html. Other codes are ignored.
      case MetadataFetchTask.ERROR_BAD_VALUES:
      case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: {
        // Remember the page the failed lookup returned
    		owner.lastBad7Html = errorMessage;
    		break;
      }
      default:
        break;
    }
    // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
    Audio292489.clearTrackInfoTask(owner);
    Audio292489.clearPendingItem(owner);
    new TrackInfoFailedRunnable(owner).run();
	}
}

/**
 * Fills the dialog fields from a loaded TrackInfo, or with empty artist, album and year when it is
 * null, closes the progress dialog, clears the lookup state and shows the info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio292489 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio292489 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
  @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);

		Audio292489.clearTrackInfoTask(owner);
		
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null){
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
		}else{
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio292489.resetTrackInfoScroll(owner);
		
    owner.showingTrackInfo = true;

    Audio292489.clearPendingItem(owner);
    owner.showDialog(DIALOG_SHOW_TRACK_INFO);
	}
}

/**
 * Shows the info dialog with only the item's title and description, used when no metadata could be
 * read.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio292489 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio292489 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
  @Override
	public final void run() {
		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
		Audio292489.clearTrackInfoTask(owner);
		Audio292489.clearPendingItem(owner);

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Audio292489.resetTrackInfoScroll(owner);

    owner.showingTrackInfo = true;
    owner.showDialog(DIALOG_SHOW_TRACK_INFO);
	}
}

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable {

	final Audio292489 owner;
	
	TrackInfoFailedRunnable(Audio292489 owner){
		this.owner = owner;
	}
	
  @Override
	public final void run() {
    owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
    
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
