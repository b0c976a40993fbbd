/*
 * Screen for one audio playlist: it lists the tracks, drives playback through the bound
 * AudioService, and mirrors each track's cache state from the bound AudioCacheService. The
 * playlist is either built in onCreate from resource arrays or, when it must be expanded, obtained
 * from Audio292439_PlaylistManager. PlaylistManagerReceiver turns the manager's broadcasts into a
 * new playlist field, hands it to the player through updateServicePlaylist and redraws it through
 * refreshPlaylistView. onStart binds both services and registers four receivers, onStop undoes all
 * of it, and every callback shares the playlist, audioService and audioCacheService fields. Row
 * context menus set sounds through a write-settings then storage permission chain, share tracks,
 * download or delete cached files, and open track info as progress dialog 3 followed by info
 * dialog 2. Shuffle and repeat modes live in shared preferences, which are read before the
 * playlist's own fields.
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
import com.jalrizo.bngjtdgjjdnme.Playlist.ExpandMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.RepeatMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Layout: audio_main.xml (setContentView)<br>
 * Layout: audio_track_info.xml (showDialog)<br>
 * Layout: music_controls.xml (inflated from a ViewStub)<br>
 */
public class Audio292439 extends AndromoActivity
								      implements View.OnClickListener,
								      PlaylistAdapter.ItemClickListener,
								      PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;

	/**
	 * -1 marks it as not yet set. onCreate fills it once from AppInfo.getAppNameResId, and both
	 * share paths pass it to AppInfo.getAppName when they need fallback text naming the app.
	 */
	int defaultColor = -1;
	/**
	 * Set from onToolbarSwatchReady when a swatch colour other than -1 arrives, then painted onto
	 * the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Together with pendingTrackIndex, remembers a sound request while permission dialogs, the
	 * system prompt or the settings screen are in front. Codes 1, 2 and 3 mean ringtone,
	 * notification and alarm sound, matching the context menu groups, and -1 means nothing is
	 * pending. Every path that finishes or abandons a request puts both back to -1, and
	 * onActivityResult resumes only when neither is -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private Toast toast = null;
	private String statusText;

	/**
	 * Colours for the control icons and time texts, starting as white with alpha 0xDF until
	 * applyThemeColors replaces them. iconColor marks active controls, and inactiveIconColor tints
	 * the shuffle and repeat indicators when their mode is off.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
	 * soon as bindService is called. This keeps onStart and playTrackAt from binding a second time
	 * while a connection is still pending. onStop unbinds and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True while the track info dialog (id 2) is open. It is saved across recreation, and in
	 * onCreate it makes a saved playlist load with a maximum age of 0 instead of 24 hours.
	 */
	boolean showingTrackInfo;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareActionVisible = true;

	/**
	 * Texts shown by the track info dialog. onPrepareDialog reads them and hides every section
	 * whose text is null or empty. They are saved in onSaveInstanceState, so a recreated activity
	 * can show the dialog again without fetching.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoTitle;
	/**
	 * Vertical scroll of the dialog's scroll view. It is read in onSaveInstanceState and reapplied
	 * when the description is shown, and showTrackInfo and resetTrackInfoScroll set it back to 0
	 * for a new track.
	 */
	int trackInfoScrollY;

	private View trackInfoView;
	/**
	 * Track whose info is being fetched. It is parcelled into the saved state under
	 * GettingTrackInfo, and onPrepareDialog for dialog 3 reads it to choose which fetch to start.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * When a live stream's URI equals this value, onPrepareDialog skips the metadata fetch and
	 * shows empty stream info. isDifferentFromLastHtml makes the comparison, and the value is
	 * saved under LastBad7Html.
	 */
	volatile String lastBadHtml;

	private boolean titleBlinkOn = false;
	/**
	 * Blinks the current time while playback is paused: each tick flips titleBlinkOn and shows or
	 * hides currentTimeView. It starts on the Paused state and after connecting to a paused
	 * service. Preparing, Stopped and Playing stop it and force the view visible, so it is not
	 * left hidden.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Before the time view has been looked up there is nothing to toggle, and the flag
			// stays as it was.
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so runnables posted here from task callbacks
	 * run on the main thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when Playlist.isExpandable says the resource arrays need expanding. In that case the
	 * playlist comes from Audio292439_PlaylistManager rather than being built in onCreate,
	 * onRestart checks the manager's status, and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected or refreshPlaylistView starts track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action in the options menu; null before the menu is built or when needRefreshAction
	 * removed it. startProgressWhenReady records a spin request that arrived while this was null,
	 * and onCreateOptionsMenu honours it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action; saved across recreation.
	 */
	private boolean needRefreshAction;

	private int lastRotation = -1;

	private SeekBar seekBar;
	private Playlist playlist;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Polls the service once a second while it plays. It writes the position to the seek bar and
	 * the time text, and posts itself again only if the service is still playing, so the loop ends
	 * on its own after a pause or stop. updateSeekBar posts it to start the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// -1 from getPosition means no position is known, and the time text falls back
					// to 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private CacheBinding pendingLoader;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private Audio292439.CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Connection to AudioCacheService, which holds each track's cache state. On connect, the
	 * service instance is taken from the binder, the saved cache file is queued for loading and a
	 * sync pass runs. startCacheSyncTask returns early while audioCacheService is null, so the
	 * pass can only run after this assignment.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.queueLoad("Audio292439_cache.dat");

			startCacheSyncTask();
		}

		// Only the flag and pendingLoader are reset here; audioCacheService itself is cleared in
		// onStop after unbinding.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Connection to AudioService. On connect it syncs the seek bar, resumes the blink when the
	 * service is paused, reconciles the two playlists, and redraws the shuffle and repeat
	 * indicators from the saved preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// If the service holds a non-empty playlist that isSameAs this one, the activity
			// adopts the service's instance, so both share one current index and player state, and
			// the adapter is pointed at it. If the service has no playlist or an empty one, this
			// activity's playlist is handed over. A different non-empty list stays in the service
			// and the activity keeps its own. In both hand-over cases the start index is 0 and
			// autoplay is off.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (itemAdapter != null) {
							itemAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh requested before the service was bound is carried out now by playing
				// the first track.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Second step of setting a sound, after write-settings access: this one needs storage write
	 * permission. With permission, it calls setRingtone directly and clears the pending request.
	 * Without it, the rationale dialog comes first when Android asks for one; otherwise the system
	 * prompt appears at once. Either way, onRequestPermissionsResult finishes the job using the
	 * saved code and index. For example, code 2 with index 4 sets track 4 as the notification
	 * sound.
	 */
	private void applyRingtoneWithPermission(final int requestCode, final int index) {
		// Saved before any prompt, because the dialog listener and onRequestPermissionsResult read
		// these fields rather than the arguments.
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The positive button: the system permission prompt is shown with
						// the saved request code, and onRequestPermissionsResult finishes the job.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio292439.this,
																		  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																		  permissionRequestCode);
							break;
						// Declining, or any other button, drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
												 dialogClickListener,
												 dialogCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Builds the share text for one item. A titled item gives the title, then the non-empty
	 * artist, album and year in parentheses joined by commas, then the URI for a remote item. For
	 * example, title Song, artist A, no album and year 1999 give Song (A, 1999). An untitled item
	 * gives just its URI or an empty string, and a null item gives an empty string. The result
	 * goes through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle;
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				trackTitle = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasArtist) {
						trackTitle = trackTitle + artist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + album;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle = trackTitle + album;
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasYear) {
						trackTitle = trackTitle + year;
					}
					trackTitle = trackTitle + ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + item.uri;
				}
			} else if (item.uri == null || item.uri.length() <= 0) {
				trackTitle = "";
			} else {
				trackTitle = item.uri;
			}
		} else {
			trackTitle = "";
		}
		return this.getString(R.string.listening_to,
											new Object[]{trackTitle});
	}

	/**
	 * Asks Audio292439_PlaylistManager to load the saved Audio292439_playlist.json, passing the
	 * maximum accepted age in milliseconds. Callers pass either 86400000, which is 24 hours, or 0.
	 * The answer arrives by broadcast, and PlaylistManagerReceiver expands the playlist on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.action.LOAD", null,
				this, Audio292439_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
				"Audio292439_playlist.json");
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int index) {
		// The adapter's index is used as is; negative values are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's menu. The group id names the action and the item id carries the playlist
	 * index, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound,
	 * 3 alarm sound, 4 share. An invalid index gives no entries, and a null item gets only a
	 * generic header with no track info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
		if (playlist != null) {
			if (!playlist.isValidIndex(menuItemIndex)) {
				return;
			}
			AudioItem audioItem = playlist.getItem(menuItemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone is offered only where isPhoneAvailable reports telephony.
			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio292439_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If access is now granted and a request is still pending, it
	 * goes on to the storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					applyRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the music control buttons. Play hands the activity's playlist to the service and
	 * sends the play action with the current index, or 0 without a playlist. Prev and next go to
	 * the service only while it plays this playlist; otherwise they move the local cursor and
	 * redraw the rows. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK and ALL_TRACKS,
	 * then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Commands reach the bound service as startService intents built from its own
					// action strings and class.
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
					playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
					if (itemAdapter != null) {
						itemAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
					if (itemAdapter != null) {
						itemAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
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
	 * Acts on a row's context menu choice. The item id is the playlist index, and -1 passes the
	 * item to the superclass. Groups 1 to 3 set a sound, first sending the user to the
	 * write-settings screen when that access is missing. Each handled group returns true even when
	 * a guard skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;

		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1) {
			switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				handled = true;
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				handled = true;
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				handled = true;
				break;
			case 4:
				if (shareMenuEnabled) {
					// Shares the row's track as plain text through ACTION_SEND, substituting the
					// app name when the built text is empty.
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							String shareSubject = buildNowPlayingText(audioItem);

							if (shareSubject.length() == 0) {
								shareSubject = this.getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									shareSubject);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}

				}
				handled = true;
				break;
			// Group 6 shows the progress dialog. onPrepareDialog starts the fetch for
			// pendingInfoItem, and showTrackInfo later swaps in dialog 2.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						item.type.isLiveStream();
						pendingInfoItem = item;

						showDialog(3);
					}
				}
				handled = true;
				break;
			// Groups 11 and 12 download a row's track, 11 with autoplay and 12 without. Live
			// streams and items that are not downloadable are skipped. Without a bound cache
			// service, the download is requested through a DOWNLOAD intent carrying the URI and
			// the autoplay flag, which starts the service.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService
							.download(item.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
											   null, getApplicationContext(),
											   AudioCacheService.class);
							downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
											item.uri);
							downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
											true);
							this.startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService
							.download(item.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
											   null, getApplicationContext(),
											   AudioCacheService.class);
							downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
											item.uri);
							downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
											false);
							this.startService(downloadIntent);
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs the bound cache service; this group has no intent form.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				handled = true;
				break;
			// Groups 14 and 15 both play the row's track.
			case 14:
				playTrackAt(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15:
				playTrackAt(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Group 16 pauses and group 17 stops, but only when the row is the current track of
			// the playlist the service holds; other rows do nothing.
			case 16:
				boolean isPlayingItem = false;

				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						isPlayingItem = true;
					}
					if (isPlayingItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			case 17:
				boolean isPlayingItem2 = false;

				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						isPlayingItem2 = true;
					}
					if (isPlayingItem2) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			// Rewinds a row. The playing row is sought to 0, and the cache service's stored
			// progress for the row's URI is reset to 0 when that service is bound. Rows are
			// redrawn only when one of these happened.
			case 18:
				boolean isPlayingItem3 = false;

				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						isPlayingItem3 = true;
					}
					boolean changedIndex = false;
					if (isPlayingItem3) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						changedIndex = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						changedIndex = true;
					}
					if (changedIndex) {
						RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
						if (itemAdapter != null) {
							itemAdapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			// Deletes the row's cached file, by a direct call when the cache service is bound and
			// by a DELETE intent otherwise.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
											 null, getApplicationContext(),
											 AudioCacheService.class);
							deleteIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
											item.uri);
							this.startService(deleteIntent);
						}
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Wires the controls and the list, restores saved state, and chooses how the playlist is
	 * obtained: directly from resource arrays, or through Audio292439_PlaylistManager when the
	 * playlist must be expanded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio292439_activity_title);

		ViewStub musicControlsView = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.music_controls);

			// -1 is View.NO_ID, so inflate() keeps the id that the root of music_controls.xml
			// declares.
			musicControlsView.setInflatedId(-1);

			View musicControls = musicControlsView.inflate();

			if (musicControls == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) this
									   .findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) this
									  .findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getAppNameResId(this);
		}

		// Set when a track info fetch was running as the activity was destroyed; it makes the
		// saved playlist load with maximum age 0.
		boolean haveStartedCacheLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				haveStartedCacheLoad = true;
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
		pendingRefresh = false;

		// When the manager is not already loading, an expandable playlist is loaded from the saved
		// file, accepting one up to 24 hours old unless track info was showing or pending. Any
		// other playlist is built at once from the track arrays and shown.
		if (!Audio292439_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
														   R.array.Audio292439_track_types,
														   R.array.Audio292439_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				loadPlaylistWithMaxAge(showingTrackInfo || haveStartedCacheLoad ? 0
						: 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio292439/playlist_775021_703316_292439";
				Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
												R.array.Audio292439_track_files,
												R.array.Audio292439_track_titles,
												R.array.Audio292439_track_descriptions,
												R.array.Audio292439_track_types);
				loadedExpander.expandMode = ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.className = getClass().getName();

				playlist = loadedExpander.build();

				refreshPlaylistView();
			}

		} else {
			// The manager is already busy, so its broadcast will deliver the playlist. A fresh
			// start still works out whether the refresh action is needed, and an expansion in
			// progress starts the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
															   R.array.Audio292439_track_types,
															   R.array.Audio292439_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio292439_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) this.getSystemService(
												  Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the icon colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates dialog 2, the track info alert, and dialog 3, the indeterminate progress shown while
	 * info is fetched. Both ways of closing dialog 2 clear showingTrackInfo and call removeDialog,
	 * so the next showDialog(2) inflates a new trackInfoView.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		final Dialog dialog;

		switch (dialogId) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
										  null);
			dialog = new AlertDialog.Builder(this)
					 .setTitle(R.string.track_info_dialog_title)
					 .setView(trackInfoView)
					 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
					// The next track's info gets a fresh dialog.
					removeDialog(2);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
					removeDialog(2);
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and forgets the item; with no task
			// running, nothing is cleared.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	/**
	 * Keeps the share action as an always-shown icon when it is enabled, and removes it otherwise.
	 * The refresh action stays only when needRefreshAction is set, and a spin requested before the
	 * menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any running track info fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	/**
	 * The share option prefers the service's now-playing text when the service has a track,
	 * skipping the no_track placeholder and appending the URI of a remote current item. Otherwise
	 * it uses the activity's current item. When both give nothing, it falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position and current track are written before the playlist is expanded
			// again.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.share:
			String shareSubject = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(this.getString(R.string.no_track))) {
					shareSubject = this.getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isRemote()) {
					if (shareSubject.length() > 0) {
						shareSubject = shareSubject + " ";
					}
					shareSubject = shareSubject + currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem trackToShare = playlist.getCurrentItem();
				shareSubject = buildNowPlayingText(trackToShare);
			}
			if (shareSubject.length() == 0) {
				shareSubject = this.getString(R.string.listening_to,
										   AppInfo.getAppName(this, defaultColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareSubject);

			this.startActivity(intent);

			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Saves the list scroll position and the current track each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For dialog 2, it fills the track info view from the saved texts. For dialog 3, it starts the
	 * fetch whose callback later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
									  .findViewById(R.id.artist_text);

				// Artist, album, year, stream status and description each show their heading, line
				// and text only when the text is non-empty, and hide all three otherwise.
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
							// Posted so the scroll runs after the pending layout, when the
							// description has its height; before layout, the scroll view has no
							// content to scroll.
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
		} else if (dialogId == 3) {
			// Picks the fetch by item kind. Live streams use MetadataFetchTask unless the URI
			// equals lastBadHtml, asset tracks read an AssetFileDescriptor with AssetInfoTask, and
			// other tracks use StreamMetadataTask. trackInfoTask holds whichever one runs.
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isDifferentFromLastHtml(item.uri)) {
						pendingInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio292439_StreamInfoListener(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingInfoItem = item;
					final TrackInfoCallback listener = new Audio292439_TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try {
							String assetUri = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;

							// Asset paths are relative to the playlist folder when it has one; for
							// example, folder music and URI a.mp3 open music/a.mp3.
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetUri = assetFolder + "/" + assetUri;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(
										  assetUri)});
						} catch (IOException e1) {
							// When the asset cannot be opened, the request is dropped and the
							// fallback callback is posted for the item.
							e1.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Audio292439_TrackInfoFallback(this, item));
							}
						}
					} else {
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no item, the dialog is removed with a toast.
				handler.post(new Audio292439_TrackInfoErrorToast(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the modes saved in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
									   : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatSubMenuItem;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatSubMenuItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatSubMenuItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatSubMenuItem = R.id.repeat_mode_all;
					break;
				default:
					repeatSubMenuItem = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatItem = repeatSubMenu.findItem(repeatSubMenuItem);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// grantResults can be empty when the request was interrupted, so only a non-empty, granted
		// first result sets the sound. The pending state is cleared in every case, granted or
		// not.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
											 grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back from stopped, an expandable playlist is reconciled with the manager. An EXPANDED
	 * status runs the expansion again, SAVED reloads the file with the 24-hour limit, and any
	 * other status leaves things as they are.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio292439_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll is read from the live view only while the dialog shows; otherwise no
	 * scroll value is saved and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service with a START intent, registers the four receivers, binds the cache
	 * service and syncs the seek bar. Each step is guarded by its flag or a null check, so
	 * repeated starts do not bind or register twice, and onStop undoes each one.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {

			serviceBindRequested = true;
			Intent startIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this,
										AudioService.class);

			startIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
				"com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction(
				"com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction(
				"com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction(
				"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction(
				"com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio292439.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}

		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
				"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction(
				"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio292439.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}

		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
				"com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
				"com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
				"com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
				"com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
				"com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio292439.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}

		}

		// The cache service keeps each track's cache state; onStop unbinds it.
		if (!cacheServiceBound) {
			// The flag is set before the connection arrives. This blocks a second bind and lets
			// onStop unbind a connection that is still pending.
			cacheServiceBound = true;
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Audio292439.AudioCacheServiceReceiver();
			this.registerReceiver(cacheReceiver, cacheFilter);
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, stops the sync pass,
	 * unbinds both services and unregisters every receiver. The cached title view and seek bar are
	 * dropped so the next updates look them up again. With trackTitleView null, updateSeekBar also
	 * sets the title again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio292439_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheReceiver != null) {
			this.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (cacheServiceBound) {
			this.unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// The blinking starts again from onServiceConnected when the service is paused
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch colour of -1 leaves the controls background unchanged, while the title colour is
	 * always passed on as the icon colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int titlebarColor, int toolbarTitleColor) {
		if (titlebarColor != -1) {
			toolbarColor = titlebarColor;

			LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);

			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Concatenates the lowercased type with _event, giving audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Names a sound type for toast texts; any value other than the three RingtoneManager types
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * The choice is kept under a fixed app-wide preferences name, unlike getPreferences() in
	 * savePlaybackState, which is per activity. The stored name must match a RepeatMode constant
	 * or valueOf throws. The fallbacks apply only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = this.getSharedPreferences(
									  "com.jalrizo.bngjtdgjjdnme.AudioActivity",
									  android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
								 "REPEAT_MODE",
								 Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Reads the shuffle mode saved under PLAYLIST_MODE in the same preferences as getRepeatMode,
	 * with SEQUENTIAL as the default. The stored name must match a ShuffleMode constant or valueOf
	 * throws.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = this.getSharedPreferences(
									  "com.jalrizo.bngjtdgjjdnme.AudioActivity",
									  android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
								  "PLAYLIST_MODE",
								  Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Writes three values to this activity's own preferences: the first fully visible row (0 when
	 * none is), the playlist's player state if set, and its current index. refreshPlaylistView
	 * later scrolls back to listIndex. commit writes synchronously. Nothing is written before
	 * layoutManager exists.
	 */
	private void savePlaybackState() {
		int listIndex;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
			if (audioPrefs != null) {
				SharedPreferences.Editor prefsEditor = audioPrefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex",
							listIndex);

					if (playlist != null) {
						if (playlist.playerState != null) {
							prefsEditor.putString("playerState",
									playlist.playerState.name());
						}
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the player is bound and holds a playlist that isSameAs this activity's. The
	 * transport controls and every player broadcast depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
			   && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * False for a null URI or one equal to lastBadHtml. With lastBadHtml null, any non-null URI
	 * gives true.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && html.equals(lastBadHtml) == false;
	}

	/**
	 * Treats the device as a phone when TelephonyManager reports any phone type other than
	 * PHONE_TYPE_NONE, and also when no TelephonyManager is returned.
	 */
	private boolean isPhoneAvailable() {
		boolean phoneAvailable = false;

		TelephonyManager telephonyManager = (TelephonyManager) this
											.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType()
					!= TelephonyManager.PHONE_TYPE_NONE) {
				phoneAvailable = true;
			}
		} else {
			phoneAvailable = true;
		}

		return phoneAvailable;
	}

	/**
	 * Settings.System.canWrite exists from API 23 (Android 6.0); earlier versions are treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Starts a fresh expansion in the manager. A seed playlist with the asset path and the saved
	 * modes is parked through setCurrentPlaylist. The intent carries the resource ids of the four
	 * track arrays and the file to save to. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio292439_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio292439/playlist_775021_703316_292439";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist tempPlaylist = expander.build();

		Audio292439_PlaylistManager.setCurrentPlaylist(tempPlaylist);

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio292439_track_files);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio292439_track_titles);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio292439_track_descriptions);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio292439_track_types);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
				"Audio292439_playlist.json");
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Hands one track to SetRingtoneService together with its folder and sound type. It requires
	 * mounted external storage, a valid index and a track that is not a live stream, and a
	 * ringtone also requires a phone. Each failed check shows a toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						this.startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(
							   R.string.unable_to_set_no_external_storage,
							   getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the current playlist, creating the adapter on the first call and swapping the playlist
	 * afterwards, then scrolls to the row saved as listIndex. A pending refresh plays track 0 when
	 * the service is stopped, or paused on another list. The refresh stays pending while the
	 * service or the playlist is missing.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this,
										playlist, R.layout.audio_list_row_audio292439));
			} else {
				PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (itemAdapter != null) {
					itemAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
			if (audioPrefs != null) {
				int index = audioPrefs.getInt(
								"listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingRefresh) {
				if (playlist != null && audioService != null) {
					boolean playingSamePlaylist = playlist.isSameAs(
							audioService.getPlaylist());

					if (audioService.isStopped()
							|| (audioService.isPaused() && !playingSamePlaylist)) {
						this.playTrackAt(0);
					}
					pendingRefresh = false;
				}
			}

			// The new playlist's rows get their cache states
			startCacheSyncTask();
		}
	}

	/**
	 * Runs the CacheSyncTask over the playlist, replacing one that is still running.
	 */
	private void startCacheSyncTask() {
		if (playlist == null || audioCacheService == null) {
			return;
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * First step of setting a sound on devices that need write-settings access. After the
	 * explanation dialog, OK opens the system settings screen for this package with request code
	 * 50, and onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;

		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
												 dialogClickListener,
												 dialogCancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; back or a touch
	 * outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the indicator, then saves it
	 * under REPEAT_MODE, which getRepeatMode reads from then on. A null or empty toast text shows
	 * nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = this.getSharedPreferences(
									  "com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE",
										  repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist and on the service's playlist, and shuffles each
	 * one when the mode is SHUFFLE. The mode is saved under PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled too, unless hasSameOrder reports it equal to ours,
				// which was just shuffled, so one list is not shuffled twice.
				boolean needsShuffle = true;
				if (playlist != null) {
					needsShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = this.getSharedPreferences(
									  "com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE",
										  shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	/**
	 * Reuses a single Toast, so repeated mode changes replace the shown text instead of queuing
	 * one toast each.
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
	 * An argument of -1 takes the text colour of the toolbar theme, and any other value is used as
	 * is. The inactive colour is derived from the icon colour through ThemeUtils.getInactiveColor.
	 * With -1 and no toolbar_theme attribute, iconColor keeps its previous value and the inactive
	 * colour equals it. Play, pause, prev, next and the time and title texts get the icon colour,
	 * and the shuffle and repeat indicators start inactive.
	 */
	private void applyThemeColors(int iconColor) {
		if (iconColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(
										this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.iconColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			this.iconColor = iconColor;
		}
		this.inactiveIconColor = this.iconColor;

		int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
									  R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.inactiveIconColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarThemeResId),
					this.iconColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.iconColor,
							PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.iconColor,
							PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(this.iconColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.iconColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(this.iconColor,
							PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(this.iconColor,
							PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(this.inactiveIconColor,
							PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(this.inactiveIconColor,
							PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.iconColor);
		}
	}

	/**
	 * Looks the total time view up on first use and keeps it; the lookup repeats while the view
	 * stays null.
	 */
	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Passes the playlist through setCurrentPlaylist, then asks the manager to save it to
	 * Audio292439_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.action.SAVE", null,
			this, Audio292439_PlaylistManager.class);

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
				"Audio292439_playlist.json");

		Audio292439_PlaylistManager.setCurrentPlaylist(playlist);

		this.startService(intent);
	}

	/**
	 * Shows the progress view in the refresh action or, before the action exists, records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Same lookup-once pattern as setTotalTimeText. titleBlinker and progressUpdater use the
	 * cached view once this has run.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * Plays one row. The local index moves first, even when nothing plays afterwards. Only if the
	 * adapter has an item at the index and the player is bound does it hand over the playlist and
	 * send a play intent with the index. Clearing trackTitleView makes updateSeekBar set the title
	 * again. If the service is not bound yet, it binds with the same intent.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;

		PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (itemAdapter != null) {
			audioItem = itemAdapter.getItem(index);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
			this.startService(playIntent);

			trackTitleView = null;

			if (serviceBound == false) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection,
								Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * statusText keeps the last title for the saved state and for the no_track comparisons in
	 * AudioServiceReceiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Ends the track info lookup: the task is done. (The track info callback and fallback call it
	 * as the dialog's progress ends.)
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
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
		pendingInfoItem = null;
	}

	/**
	 * May be called from a fetch callback. The task fields are cleared at once, and the dialog
	 * work is posted to the main thread: the progress dialog is removed, the texts are filled, the
	 * scroll is reset and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		trackInfoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio292439.this.removeDialog(3);
					showTrackInfoDetails(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog texts from the item and, unless the info is null or StreamInfo.empty(),
	 * from the stream metadata. Artist, album and year are always cleared, so those sections stay
	 * hidden.
	 */
	private void showTrackInfoDetails(AudioItem item, StreamInfo trackInfo) {
		String newLine = System.getProperty("line.separator");

		// StreamInfo.empty() is compared by reference. A song title is appended after a blank
		// line; for example, title "Radio" and song "Tune" give "Radio", two line separators, then
		// "Tune".
		if (trackInfo != null && trackInfo != StreamInfo.empty()) {
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title
								 + newLine + newLine + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Five lines: online or offline status from online != 0, then current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = (trackInfo.online != 0 ?
									  getString(R.string.metadata_status_online)
									  : getString(R.string.metadata_status_offline)) + newLine
									 + getString(R.string.metadata_current_listeners,
											 trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
									 + getString(R.string.metadata_peak_listeners,
											 trackInfo.peakListeners) + newLine
									 + getString(R.string.metadata_max_listeners,
											 trackInfo.maxListeners) + newLine
									 + getString(R.string.metadata_bitrate,
											 trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands a newly loaded playlist to the service, carrying over the service's current track and player state
	// when the service is playing a matching playlist.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// In both shown callers the playlist field already holds newPlaylist, so the two tests
		// below compare the service's list with that one object through matches and isSameAs.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.reset();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the old index when the item there is still the service's current item;
					// otherwise it looks up the current item in the new list, first by item and
					// then by URI. For example, if the service plays X at index 3 of its old list
					// and the new list has X at 5, the new list's current index becomes 5. An
					// index of -1 is not applied.
					int savedIndex = oldPlaylist.getCurrentIndex();
					if (savedIndex == -1
							|| !AudioItem.areSame(oldPlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							savedIndex = newPlaylist.indexOf(currentItem);
							if (savedIndex == -1) {
								savedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							savedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(savedIndex)) {
						newPlaylist.setCurrentIndex(savedIndex);
					}
				}
				// Copied whenever the service had a playlist and the early return above was not
				// taken.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Returns false without a cache service or with an empty URI.
	 */
	private boolean hasCachedFile(AudioCacheService cacheService, String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			   && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Shows pause and hides play only while the player runs this activity's playlist; in every
	 * other case play shows and pause hides.
	 */
	private void updatePlayPauseButtons(boolean playerIsRunning) {
		boolean showPauseButton = false;

		if (playerIsRunning && isPlayingCurrentPlaylist()) {
			showPauseButton = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Removes the progress view from the refresh action and drops any spin request still waiting
	 * for the menu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * SEQUENTIAL uses the plain shuffle icon in the inactive colour. SHUFFLE keeps the current
	 * drawable and switches to the active colour.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor,
												 PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(iconColor,
												 PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor,
												 PorterDuff.Mode.SRC_IN);
				break;
			}
		}

	}

	/**
	 * OFF shows the repeat icon in the inactive colour, ALL_TRACKS shows the same icon in the
	 * active colour, and ONE_TRACK shows the repeat-one icon in the active colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveIconColor,
												PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
						this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(iconColor,
												PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(iconColor,
												PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveIconColor,
												PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Looks the seek bar up on every call and enables it only while the player runs this
	 * activity's playlist. In that case the maximum is the track duration, the position and both
	 * times are written, and the progress loop is posted if the track is playing. The title is set
	 * from the service only when trackTitleView is null. In any other case the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int position, boolean fromUser) {
							// Only user drags seek, and only while this playlist is the one
							// playing. Programmatic progress updates arrive with fromUser false
							// and are ignored.
							if (fromUser && audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(position);
								}
								setCurrentTimeText(TimeFormatter.format(position));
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

	/**
	 * Receives the manager's results. A loaded or expanded playlist replaces the activity's own,
	 * takes the saved repeat and shuffle modes, is passed to the service through
	 * updateServicePlaylist, and is shown. PLAYLIST_NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playWhenReady;

			String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: true when the service holds no
				// playlist, or one that isSameAs the activity's old playlist.
				playWhenReady = false;
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						if (audioService.getPlaylist().isSameAs(playlist)) {
							playWhenReady = true;
						}
					} else {
						playWhenReady = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio292439_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again at once, and the seek bar and the paused
					// blink are resynced afterwards.
					savePlaylist();

					// With playWhenReady, the service only gets the new list with start index 0;
					// no play command is sent.
					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState()
								== AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}

			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playWhenReady = false;
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						if (audioService.getPlaylist().isSameAs(playlist)) {
							playWhenReady = true;
						}
					} else {
						playWhenReady = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio292439_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The expansion is over, so the refresh spinner stops.
				stopRefreshAnimation();
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292439.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS carries a PlaylistStatus name; only ERROR_EXPANDING has an effect, which
				// is to stop the spinner.
				String statusString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Registered in onStart for the status-change, downloaded and deleted broadcasts of
	 * AudioCacheService.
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

	/**
	 * Broadcasts are applied only while the service plays this activity's list, so another list's
	 * playback cannot change these controls. A STATE extra that holds no PlaybackState name,
	 * null included, is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Player broadcasts: STATE_CHANGED drives the buttons, the blink and the seek bar.
			// POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED update the bar and the title, and
			// ERROR shows its message as the title.
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					PlaybackState state;
					try {
						state = PlaybackState.valueOf(stateString);
					} catch (RuntimeException e) {
						return;
					}
					switch (state) {
					// Preparing shows the pause button and resets the bar and the time before the
					// track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					// Stopped resets the bar and the time, shows play, and blanks the title unless
					// it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null
								&& statusText.equals(getString(
											 R.string.no_track)) == false) {
							setTrackTitle("");
						}

						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					// Playing calls updateSeekBar, which restarts the once-a-second progress loop.
					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
					}

					// Every state that parsed, including ones with no case above, redraws all
					// rows.
					RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
					if (itemAdapter != null) {
						itemAdapter.notifyDataSetChanged();
					}
					// The current track's row follows the player's state
					startCacheSyncTask();

				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION reads as 0.
						int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
												"com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
					// A missing or empty text becomes no_track. While the player is stopped, a
					// real text is replaced by an empty title unless the current title reads
					// no_track, in line with the Stopped branch.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getState()
								== PlaybackState.Stopped && statusText != null
								&& statusText.equals(getString(R.string.no_track)) == false) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);

				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra(
											  "com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track records with the player off the main thread,
	 * reading the owner's fields directly; startCacheSyncTask sets owner before execute. It
	 * returns whether any record changed, and onPostExecute redraws the rows only in that case and
	 * only if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio292439 owner;

		@Override
		protected final void onCancelled() {
		}

		@SuppressWarnings("unchecked")
		@Override
		protected final Object doInBackground(Object[] voids) {
			boolean didChangeState = false;
			// The service references are read once at the start. The loops check isCancelled
			// before each item, so a replaced task stops early.
			AudioCacheService cacheService = owner.audioCacheService;
			AudioService audioService = owner.audioService;

			if (owner.playlist != null && cacheService != null) {
				// Both flags come from NetworkUtils and are read once per pass.
				boolean podcastAutocache = NetworkUtils.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean serviceIsPlayingOurPlaylist = owner.playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for the
					// current item.
					AudioItem currentItem = serviceIsPlayingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int numItems = owner.playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String uriString = audioItem.uri;
							boolean isCurrentItem = AudioItem.areSame(audioItem, currentItem);

							if (cacheService.contains(uriString)) {
								CacheItem cacheItem = cacheService.getItem(uriString);

								// A record stays marked finished only while auto-caching is
								// enabled and the cached file exists; otherwise the flag is
								// cleared.
								if (cacheItem.finished) {
									boolean cacheValidated = podcastAutocache && owner.hasCachedFile(cacheService, uriString);
									if (!cacheValidated) {
										cacheService.setFinished(uriString, false);
										didChangeState = true;
									}
								}

								CacheState itemState = cacheItem.state;
								// With auto-download allowed, queued tracks that are downloadable
								// and not live streams are started now, without autoplay.
								if (autoDownload && itemState == CacheState.QUEUED) {
									if (audioItem.isDownloadable() &&
												audioItem.type.isLiveStream() == false) {
										cacheService.download(
											audioItem.uri, false, false);
									}
								} else if (itemState == CacheState.PLAYING ||
										   itemState == CacheState.STREAMING) {
									// A record still marked playing or streaming is set to STOPPED
									// unless it is the track the player is on for this playlist.
									if (serviceIsPlayingOurPlaylist == false ||
												isCurrentItem == false) {
										cacheService.setStatus(uriString, CacheState.STOPPED);
										didChangeState = true;
									}
								}
							}

							// The current track's record takes the player's state: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							// These writes count as a change on every pass, so the rows are
							// redrawn each time the track is playing or paused.
							if (serviceIsPlayingOurPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uriString, CacheState.STREAMING);
										didChangeState = true;
									} else {
										cacheService.setStatus(uriString, CacheState.PLAYING);
										didChangeState = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uriString, CacheState.PAUSED);
									didChangeState = true;
								}
							}
						}
					}
				} else {
					// Without the player bound, only the finished check runs.
					int numItems = owner.playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							if (cacheService.contains(uriString)) {
								CacheItem cacheItem = cacheService.getItem(uriString);

								if (cacheItem.finished) {
									boolean cacheValidated = podcastAutocache && owner.hasCachedFile(cacheService, uriString);
									if (!cacheValidated) {
										cacheService.setFinished(uriString, false);
										didChangeState = true;
									}
								}
							}
						}

					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.audioCacheService;
				}
			}

			return new Boolean(didChangeState);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (isCancelled() == false) {
				if (changed == true && owner.recyclerView != null) {
					RecyclerView.Adapter itemAdapter = owner.recyclerView.getAdapter();

					if (itemAdapter != null) {
						itemAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
