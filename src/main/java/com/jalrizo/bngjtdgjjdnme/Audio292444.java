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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; refreshPlaylistView passes `this` for all three roles when
 * it creates the PlaylistAdapter.
 */
public class Audio292444 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Returned as the analytics activity type, and lower-cased by getAnalyticsEventName to give
	 * "audio_event".
	 */
	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * Named preferences file that holds only the shuffle and repeat modes. The list position,
	 * player state and current track go to getPreferences instead, which is a separate
	 * per-activity file.
	 */
	private static final String SHARED_PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
	private static final String PLAYLIST_MODE     = "PLAYLIST_MODE";
	private static final String REPEAT_MODE       = "REPEAT_MODE";
	/**
	 * PLAYER_STATE, CURRENT_TRACK and LIST_INDEX are keys in the getPreferences file;
	 * savePlaybackState writes them and refreshPlaylistView reads LIST_INDEX back to restore the
	 * scroll position.
	 */
	private static final String PLAYER_STATE      = "playerState";
	private static final String CURRENT_TRACK     = "currentTrack";
	protected static final String LIST_INDEX      = "listIndex";
	/**
	 * The keys from here down to STATUS_TEXT name entries in the saved instance bundle, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD_7_HTML   = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE   = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM   = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST  = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR    = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Set as the expander path both when onCreate builds the playlist from resources and when
	 * expandPlaylist seeds the playlist manager.
	 */
	private static final String PLAYLIST_ID = "Audio292444/playlist_775021_703316_292444";
	/**
	 * File name the playlist manager is given for the LOAD, EXPAND and SAVE actions, so all three
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio292444_playlist.json";
	/**
	 * 86,400,000 ms, that is 24 hours. onCreate passes 0 instead when a track info dialog was
	 * showing or being fetched before recreation; onRestart always passes this value.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Ids of the two managed dialogs, handled in onCreateDialog and onPrepareDialog and dropped
	 * with removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO     = 2;
	private static final int DIALOG_PROGRESS       = 3;

	private static boolean isFirstRun;

	static { // class initializer
		isFirstRun = true;
	}

	private int toolbarColor;
	/**
	 * Starting tint for the controls. applyThemeColors overwrites both colours from onCreate and
	 * again from onToolbarSwatchReady, and keeps this value only when the loaded swatch is -1 and
	 * the theme attribute does not resolve.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Looked up lazily; updatePlayPauseButtons and onCreate fill these in when they are still
	 * null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set to null in playTrackAt and onStop so that the next setupSeekBar refreshes the title from
	 * the service, since it only calls setTrackTitle while this view is null.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Non-null only while the menu keeps the refresh item, that is when refreshNeeded was true in
	 * onCreateOptionsMenu; startRefreshAnimation falls back to progressWhenReady when it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved in the
	 * bundle and compared with the no_track string by the service receiver.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * At most one sync runs: startCacheSyncTask cancels the previous task before it starts a new
	 * one, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track info dialog. onSaveInstanceState captures
	 * it, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;

	/**
	 * Contents of the track info dialog. They are saved and restored with the bundle so a
	 * recreated activity can refill the dialog without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. onSaveInstanceState stores it only when non-null, so
	 * onCreate treats a restored value as a fetch in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI that isHtmlChanged compares against; onPrepareDialog skips the metadata fetch and shows
	 * empty stream info for a live stream whose URI equals it. Declared volatile, so a write on
	 * any thread is seen by the others.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) instead of
	 * being built directly from resources; onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, refreshPlaylistView and onServiceConnected start track 0; onCreate clears it on
	 * every creation.
	 */
	private boolean pendingRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Records a refresh animation that was asked for before the menu existed; onCreateOptionsMenu
	 * starts it once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;

	/**
	 * True while the track info dialog should show content; onPrepareDialog fills the views only
	 * when it is set, and both dialog exits clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means not looked up yet; onCreate fills it from AppInfo.getAppNameResId, and it is passed
	 * to AppInfo.getAppName for the share-text fallback.
	 */
	int themeIndex = -1;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Phase of the blinking time view; the blink runnable flips it on each run.
	 */
	private boolean blinkVisible = false;

	/**
	 * Group ids for row context menu entries. The item id of each entry carries the row index, so
	 * onContextItemSelected switches on the group and uses the item id as the playlist index.
	 */
	private static final int CONTEXT_MENU_RINGTONE         = 1;
	private static final int CONTEXT_MENU_NOTIFICATION     = 2;
	private static final int CONTEXT_MENU_ALARM            = 3;
	private static final int CONTEXT_MENU_SHARE            = 4;
	private static final int CONTEXT_MENU_TRACK_INFO       = 6;
	private static final int CONTEXT_MENU_OFFLINE_NEEDED   = 11;
	private static final int CONTEXT_MENU_ONLINE_ONLY      = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD  = 13;
	private static final int CONTEXT_MENU_GOTO_TRACK_MENU_OPTION = 14;
	private static final int CONTEXT_MENU_GOTO_TRACK_ACTIONBAR_BUTTON = 15;
	private static final int CONTEXT_MENU_PAUSE            = 16;
	private static final int CONTEXT_MENU_STOP             = 17;
	private static final int CONTEXT_MENU_RESTART          = 18;
	private static final int CONTEXT_MENU_DELETE_FILE      = 19;

	/**
	 * Permission request codes, also used as the action codes of ensureStoragePermission;
	 * onRequestPermissionsResult maps each back to a RingtoneManager type.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

	/**
	 * Request code of the system write-settings screen, matched in onActivityResult.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Pending ringtone action and row carried across the asynchronous permission dialogs; -1 means
	 * nothing is pending, and every outcome resets both fields to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Builds the "listening to" share text for an item. With a title, album, artist and year
	 * follow in parentheses in that order, comma-separated and skipping empty ones; remote items
	 * then get a space and their URI. Without a title the URI alone is used, or an empty string
	 * when there is none.
	 */
	private String describeItem(AudioItem item) {
		String result = "";

		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String performer = item.artist;
				String recording = item.year;

				boolean hasAlbum = false, hasPerformer = false, hasRecording = false;
				if(album != null && album.length() > 0) hasAlbum = true;
				if(performer != null && performer.length() > 0) hasPerformer = true;
				if(recording != null && recording.length() > 0) hasRecording = true;

				// Example: title "Song", album "", artist "Band", year "1999" gives "Song (Band,
				// 1999)"; with all three empty the title stays bare and no parentheses are added.
				if(hasAlbum || hasPerformer || hasRecording) {
					title += " (";
					if(hasAlbum) {
						title += album;

						if(hasPerformer) title += ", " + performer;
						if(hasRecording) title += ", " + recording;

					} else if(hasPerformer) {
						title += performer;

						if(hasRecording) title += ", " + recording;
					} else if(hasRecording) {
						title += recording;
					}
					title += ")";
				}

				// For a remote item with title "Song" and URI u, the result is "Song u".
				if(item.isRemote()) {
					if(title.length() > 0) title += " ";
					title += item.uri;
				}
			} else {
				String filename = item.uri;
				if(filename != null && filename.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
			result = title;
		}
		// The built text is always wrapped in the listening_to format string, even when it is
		// empty.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Runs a ringtone-type action once WRITE_EXTERNAL_STORAGE is granted. The action and row are
	 * stored first because, when permission has to be asked for, the answer only arrives later in
	 * onRequestPermissionsResult, which reads permissionTrackIndex. With permission already
	 * granted the action runs at once and the pending state is cleared.
	 */
	private void ensureStoragePermission(int actionCode, int selectedIndex) {
		permissionRequestCode = actionCode;
		permissionTrackIndex = selectedIndex;

		if(ContextCompat.checkSelfPermission(Audio292444.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the request is made only after the
			// user confirms; declining, cancelling or any other button drops the pending action.
			if(ActivityCompat.shouldShowRequestPermissionRationale(Audio292444.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// permissionRequestCode still equals actionCode here, so the
								// result comes back under the same code that
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio292444.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
						},
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});

			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(Audio292444.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						actionCode);
			}
		} else {
			// Already has the permission, so we can save the file immediately.

			switch(actionCode) {
				// Maps each action code to its RingtoneManager type; an unknown code does nothing
				// and the pending state is still cleared below.
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION:
					setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM:
					setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// No asynchronous result is expected on this path, so the pending action is dropped
			// right away.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Created with the activity on the thread that constructs it, and used to post dialog work to
	 * that thread's message loop.
	 */
	private final Handler handler = new Handler();

	/**
	 * Sends the LOAD action to the playlist manager with the stored file name and the maximum age
	 * ttl. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED
	 * leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long ttl) {
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.action.LOAD", null,
				this, Audio292444_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
		startService(intent);
	}

	/**
	 * Ends the track info lookup: the task is done. (The track info callback and fallback call it
	 * as the loading dialog goes.)
	 */
	static void clearTrackInfoTask(Audio292444 audio) {
		audio.pendingTask = null;
	}

	/**
	 * Starts the track info dialog about to show at its top.
	 */
	static void resetTrackInfoScroll(Audio292444 audio) {
		audio.trackInfoScrollY = 0;
	}

	/**
	 * Forgets the item whose info was asked for, so a recreation does not ask again.
	 */
	static void clearPendingItem(Audio292444 audio) {
		audio.pendingItem = null;
	}

	/**
	 * Called with the result of a stream metadata fetch or with StreamInfo.empty(). The fetch
	 * fields are cleared at once on the calling thread, while the dialog update is posted to the
	 * handler so the view work runs on its thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		pendingTask = null;
		pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog goes before the info dialog appears.
					removeDialog(DIALOG_PROGRESS);

					// An identity check: StreamInfo.empty(), which onPrepareDialog passes when it
					// skips the fetch, takes the else branch and leaves the stream section empty.
					if(result != null && result != StreamInfo.empty()) {
						String lineSeparator =
								System.getProperty("line.separator");

						StringBuilder sb = new StringBuilder();
						// A non-zero online flag reads as online; the lines that follow add
						// listeners, peak, maximum and bitrate, one per line.
						sb.append(getString(result.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, result.currentListeners,
								result.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, result.bitrate));

						// When the stream reports a song, the title becomes the item title, a
						// blank line, then the song: "Radio" and "Tune" give "Radio", an empty
						// line, "Tune".
						if(result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator +
									result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream items have no artist, album or year sections, so those fields are
					// blanked, which hides their sections in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag must be set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isHtmlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only switches to the active tint and keeps the current drawable; SEQUENTIAL and any
	 * other value reset the shuffle icon and use the inactive tint. Nothing happens when the
	 * controls were not inflated.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity playlist, then to the service's playlist, updates the
	 * indicator, stores the mode and toasts the message when one is given. Menu callers pass null,
	 * so they get no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;

			 if (mode == Playlist.ShuffleMode.SHUFFLE) {
				 playlist.shuffle();
			 }
		}

		Playlist svcPlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;
		 if (svcPlaylist != null) {
			 svcPlaylist.shuffleMode = mode;
		 	// The service list is shuffled only when there is no activity playlist or hasSameOrder
		 	// reports that the two orders differ; otherwise it keeps the order the activity
		 	// playlist just received.
		 	if (mode == Playlist.ShuffleMode.SHUFFLE)
		 		if(playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true) svcPlaylist.shuffle();
		 }

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so a following loadShuffleMode, as in the shuffle
				// button's toggle, reads the new value.
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
	 * active tint; OFF and any other value get the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the same three places as in setShuffleMode: the service through its
	 * setter, the playlist by field, and the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		// The indicator, preferences and toast follow the same pattern as in setShuffleMode.
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, so callers tell OK from Cancel by the `which` argument;
	 * dismissing the dialog without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service reports playing and its playlist is this
	 * activity's; in every other case the play button shows. When both views exist, exactly one of
	 * them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingNow = (playing && isPlayingCurrentPlaylist()) ? true : false;

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null) {
			if (playingNow) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if (playingNow) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI. Otherwise true unless the URI equals lastBadHtml, which is how
	 * onPrepareDialog decides whether to fetch live-stream metadata.
	 */
	private boolean isHtmlChanged(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * This is false without a cache service or with an empty URI. Otherwise it is true only if
	 * the cached file exists on disk.
	 */
	private boolean isCachedFile(AudioCacheService cacheService, String uri) {
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * A single Toast is created on first use and reused; each call only replaces its text and
	 * shows it again. Empty or null messages are ignored.
	 */
	private Toast messageToast = null;
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(messageToast == null) {
				messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(messageToast != null) {
				messageToast.setText(message);
				messageToast.show();
			}
		}
	}

	/**
	 * Stores the pending action and asks the user to allow system-settings writes. OK opens the
	 * system screen for this package with startActivityForResult, and onActivityResult continues
	 * with ensureStoragePermission when the permission is then granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int selectedIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = selectedIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// A package URI of the form "package:<name>" opens the
								// write-settings page of that app.
								intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
								startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * Derives the active and inactive tints and applies them to the controls. A loadSwatchColor of
	 * -1 means no loaded swatch, so the active colour is the text colour of the toolbar theme when
	 * that attribute resolves; any other value is used directly. The inactive colour equals the
	 * active one unless the theme can derive a dimmer variant.
	 */
	private void applyThemeColors(int loadSwatchColor) {
		if (loadSwatchColor == -1) {
			int swatchResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (swatchResId != 0) {
				// Overrides the theme swatch color.
				activeColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, swatchResId));
			}
		} else {
			activeColor = loadSwatchColor;
		}

		inactiveColor = activeColor;

		int swatchResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (swatchResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, swatchResId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator later set the tint that matches the mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Hands one track to SetRingtoneService as ringtone, notification or alarm sound after a chain
	 * of checks, each failing with its own toast: external storage must be mounted, a playlist
	 * must exist, the index must be valid, the track must not be a live stream, and a ringtone
	 * needs a device with telephony.
	 */
	private void setAsRingtone(int index, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				// An index of -1, as left by a cleared pending action, fails isValidIndex and
				// leads to the could-not-get-item toast.
				if(playlist.isValidIndex(index)) item = playlist.getItem(index);

				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Show error if trying to set ringtone on WiFi-only device.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * setTotalTimeText and setCurrentTimeText look their view up on first use and do nothing when
	 * the controls are missing.
	 */
	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor to index and, when the service is connected and the adapter has
	 * that row, hands the service this playlist and sends a play intent with the index. The row
	 * comes from the adapter, which shares the playlist set in refreshPlaylistView.
	 */
	private void playTrackAt(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null) {
			item = adapter.getItem(index);
		}

		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this, audioService.getClass());
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next setupSeekBar take the title from the
			// service.
			trackTitleView = null;
			// When not bound, the play intent is also used to bind, and onServiceConnected then
			// runs setupSeekBar; serviceStarted marks the bind request so onStart does not bind a
			// second time.
			if(!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				setupSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Turns a RingtoneManager type into its display name for the toast messages. Any other type
	 * throws IllegalArgumentException; the callers in this class only pass the three
	 * RingtoneManager types.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch(type) {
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
				throw new IllegalArgumentException("Invalid type: " +
						String.valueOf(type));
		}
		return name;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio292444_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * statusText is updated even when the view is missing, so the text survives in the saved
	 * bundle and is shown again in onCreate.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to build the playlist afresh from the track resource arrays. A
	 * blank playlist carrying the stored modes is handed to the manager through its static setter
	 * before the EXPAND intent is sent, and the intent asks for a save after expanding. The
	 * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		// The intent targets the application context rather than the activity.
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio292444_PlaylistManager.class);

		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		builder.path = PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Playlist currentPlaylist = builder.build();
		Audio292444_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio292444_track_files);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio292444_track_titles);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio292444_track_descriptions);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio292444_track_types);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist: on the first call it creates the adapter with this activity as
	 * all three listeners, later calls only swap the playlist. It then scrolls to the stored
	 * LIST_INDEX, defaulting to 0, and reruns the cache sync so the new rows get their states.
	 */
	private void refreshPlaylistView() {
		if(recyclerView != null) {
			// Redraw list view

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio292444));
			} else {
				PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
				if(audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}

			// Restore playlist position.

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX, 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// With a pending refresh, track 0 starts when the service is stopped, or when it is
			// paused on a different playlist; a service playing or paused on this same playlist is
			// left alone.
			if (pendingRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean match = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped()  ||
						(audioService.isPaused() && !match)) {
					playTrackAt(0);
				}

				pendingRefresh = false;
			}

			// The new playlist's rows get their cache states
			startCacheSyncTask();
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when the key is absent. The stored string
	 * must name an enum constant, since valueOf throws for anything else; setRepeatMode writes it
	 * with mode.name(), so values written here round-trip.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if(prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default and
	 * setShuffleMode as the only writer.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if(prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * player state name and current index when a playlist exists. It runs in onPause and before a
	 * refresh, so the list can scroll back afterwards.
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			int firstVisibleItemIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleItemIndex == RecyclerView.NO_POSITION) {
				firstVisibleItemIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt(LIST_INDEX, firstVisibleItemIndex);

					if(playlist != null) {
						if(playlist.playerState != null) {
							editor.putString(PLAYER_STATE, playlist.playerState.name());
						}
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares the service's playlist with this activity's through isSameAs; it does not check
	 * whether anything is actually playing. The result is false while the service is not connected
	 * or no playlist is loaded.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if(audioService != null && playlist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if(playlist.isSameAs(svcPlaylist)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); on older releases writing system settings
	 * needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh item's view with the progress layout. Before the menu exists it sets
	 * progressWhenReady instead, and onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clearing progressWhenReady too keeps a later onCreateOptionsMenu from starting the animation
	 * again.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Looks up the seek bar afresh on each call and enables it only while the service plays this
	 * activity's playlist. Max and total time come from the duration and progress from the
	 * position, with -1 meaning unknown and shown as "0:00".
	 */
	private void setupSeekBar() {
		// Set up seek bar so the SeekBar position matches the track position.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// While playing, progressUpdater is posted one second later and then reposts
					// itself every second as long as playback continues.
					if(audioService.isPlaying()) { // Is playing
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int seekPos, boolean fromUser) {
						// Only moves made by the user are handled; the service is asked to seek
						// only while it plays this playlist, but the time text follows the thumb
						// either way.
						if(fromUser && audioService != null) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(seekPos);
							}
							setCurrentTimeText(TimeFormatter.format(seekPos));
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
	 * The SAVE intent carries only the file name, so the playlist to save is handed to the manager
	 * through its static setter before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.action.SAVE", null, this,
				Audio292444_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio292444_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Carries the current track of the service's playlist over to the new playlist
	// and hands the new playlist to the service.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// If the service's list still matches the previous playlist, only the player state is
		// carried over. If it differs from it and is not the same as newPlaylist either, the
		// method returns without handing anything to the service.
		if(audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if(svcPlaylist != null) {
				Playlist.reset();
				if(!svcPlaylist.matches(playlist)) {
					if(!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item there is the item the service
					// is playing. Otherwise the playing item is searched in the new list, first
					// with indexOf and then by URI; for example, if the playing track sits at row
					// 5 of the new list, row 5 becomes current. An index that stays -1 leaves the
					// new list's cursor unchanged.
					int index = svcPlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							index = newPlaylist.indexOf(item);
							if(index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// Reached also when the lists match or the service has no playlist; with no
				// service playlist the new list is handed over with no state copied.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Event handlers

	// Required for PlaylistAdapter.ItemClickListener interface
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position >= 0) {
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Required for PlaylistAdapter.ContextMenuListener interface
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
		if(playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem item = playlist.getItem(selectedIndex);

			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, selectedIndex,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneMenuEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, selectedIndex,
						0, R.string.audio_context_menu_ringtone);
			}

			if(notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, selectedIndex,
						0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ALARM, selectedIndex,
						0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE, selectedIndex,
						0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: with the permission now granted, a pending
		// action continues to the storage check; otherwise the pending action is dropped. Every
		// result is also passed to the superclass.
		if(requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
			if(canWriteSettings()) {
				if(permissionRequestCode != -1 && permissionTrackIndex != -1) {
					ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Required for click event handler of the partial activity layout
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this, audioService.getClass());
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}

			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go through the service while it plays this playlist; otherwise
				// they only move the local cursor and redraw the rows, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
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
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes based on the stored value.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				Playlist.RepeatMode mode = loadRepeatMode();

				switch(mode) {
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

	/**
	 * Handles a row context menu choice; the item id is the row index, and -1 goes to the
	 * superclass, as does an unknown group. Ringtone-type actions first need write-settings
	 * access, then storage permission. Track info stores the item and opens the progress dialog,
	 * whose onPrepareDialog starts the fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedIndex = item.getItemId();
		AudioItem selectedItem;
		boolean success;
		if(selectedIndex != -1) {
			switch(item.getGroupId()) {
				case CONTEXT_MENU_RINGTONE:
					if(ringtoneMenuEnabled) {
						if(canWriteSettings()) {
							ensureStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE,
									selectedIndex);
						} else {
							requestWriteSettingsPermission(
									PERMISSIONS_REQUEST_SET_RINGTONE, selectedIndex);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if(notificationMenuEnabled) {
						if(canWriteSettings()) {
							ensureStoragePermission(
									PERMISSIONS_REQUEST_SET_NOTIFICATION, selectedIndex);
						} else {
							requestWriteSettingsPermission(
									PERMISSIONS_REQUEST_SET_NOTIFICATION, selectedIndex);
						}
					}
					break;
				case CONTEXT_MENU_ALARM:
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							ensureStoragePermission(
									PERMISSIONS_REQUEST_SET_ALARM, selectedIndex);
						} else {
							requestWriteSettingsPermission(
									PERMISSIONS_REQUEST_SET_ALARM, selectedIndex);
						}
					}
					break;
				case CONTEXT_MENU_SHARE:
					if(shareMenuEnabled) {
						Intent intent = null;
						if(playlist != null) {
							selectedItem = playlist.getItem(selectedIndex);
							if(selectedItem != null) {
								String listeningTo = describeItem(selectedItem);
								// Falls back to a listening-to text naming the app.
								if(listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to,
											AppInfo.getAppName(this, themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if(intent != null) startActivity(intent);
					}
					break;
				case CONTEXT_MENU_TRACK_INFO:
					if(playlist != null) {
						selectedItem = playlist.getItem(selectedIndex);
						if(selectedItem != null) {
							selectedItem.type.isLiveStream();
							pendingItem = selectedItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// Downloads through the bound cache service when there is one, otherwise by
				// starting AudioCacheService with a DOWNLOAD intent; this entry sets AUTOPLAY to
				// true, while the online-only entry below sends false. Live streams and items that
				// are not downloadable are skipped.
				case CONTEXT_MENU_OFFLINE_NEEDED: {
					if(playlist != null) {
						AudioItem track = playlist.getItem(selectedIndex);
						if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(track.uri, false, true);
							} else {
								Intent intent =
										new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
										track.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case CONTEXT_MENU_ONLINE_ONLY: {
					if(playlist != null) {
						AudioItem track = playlist.getItem(selectedIndex);
						if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(track.uri, false, false);
							} else {
								Intent intent =
										new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
										track.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if(playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(selectedIndex);
						if(track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				case CONTEXT_MENU_GOTO_TRACK_MENU_OPTION:
					playTrackAt(selectedIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_GOTO_TRACK_ACTIONBAR_BUTTON:
					playTrackAt(selectedIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PAUSE:
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					if(audioService != null && playlist != null &&
							(playlist.isSameAs(
							audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(
								new Intent(
										audioService.getPauseAction(), null, this,
										audioService.getClass()));
					}

					break;
				case CONTEXT_MENU_STOP:
					if(audioService != null && playlist != null &&
							(playlist.isSameAs(
									audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(
								new Intent(
										audioService.getStopAction(), null, this,
										audioService.getClass()));
					}
					break;
				case CONTEXT_MENU_RESTART: {
					if(audioService != null && playlist != null) {
						boolean refresh = false;
						// For the current track the service seeks to 0 and the cached progress is
						// reset; for any other row only the cached progress is reset, which needs
						// a bound cache service. The rows are redrawn only when something was
						// reset.
						if((playlist.isSameAs(
									audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))) {
							refresh = true;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setProgress(playlist.getUri(selectedIndex), 0);
							}
						} else if(cacheService != null) {
							refresh = true;
							cacheService.setProgress(playlist.getUri(selectedIndex), 0);
						}
						if(refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file through the bound service, or by starting
				// AudioCacheService with a DELETE intent.
				case CONTEXT_MENU_DELETE_FILE:
					if(playlist != null) {
						AudioItem track = playlist.getItem(selectedIndex);
						if(track != null) {
							if(cacheService != null) {
								cacheService.deleteCachedFile(track.uri);
							} else {
								Intent intent =
										new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
										track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			success = true;
		} else {
			success = super.onContextItemSelected(item);
		}

		return success;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio292444_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id given in its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();

			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}


		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; it is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeIndex == -1) themeIndex = AppInfo.getAppNameResId(this);

		boolean gettingTrackInfo = false;

		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			if(pendingItem != null) {
				gettingTrackInfo = true;
			}

			// The dialog fields are restored so onPrepareDialog can refill a track info dialog
			// that the framework shows again.
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		pendingRefresh = false;

		// A manager that is already loading or expanding will deliver the playlist by broadcast,
		// so no new request is made in that case.
		if(!Audio292444_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio292444_track_types,
					R.array.Audio292444_track_files);

			if(playlistExpandable) {
				refreshNeeded = true;

				// A max age of 0 is passed instead of 24 hours when a track info dialog was
				// showing or being fetched before recreation.
				long maxAge = (showingTrackInfo || gettingTrackInfo) ?
						0L : PLAYLIST_MAX_AGE_MILLISECS;

				startPlaylistLoad(maxAge);

			} else {
				// Non-expandable playlists are built synchronously from the four track resource
				// arrays with the stored modes and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = PLAYLIST_ID;
				Playlist.PlaylistExpander loaded = builder.withResources(this,
						R.array.Audio292444_track_files,
						R.array.Audio292444_track_titles,
						R.array.Audio292444_track_descriptions,
						R.array.Audio292444_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();

				refreshPlaylistView();
			}
		} else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio292444_track_types,
						R.array.Audio292444_track_files);

				// On a fresh start while the manager is busy, expandability is still worked out so
				// the refresh menu item matches.
				refreshNeeded = playlistExpandable;
			}

			// The playlist manager is already busy; its broadcast will deliver the playlist.
			if(Audio292444_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}


		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}

		// -1 means no loaded swatch, so the colours are derived from the theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch(dialogId) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);

				// Inflate the dialog layout.
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
								// The next track's info gets a fresh dialog.
								removeDialog(DIALOG_TRACK_INFO);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
								removeDialog(DIALOG_TRACK_INFO);
							}
						})
						.create();
				break;
			}

			case DIALOG_PROGRESS:
				dialog = new ProgressDialog(this);

				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	/**
	 * Pins the share item to the action bar with its icon when sharing is visible, and otherwise
	 * removes it. The refresh item is kept only when refreshNeeded; a refresh that began before
	 * the menu existed starts its animation here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareOptionVisible) {
			MenuItem item;
			item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running info fetch and drops the service reference; the binding itself is released
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	/**
	 * Handles the options menu. Share builds its text from the service's now-playing text, unless
	 * empty or equal to no_track, plus the URI of a remote item; without a track it describes the
	 * playlist's current item, and the app name is the last fallback. Refresh saves the list
	 * position and then re-expands the playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		int id = item.getItemId();
		switch(id) {
			case R.id.refresh:
				success = true;

				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				success = true;

				String shareText = "";
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to,
								title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						if(currentItem.isRemote()) {
							if(shareText.length() > 0) shareText += " ";
							shareText += currentItem.uri;
						}
					}
				} else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = describeItem(playlist.getCurrentItem());
					}
				}

				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getAppName(this, themeIndex));
				}
				Intent intent =
						new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			case R.id.stop:
				success = true;

				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				success = true;
				break;
			// The shuffle entries leave success false, so they are also passed to the superclass;
			// the repeat entries count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					success = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					success = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					success = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			default:
				break;
		}

		if(!success) {
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	/**
	 * Saving here keeps the list position and player state for the next refreshPlaylistView.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills a dialog before each showing. For track info, each of the artist, album, year, stream
	 * and description sections appears with its heading and divider only when its text is
	 * non-empty, and the title falls back to track_has_no_title. For the progress dialog it picks
	 * and starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		TextView textView;
		View heading;
		View line;

		if(dialogId == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() >
						0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);

						if(scrollView != null) {
							// Posted so the scroll runs after the current layout pass, once the
							// description's height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if(dialogId == DIALOG_PROGRESS) {
			// Use info from the selected playlist item to decide which task fetches
			// the track info: stream metadata, an asset file or a file/URL.
			final AudioItem item = pendingItem;

			if(item != null) {
				if(item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml gets empty stream info at once
					// instead of a new MetadataFetchTask.
					if(isHtmlChanged(item.uri)) {
						this.pendingItem = item;
						MetadataFetchTask.Listener listener = new Audio292444_StreamInfoListener(this, item);

						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}

				} else {
					this.pendingItem = item;
					TrackInfoCallback listener = new Audio292444_TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String trackFileName = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;

							// Assets sit under the playlist folder when one is set: folder "music"
							// and URI "a.mp3" open "music/a.mp3"; a null or empty folder opens
							// "a.mp3".
							String assetName = trackFileName;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								assetName = playlistFolder + '/' + trackFileName;
							}
							task.execute(new AssetFileDescriptor[]{
									getAssets().openFd(assetName)});
						} catch (IOException e) {
							e.printStackTrace();

							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog is posted with the item's own title and description.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio292444_TrackInfoFallback(this, item));
							}
						}
					} else {
						// Items that are neither live streams nor assets have their metadata read
						// from the URI by StreamMetadataTask.
						StreamMetadataTask task = new StreamMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed, with a toast, on a later turn of the message loop.
				if(handler != null) {
					handler.post(new Audio292444_TrackInfoErrorToast(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem optionsItem;
		SubMenu subMenu;
		MenuItem actionItem;

		optionsItem = menu.findItem(R.id.shuffle_mode);
		if(optionsItem != null) {
			subMenu = optionsItem.getSubMenu();
			if(subMenu != null) {
				actionItem = subMenu.findItem((loadShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(actionItem != null) {
					actionItem.setChecked(true);
				}
			}
		}

		optionsItem = menu.findItem(R.id.repeat_mode);
		if(optionsItem != null) {
			subMenu = optionsItem.getSubMenu();
			if(subMenu != null) {
				int menuItemId;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch(mode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all; break;
					default:
						menuItemId = R.id.repeat_mode_off; break;
				}
				actionItem = subMenu.findItem(menuItemId);
				if(actionItem != null) {
					actionItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs the pending action only when the first result is a grant; a denial or an empty result
	 * array does nothing. The pending state is cleared afterwards in every case, including codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch(requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE: {
				if(grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
				if(grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_SET_ALARM: {
				if(grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * For expandable playlists, refreshes the ad and acts on the manager's stored status: EXPANDED
	 * expands again, SAVED loads with the 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdHelper.refresh();
			// Get playlist status
			PlaylistStatus status = Audio292444_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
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
	 * pendingItem is written only when non-null, so its presence in onCreate means a fetch was in
	 * progress. The scroll offset is read from the live view only while the info dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player service unless it is bound or a bind is already in flight, registers each
	 * receiver only if it is not registered yet, and binds the cache service. onStop undoes each
	 * step and resets the guards.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter(
					"com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter ringtoneDownloadIntentFilter = new IntentFilter(
					"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			ringtoneDownloadIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");

			ringtoneDownloadIntentFilter.addCategory(
					Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver,
						ringtoneDownloadIntentFilter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Bind the cache service, which keeps each track's cache state
		if(!cacheBound) {
			// Set before binding, as for the player; onStop clears it after unbinding.
			cacheBound = true;
			// cacheBound is set before binding, and onStop clears it after unbinding.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		// onStop does not clear audioService, so on a restart this call can still use the service
		// reference from the earlier binding until the new connection arrives.
		setupSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable) {
			boolean saving = Audio292444_PlaylistManager.isSavingOrExpanding(this);

			if(!saving) {
				savePlaylist();
			}
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cache receiver goes and the cache service is unbound
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// The player connection starts the blinking again when the player is paused.
		if(blinkHandler != null) {
			blinkHandler.stop();
		}
		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int loadSwatch) {
		if(swatch != -1) {
			toolbarColor = swatch;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}

		}

		applyThemeColors(loadSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceStarted
	 * marks a bind request so onStart and playTrackAt do not request it twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The service instance is taken from the reference carried by the binder.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			setupSeekBar();

			// A paused player makes the current time blink.
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinkHandler != null) {
					blinkHandler.start();
				}
			}

			if(playlist != null && audioService != null) {

				Playlist svcPlaylist = audioService.getPlaylist();
				// A service that already holds this same, non-empty playlist keeps its own object,
				// which the activity and adapter then adopt along with its cursor and state. A
				// service with no playlist, or an empty one, receives this activity's list. A
				// different non-empty list is left in place, and the controls then stay disabled.
				if(svcPlaylist != null && svcPlaylist.size() != 0) {
					boolean match = playlist.isSameAs(svcPlaylist);
					if(match) {
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(svcPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if(pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// The indicators are refreshed from the stored modes after every connection.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheBinding pendingLoader;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Once connected, the cache service is asked to load the stored cache state file, and
			// the rows are synced.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.queueLoad("Audio292444_cache.dat");

			startCacheSyncTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Dropping the reference makes startCacheSyncTask return early until the next
			// connection.
			cacheService = null;
			pendingLoader = null;
		}
	};

	/**
	 * Follows player broadcasts, ignoring all of them unless the service is playing this
	 * activity's playlist. A state change updates buttons, seek bar, title and blinking, then
	 * redraws the rows and reruns the cache sync; position, now-playing and error broadcasts
	 * update the seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(isPlayingCurrentPlaylist()) {
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra(
							"com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra(
							"com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

					// A missing or unknown state name is ignored.
					AudioService.PlaybackState state;
					// valueOf throws for a null or unknown state name, and both cases end handling
					// of the broadcast.
					try {
						state = AudioService.PlaybackState.valueOf(stateName);
					} catch (RuntimeException e) {
						return;
					}
					switch (state) {
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkHandler != null) {
								blinkHandler.start();
							}
							break;
						case Playing: {
							setupSeekBar();
							updatePlayPauseButtons(true);

							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
						case Stopped:
							if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
							if(seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if(blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// A stopped player clears the title, unless it already shows the
							// no-track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");

							break;
						case Preparing: {
							if(audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if(seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						default:
							break;
					}

					RecyclerView.Adapter adapter =  recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// The current track's row follows the player's state
					startCacheSyncTask();
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						int seekPos = intent.getIntExtra(
								"com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra(
							"com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A non-empty text is blanked while the
					// service is stopped and the title is not no_track, matching the Stopped case
					// above.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra(
							"com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}

			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Follows the playlist manager. For LOADED and EXPANDED, the manager's playlist replaces the
	 * activity's, gets the stored modes, is merged with the service's, shown, and handed to the
	 * service when the service had no playlist or held the previous one. LOADED also saves and
	 * resets the seek bar; NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// match is computed before the playlist field is replaced, so it compares the
				// service with the previous playlist.
				boolean match = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist expandedPlaylist = Audio292444_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					savePlaylist();

					if(match) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					setupSeekBar();

					// A paused player on this playlist starts the blinking again after a load.
					if(audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// The playlist does not exist yet, so it has to be expanded.
				expandPlaylist();

			} else if("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean match = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist expandedPlaylist = Audio292444_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if(match) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh animation stops after every expansion broadcast, even when no
				// playlist was delivered.
				stopRefreshAnimation();
			}

			else if("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.jalrizo.bngjtdgjjdnme.Audio292444.PlaylistManager.broadcast.ERROR".equals(action)) {
				String infoCode = intent.getStringExtra(
						"com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
				if(infoCode != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect, stopping the animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(infoCode);
					switch(playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Redraws all rows on any status change, download or deletion broadcast from the cache
	 * service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's cache state changed: the rows show it
			if(recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs the CacheSyncTask over the playlist, replacing one that is still running.
	 */
	private void startCacheSyncTask() {
		// Nothing runs without a playlist or a bound cache service; cacheConnection and
		// refreshPlaylistView call this again once those are there.
		if(playlist == null || cacheService == null) {
			return;
		}
		if(cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Brings the cache service's entries in line with the files on disk and with the player, in
	 * the background, and redraws the rows on the UI thread when anything changed. The activity
	 * field must be set before execute, as startCacheSyncTask does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio292444 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified;

			// This brings cache entries in line with the files on disk and with the player. It
			// returns whether anything changed, so onPostExecute knows whether to redraw the list.
			// The loops stop early once the task is cancelled.
			// The service is read once, since onStop may clear the field while this runs.
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			if(activity.playlist != null && cacheService != null) {
				boolean cacheUsable = NetworkUtils.isCacheEnabled();
				boolean downloadQueuedItems = NetworkUtils.isDownloadAllowed();

				if(audioService != null) {
					boolean targetTrackPlaylist =
							activity.playlist.isSameAs(audioService.getPlaylist());

					// When the service plays another list, the current-track flag comes from
					// comparing with AudioItem.empty(), and the !targetTrackPlaylist test stops
					// PLAYING and STREAMING rows whatever that flag is.
					AudioItem targetItem = targetTrackPlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					modified = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean currentTrack = AudioItem.areSame(item, targetItem);

							if(cacheService.contains(uri)) {
								CacheItem cacheItem =
										cacheService.getItem(uri);

								// A finished entry stays finished only when caching is enabled and
								// its file exists; for example, a finished track whose file was
								// deleted is marked unfinished.
								if(cacheItem.finished &&
										!(cacheUsable && activity.isCachedFile(cacheService, uri))) {
									cacheService.setFinished(uri,
											false);
									modified = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when downloads are allowed
								// and the track can be downloaded and is not a live stream. A row
								// still marked PLAYING or STREAMING that is not the current track
								// is set to STOPPED.
								if(downloadQueuedItems &&
										state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri,
												false, false);
									}
								} else if((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!targetTrackPlaylist || !currentTrack)) {
									cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The current track's row gets STREAMING or PLAYING while the player
							// plays, depending on isStreaming, or PAUSED while it is paused; a
							// stopped player leaves the row's state as it was.
							if(targetTrackPlaylist && currentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					modified = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;

							// Without a player, only the finished flags are checked against the
							// files on disk.
							if(cacheService.contains(uri) &&
									cacheService.getItem(uri).finished &&
									!(cacheUsable && activity.isCachedFile(cacheService, uri))) {
								cacheService.setFinished(uri,
										false);
								modified = true;
							}
						}
					}
				}
			} else {
				if(activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				modified = false;
			}

			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object modified) {
			// Runs on the UI thread; a cancelled task never redraws.
			Boolean changed = (Boolean) modified;
			if(!this.isCancelled()) {
				if(changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * These flags decide which context menu entries appear and which selections are acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareOptionVisible = true;

	/**
	 * Moves the seek bar and time text to the service's position and reposts itself a second later
	 * while the service plays. The chain ends once playback stops or onStop clears seekBar; a -1
	 * position shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int seekPos = audioService.getPosition();

					if(seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Each run flips the current time view between visible and invisible: with blinkVisible false
	 * it hides the view and sets the flag, so the next run shows it again. The timer is started
	 * when playback pauses and stopped on play, stop and onStop, which also make the view visible
	 * again.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Toggles the current time view on each tick of the BlinkTimer.
			if(currentTimeView != null) {
				if(blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}

		}
	});
}
