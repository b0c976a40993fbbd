/*
 * Shows one playlist in a list with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService and per-track cache state through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by Audio292437_PlaylistManager. That manager reports back through broadcasts
 * that PlaylistManagerReceiver turns into an updated list and a synced service playlist. onStart
 * binds both services and registers the receivers, and onStop reverses each step, so every
 * service-dependent path checks its service reference for null. Shuffle and repeat modes live in a
 * named preferences file, and the list position lives in the activity's own preferences. Setting a
 * track as ringtone, notification or alarm sound walks the user through the write-settings screen
 * and the storage permission before it hands the track to SetRingtoneService.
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
import android.text.format.DateUtils;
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio292437 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog id of the indeterminate progress dialog shown while a track's info is fetched; once
	 * the fetch finishes, showTrackInfo removes it and shows DIALOG_TRACK_INFO in its place.
	 */
	private static final int MESSAGE_TRACK_INFO = 3;

	// Context menu group IDs
	private static final int RINGTONE_REQUEST = 1;
	/**
	 * Each context menu item's group id is the action and its item id is the track index.
	 * RINGTONE_REQUEST, NOTIFICATION_REQUEST and ALARM_REQUEST also serve as permission request
	 * codes, so onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	private static final int SHARE_REQUEST = 4;
	private static final int TRACK_INFO_REQUEST = 6;
	/**
	 * The groups from here down are dispatched in onContextItemSelected; onCreateItemContextMenu
	 * in this class adds only the track info, ringtone, notification, alarm and share groups.
	 */
	private static final int CACHE_AND_PLAY_REQUEST = 11;
	private static final int CACHE_REQUEST = 12;
	private static final int CANCEL_DOWNLOAD_REQUEST = 13;
	private static final int PLAY_REQUEST = 14;
	private static final int AUDIOCLIP_REQUEST = 15;
	private static final int PAUSE_REQUEST = 16;
	private static final int STOP_REQUEST = 17;
	private static final int RESET_REQUEST = 18;
	private static final int DELETE_CACHE_REQUEST = 19;

	// Private constants
	private static boolean debugEnabled = true;
	/**
	 * Name of the shared preferences file holding the shuffle and repeat modes; the list position
	 * and player state go to getPreferences instead.
	 */
	private static final String AUDIO_PREFERENCES_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
	/**
	 * File name passed to the playlist manager for every load, expand and save request, so all
	 * three act on the same stored playlist.
	 */
	private static final String PLAYLIST_NAME = "Audio292437_playlist.json";

	// Preference keys
	private static final String LIST_POSITION = "listIndex";
	/**
	 * Despite its name, this key stores the shuffle mode's enum name, written by setShuffleMode
	 * and read by loadShuffleMode.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Written together with CURRENT_TRACK by savePlaylistState into the activity's own
	 * preferences.
	 */
	private static final String LAST_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Handed to cacheService.queueLoad as soon as the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Audio292437_cache.dat";
	/**
	 * Joined as FOLDER + "/" + PLAYLIST_ID to form the expander path in both onCreate and
	 * expandPlaylist, so both build paths address the same playlist.
	 */
	private static final String FOLDER = "Audio292437";
	private static final String PLAYLIST_ID = "playlist_775021_703316_292437";

	// Saved instance state keys
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle key for pendingInfoItem; its presence on restore means a track info lookup was under
	 * way when the activity was torn down.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Bundle key that stores refreshAnimating, so a refresh animation requested before the menu
	 * existed still starts after recreation.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Private variables
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Last toolbar swatch color, also applied as the background of the music controls in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Text last shown in the track title view, kept even when the view is missing so it can be
	 * saved and restored. The Stopped and now-playing handlers compare it against the no_track
	 * string.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; it stays null until the
	 * first connection, which is why each use is guarded.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true in onStart before bindService returns, and cleared in onStop after unbindService,
	 * so a second onStart never binds twice.
	 */
	private boolean cacheServiceBound;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one reconciliation task runs; startCacheTask cancels the old one before it starts a
	 * new one, and onStop cancels it.
	 */
	private CacheUpdateTask cacheTask;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled from the trackInfo fields in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * The track info dialog's content is kept in these fields rather than only in views, so
	 * onSaveInstanceState can store it and onCreate can rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info was requested. It is set before showDialog(MESSAGE_TRACK_INFO) because
	 * onPrepareDialog reads it to start the fetch, and it is cleared when results arrive or the
	 * lookup is cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and nulled by showTrackInfo and clearTrackInfoTask.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a live stream's uri before a status page fetch. Being volatile, a write
	 * from any thread is seen by the main-thread reads in isDifferentFromLastHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need expanding by the playlist manager; it chooses between
	 * loading or expanding through the manager and building the playlist directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * refreshPending, when true, makes the next service connection or adapter refresh start track
	 * 0, and onCreate resets it to false. retainingConfig is set in
	 * onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean refreshPending, retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshAnimating records that an animation was requested while refreshMenuItem was still
	 * null. needRefreshAction decides whether the Refresh menu item is kept.
	 */
	private boolean refreshAnimating, needRefreshAction;
	/**
	 * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it,
	 * and it is saved across recreation.
	 */
	boolean showingTrackInfo;

	// This is the playlist requested and returned from a PlaylistManager task
	private Playlist playlist;
	/**
	 * Only ever nulled here, in cacheConnection's onServiceDisconnected.
	 */
	private CacheBinding cacheServiceHolder;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * -1 until onCreate looks up the app name resource, which the share fallback text uses.
	 */
	int appNameResId = -1;
	/**
	 * The ringtone request in flight and its track index; -1 in either means none. They must
	 * survive the rationale dialog and the trip to the system settings screen, so every exit path
	 * resets both to -1.
	 */
	private int pendingPermissionRequest = -1, pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Placeholder until applyThemeColors, called at the end of onCreate, replaces it from the
	 * theme or the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound and serviceStarted keep onStart and playTrackAt from binding twice. The enabled
	 * flags decide which sound and share entries the context menu offers and whether their actions
	 * run.
	 */
	private boolean serviceBound = false, serviceStarted = false, ringtoneEnabled = true;
	private boolean notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuShown = true;
	/**
	 * Phase of the paused-time blink; each BlinkTimer tick shows the time when true and hides it
	 * when false, then flips the flag.
	 */
	private boolean blinkOn = false;
	/**
	 * Created during activity construction on the main thread, so posted runnables such as
	 * showTrackInfo's run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Connection to {@link AudioService}.
	 */
	private ServiceConnection audioServiceConnection = new android.content.ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder carries a reference to the running service; audioService must be set
			// before updateSeekBar, which reads it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			shouldLogSeekBar();

			// A service that was already paused when we connect resumes the blinking time display.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) blinkHandler.start();
			}

			// If the service already holds a non-empty playlist that isSameAs ours, the activity
			// adopts the service's instance so both share the current index and state. Otherwise
			// the service is given our playlist.
			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// shouldResumePlayback always returns false, so auto-play is switched off
						// here.
						audioService.setAutoPlay(shouldResumePlayback());
						shouldResumePlayback();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// The service has no playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(shouldResumePlayback());
				}
				shouldResumePlayback();

				// Set when a refresh asked for playback before the service was bound; playback
				// starts at the first track and the request is cleared.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Make sure the shuffle and repeat indicators are up to date
			updateShuffleIndicator(loadShuffleMode());
			// Indicators reflect the persisted modes, not the service's, so they match what
			// onClick will toggle from.
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; the audioService field keeps its value until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to {@link AudioCacheService}.
	 */
	private ServiceConnection cacheConnection = new android.content.ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Asks the cache service to load its stored cache index before the first
			// reconciliation pass runs.
			cacheService.queueLoad(CACHE_FILENAME);
			shouldResumePlayback();

			// Reconciles each row's cache state now that a cache service exists; startCacheTask
			// does nothing while the playlist is still null.
			startCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
			cacheServiceHolder = null;
			shouldResumePlayback();
		}
	};

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Starting with blinkOn false, the first tick hides the time and the next shows it,
			// giving an on/off blink at the BlinkTimer's rate.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has no position. The bar is still given
					// the value, but the time text falls back to 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The runnable reschedules itself one second ahead only while playing, so a
					// pause or stop ends the loop; updateSeekBar posts it again when playback
					// resumes.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					shouldLogSeekBar();
				}
			}
		}
	};

	// Fixed flags; several callers only query them.
	private static boolean shouldLogPlayback() {
		return true;
	}

	private static boolean shouldLogSeekBar() {
		return false;
	}

	private static boolean shouldLogNowPlaying() {
		return true;
	}

	/**
	 * Always false; every setAutoPlay(shouldResumePlayback()) call therefore disables auto-play.
	 */
	private static boolean shouldResumePlayback() {
		return false;
	}

	/**
	 * Construct an item's title text in a standard way for use in the Share menu item.
	 *
	 * @param item The instance of {@link AudioItem} whose title to build.
	 * @return The item title, formatted like "Title (Artist, Album, Year)".
	 */
	private String buildTrackTitle(AudioItem item) {
		String result = "";

		// A null item yields the listening_to text with an empty argument.
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				result = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one of artist, album or year is present.
				// For title "Song", artist "A", no album and year "1999", the result is "Song (A,
				// 1999)", and with only an album "B" it is "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";

					if (hasArtist) {
						result += artist;

						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;

						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}

					result += ")";
				}

				// Remote items add their uri after a space, so the shared text carries a playable
				// link.
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				// An untitled item falls back to its uri alone, with no parentheses.
				if (item.uri != null && item.uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		// The assembled text is wrapped in the listening_to format, so the return value is never
		// just the bare title.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Request permission to write to external storage, which is required to create ringtone files,
	 * then set the ringtone if it is granted.
	 *
	 * @param requestCode The pending request code.
	 * @param trackIndex  The index of the track to use.
	 */
	private void requestStorageAndSetRingtone(int requestCode, int trackIndex) {
		// The request is stored first so the dialog callbacks and onRequestPermissionsResult,
		// which have no parameters for it, can finish the job later.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionStatus = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the permission, either a rationale dialog is shown first or the system request
		// is made directly. The answer arrives in onRequestPermissionsResult under the same
		// request code.
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display rationale for why we need permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						// On confirm, perform the request
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog attaches this one listener to both buttons, so
								// which tells OK apart from Cancel.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Clear the pending request, if any
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission. Android calls
										// onRequestPermissionsResult() with the answer.
										ActivityCompat.requestPermissions(
												Audio292437.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						// On cancel, clear the pending request, if any
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission was granted, so we can create the ringtone directly
			switch (requestCode) {
				case RINGTONE_REQUEST:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Start a background task to load the saved playlist.
	 *
	 * @param maxAge The maximum age in milliseconds of a saved playlist to load.
	 */
	private void loadPlaylist(long maxAge) {
		// Explicit intent to the playlist manager service. Its answer comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.action.LOAD",
				null, this, Audio292437_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		// onCreate passes 86400000 ms (24 hours) normally, or 0 when a track info dialog is being
		// restored.
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Show the track info dialog box for the given parameters.
	 *
	 * @param item The instance of {@link AudioItem} containing the info to display.
	 * @param info An instance of {@link StreamInfo} associated with this track.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {

		// Clear the possibly just-completed task
		pendingTask = null;
		// The lookup is over, so a later onSaveInstanceState stores no pending item and recreation
		// starts no new fetch.
		pendingInfoItem = null;

		if (handler != null) {
			// Posted to the main handler so dialogs are touched on the UI thread and after the
			// caller returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing the progress dialog by id destroys it, so the next lookup gets a
					// fresh one.
					removeDialog(MESSAGE_TRACK_INFO);

					String newline = System.getProperty("line.separator");

					// StreamInfo.empty() is compared by reference and marks a stream with no
					// readable status; such streams show only the item title.
					if (info != null && info != StreamInfo.empty()) {
						// A stream whose status reports a song title shows it after a blank line,
						// for example "Radio One", a blank line, then "Some Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds the status block one line at a time: online or offline, current
						// and unique listeners, peak, maximum and bitrate, each from a format
						// string resource.
						trackInfoShoutcast =
								(info.online != 0 ? getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) + newline +
										getString(R.string.metadata_current_listeners,
												info.currentListeners, info.uniqueListeners) + newline +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
										getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
										getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for every track shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Each new dialog opens scrolled to the top; only a restored dialog keeps a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog calls onPrepareDialog, which copies the trackInfo fields into the
					// views, so the fields must be set before this call.
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Display the current shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE keeps the current drawable and highlights it with primaryColor; SEQUENTIAL
			// and any other mode restore the shuffle icon in the dimmer accentColor.
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the shuffle mode for playing the playlist.
	 *
	 * @param mode    The shuffle mode to set.
	 * @param message A message to show in a toast, or null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		// Set the shuffle mode in our local playlist
		if (playlist != null) {
			// Turning shuffle on reshuffles the local playlist immediately, so the new order
			// applies to the next advance.
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the shuffle mode in the service's playlist as well
		Playlist shuffled = null;
		// The service may hold a different Playlist instance, so its mode is set as well.
		if (audioService != null) {
			shuffled = audioService.getPlaylist();
		}

		if (shuffled != null) {
			shuffled.shuffleMode = mode;

			// The service's list is reshuffled only when its order differs from the just-shuffled
			// local list, or when there is no local list, so a shared instance is not shuffled
			// twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If playing a different playlist than our local one, reshuffle it
				if (playlist != null ? !shuffled.hasSameOrder(playlist) : true) {
					shuffled.shuffle();
				}
			}
		}

		// Update the button icon
		updateShuffleIndicator(mode);

		// commit writes synchronously, so loadShuffleMode sees the new mode at once, for example
		// on the next toggle in onClick.
		SharedPreferences preferences = getSharedPreferences(
				AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_MODE, mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Display the given repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			// OFF uses the plain icon in accentColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
			// the plain icon, both in primaryColor.
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// An ImageView holds one color filter, so the filter set on the next line
					// replaces this one and primaryColor is what shows.
					int currentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatImage.setColorFilter(currentColor);
					repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the repeat mode for playing the playlist.
	 *
	 * @param mode    The repeat mode to set.
	 * @param message A message to show in a toast, or null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// The mode is pushed to the service and the local playlist separately because they may be
		// different instances.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences(
				AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE, mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows an alert dialog with the given prompt and options.
	 *
	 * @param prompt   The dialog prompt.
	 * @param listener The listener for the dialog buttons.
	 * @param cancel   The listener for cancelling the dialog.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancel) {

		// The same click listener serves OK and Cancel. Back or touching outside goes to the
		// cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}

	/**
	 * Show or hide the Play and Pause buttons according to whether or not the current playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// Pause shows only when playback is running and the service is playing this activity's
		// playlist; in every other case Play shows.
		boolean currentPlaylist = playing && isPlayingCurrentPlaylist();

		// Views are looked up lazily and cached in fields; onCreate may already have found them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns whether the cached file of the given URI exists.
	 */
	private boolean cacheFileExists(AudioCacheService cacheService, String uri) {
		// Existence is checked at the path the cache service maps the uri to. A null service, a
		// null uri or an empty uri all give false.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Ends the track info lookup: the task is done. (AudioMetadataCallback and AudioReloadTask
	 * call it as the dialog's progress ends.)
	 */
	void clearTrackInfoTask() {
		pendingTask = null;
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
	 * Returns whether the given stream differs from the last one whose status page could not be read.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		// A null uri gives false, and so does the uri of the stream whose status page last failed,
		// so that stream is not fetched again.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Ask the user to allow this app to modify system settings, then set the ringtone.
	 *
	 * @param requestCode The pending request code.
	 * @param trackIndex  The index of the track to use.
	 */
	private void requestWriteSettingsAndSetRingtone(int requestCode, int trackIndex) {
		// Stored before the dialog so onActivityResult can resume the request after the user
		// returns from the system settings screen.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				// On confirm, open system settings
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Clear the pending request, if any
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the write-settings screen for this package. The result
								// arrives in onActivityResult under request code 50, which then
								// continues with the storage permission step.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				// On cancel, clear the pending request
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Make the service's playlist follow the given newly loaded one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. With a service that has no playlist
		// yet, the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// If the service is not playing the old local playlist, it is replaced only when
				// it isSameAs the new one. Otherwise the method returns and the service keeps the
				// other list it is playing.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the current track selected in the new copy of the playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if the item there is still the
					// service's current item. Otherwise the track is found again in the new list
					// by item, then by uri. For example, a current track at index 3 that moved to
					// 5 gets index 5.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that could not be found (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list inherits the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Convenience method for multiple calls to toast.
	 *
	 * @param message The message to display.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Null or empty messages are ignored; the toast is created once, with empty text, then
			// reused.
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
	 * Display the total time.
	 *
	 * @param time The time to display.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// The track index is stored as each item's id, so onContextItemSelected recovers the track
		// from item.getItemId().
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(TRACK_INFO_REQUEST, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Show menu item(s) according to player setting.
			if (ringtoneEnabled && hasTelephony()) {
				// The ringtone entry needs both the setting and telephony, since a ringtone is
				// useless without a phone.
				contextMenu.add(RINGTONE_REQUEST, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(NOTIFICATION_REQUEST, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(ALARM_REQUEST, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(SHARE_REQUEST, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns the name of this activity's analytics event.
	 */
	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio292437_activity_title);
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
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsAndSetRingtone uses for the write-settings
		// screen.
		switch (requestCode) {
			case 50:
				// When returning from Settings, continue the original request if allowed.
				if (canWriteSettings()) {
					// With write access now granted, the stored request continues to the storage
					// permission step; if the user declined, the request is dropped.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						requestStorageAndSetRingtone(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		if (v != null) {
			switch (v.getId()) {

				// Play hands our playlist to the service and starts it at the playlist's current
				// index, or 0 without a playlist, with player type 0.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						int index = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// When the service is playing this playlist, it moves to the previous track.
					// Otherwise only the local cursor moves and the rows redraw to show it.
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					// Toggle shuffle mode
					Playlist.ShuffleMode mode = loadShuffleMode();
					// The toggle starts from the persisted mode rather than the playlist field, so
					// it stays correct before any playlist has loaded.
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Cycle repeat mode
					Playlist.RepeatMode repeatMode = loadRepeatMode();
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
					// toast for each step.
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// The item id carries the track index from onCreateItemContextMenu; an id of -1 is left to
		// the superclass.
		int groupItemIndex = item.getItemId();
		if (groupItemIndex != -1) {

			Intent intent;

			// The group ID tells which action was chosen; the item ID is the track index.
			switch (item.getGroupId()) {

				case RINGTONE_REQUEST:
					if (ringtoneEnabled) {
						// Creating a sound file needs write-settings access first, then storage
						// permission. Without the first, the user is sent to settings before the
						// storage step.
						if (canWriteSettings()) {
							requestStorageAndSetRingtone(RINGTONE_REQUEST, groupItemIndex);
						} else {
							requestWriteSettingsAndSetRingtone(RINGTONE_REQUEST, groupItemIndex);
						}
					}
					break;

				case NOTIFICATION_REQUEST:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetRingtone(NOTIFICATION_REQUEST, groupItemIndex);
						} else {
							requestWriteSettingsAndSetRingtone(NOTIFICATION_REQUEST, groupItemIndex);
						}
					}
					break;

				case ALARM_REQUEST:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetRingtone(ALARM_REQUEST, groupItemIndex);
						} else {
							requestWriteSettingsAndSetRingtone(ALARM_REQUEST, groupItemIndex);
						}
					}
					break;

				case SHARE_REQUEST:
					if (shareEnabled) {
						if (playlist != null) {
							// Sharing sends plain text built by buildTrackTitle, or an error toast
							// when there is no playlist or item.
							AudioItem sharedItem = playlist.getItem(groupItemIndex);

							if (sharedItem != null) {
								String title = buildTrackTitle(sharedItem);

								// Falls back to the listening_to text with the app name when the
								// title came out empty.
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case TRACK_INFO_REQUEST:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(groupItemIndex);

						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is remembered before the progress dialog is shown, because
							// onPrepareDialog for MESSAGE_TRACK_INFO starts the fetch from it.
							pendingInfoItem = audioItem;
							showDialog(MESSAGE_TRACK_INFO);
						}
					}
					break;

				case CACHE_AND_PLAY_REQUEST:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(groupItemIndex);

						// Only downloadable, non-live items are cached. With the cache service
						// bound it is called directly; otherwise a DOWNLOAD intent starts it with
						// the uri and the auto-play flag.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case CACHE_REQUEST:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(groupItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case CANCEL_DOWNLOAD_REQUEST:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(groupItemIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case PLAY_REQUEST:
					playTrackAt(groupItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case AUDIOCLIP_REQUEST:
					playTrackAt(groupItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PAUSE_REQUEST:
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(groupItemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case STOP_REQUEST:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(groupItemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case RESET_REQUEST:
					if (audioService != null && playlist != null) {
						boolean changed;
						// Reset rewinds the service when the row is the current track, and clears
						// the stored progress through the cache service when one is bound. The
						// rows redraw only if something changed.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(groupItemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(groupItemIndex), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(groupItemIndex), 0);
							changed = true;
						} else {
							changed = false;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				case DELETE_CACHE_REQUEST:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(groupItemIndex);

						if (audioItem != null) {
							// With the cache service bound the file is deleted directly; otherwise
							// the service is started with a DELETE intent for the uri.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio292437_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			// The controls layout is inflated into the stub, and the stub is hidden if inflation
			// yields no view.
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
		// controls only need this activity as their click listener.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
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

		// Set up the RecyclerView with a linear layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip relayout when only row contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// Restore state
		boolean restoringTrackInfo;
		// On recreation the dialog content, status text and refresh flags come back from the
		// bundle before the playlist is requested.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved pending item or an open dialog means track info was in progress, which
			// changes the max age passed to loadPlaylist below.
			restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// The saved status text goes straight back into the title view.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		// A fresh activity never starts with a pending auto-play.
		refreshPending = false;

		// When the manager is idle, the playlist is requested now. When it is busy, its broadcast
		// will deliver the playlist to PlaylistManagerReceiver.
		if (!Audio292437_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio292437_track_types,
							R.array.Audio292437_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Loads a saved playlist no older than a day, or passes 0 while restoring track
				// info. Either result arrives as a broadcast.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// All tracks are defined statically, so build the playlist directly
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable tracks are all known from resources, so the playlist is built
				// synchronously with the persisted modes and shown at once.
				expander.path = FOLDER + "/" + PLAYLIST_ID;
				expander = expander.withResources(this,
						R.array.Audio292437_track_files, R.array.Audio292437_track_titles,
						R.array.Audio292437_track_descriptions, R.array.Audio292437_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}

		} else {

			// Flags are recomputed only on a fresh start; after recreation they came from the
			// bundle above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio292437_track_types,
								R.array.Audio292437_track_files);
			}

			// A refresh already under way shows its animation, which is deferred if the menu is
			// not built yet.
			if (Audio292437_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Fills the ad container in the layout.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		ProgressDialog dialog;

		switch (id) {

			case DIALOG_TRACK_INFO:
				// The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
				// reach its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing removes the dialog, so the next lookup builds a new one
								// instead of reusing this view.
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

			case MESSAGE_TRACK_INFO:
				// Indeterminate, because the fetch reports no progress, only completion.
				dialog = new ProgressDialog(this);
				result = dialog;

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and forgets the item, so no result
						// can reopen a dialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingInfoItem = null;
							removeDialog(MESSAGE_TRACK_INFO);
						}
					}
				});
				break;

			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar when shown, and removed from the menu otherwise.
		if (shareMenuShown) {
			MenuItem item;

			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The Refresh item is kept in a field so startRefreshAnimation can swap in a progress
		// view. An animation requested before the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base activity's overload that takes the inflater; false is passed through
		// unchanged.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Stops an info fetch so its result cannot reach a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so the refreshed list can scroll
				// back to it.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;

			case R.id.share:
				Intent intent;
				String title = "";
				// With a track in the service, the share text is the now-playing text, unless that
				// is the no_track text, plus the uri for remote items. Otherwise the playlist's
				// current item is used.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildTrackTitle(playlist.getCurrentItem());
				}

				// An empty title falls back to the listening_to text with the app name.
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle entries return false after acting, so the superclass also gets to
				// handle the item.
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				result = false;
				break;
		}

		// Items not handled here, or marked false above, go on to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position on every pause, so a return to the list restores it.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View view;

		switch (id) {

			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (!showingTrackInfo || trackInfoView == null) break;

				TextView tv;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section's heading, divider line and text are shown together when its value
				// is non-empty and hidden together otherwise; the same pattern repeats for album,
				// year, status and description.
				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// The status section holds the listener summary built in showTrackInfo and is
				// empty for everything but readable live streams.
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Scrolling is posted so it runs after layout; before layout the
							// scroll view has no content height to scroll to.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				break;

			case MESSAGE_TRACK_INFO:
				// Runs each time the progress dialog is shown. It starts the fetch that matches
				// the item's kind, or shows a toast when no item is pending.
				final AudioItem infoItem = pendingInfoItem;
				if (infoItem != null) {
					// Live streams fetch the server's status page unless this uri last failed, in
					// which case the dialog opens at once with the item title only.
					if (infoItem.type.isLiveStream()) {

						// Live streams: read the server's status page
						if (isDifferentFromLastHtml(infoItem.uri)) {
							pendingInfoItem = infoItem;
							AudioInfoListener listener = new AudioInfoListener(this, infoItem);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							pendingTask = task;
							task.execute(infoItem.uri);
						} else {
							showTrackInfo(infoItem, StreamInfo.empty());
						}
					} else {
						pendingInfoItem = infoItem;

						AudioMetadataCallback callback = new AudioMetadataCallback(this, infoItem);

						// Asset tracks are read through a file descriptor from the app's assets,
						// with the playlist folder, if set, prepended to the uri.
						if (infoItem.isAsset()) {

							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;

							// Compute file descriptor from path and folder
							try {
								String path = infoItem.uri;
								String folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								// openFd throws IOException for a missing or unreadable asset,
								// which the catch below handles.
								AssetFileDescriptor afd = getAssets().openFd(path);

								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();

								// On failure the lookup is cleared, and AudioReloadTask is posted
								// to run on the main thread after this method.
								pendingTask = null;
								pendingInfoItem = null;

								if (handler != null) {
									handler.post(new AudioReloadTask(this, infoItem));
								}
							}
						} else {
							// Other non-live tracks have their metadata read from the uri by
							// StreamMetadataTask.
							StreamMetadataTask task = new StreamMetadataTask(callback);
							pendingTask = task;
							task.execute(infoItem.uri);
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed, with a toast.
					if (handler != null) {
						handler.post(new AudioToastTask(this));
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Checks the menu items of the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int id;

				// The submenu check marks follow the persisted modes; a mode that is not
				// SEQUENTIAL checks the shuffle-on item.
				Playlist.ShuffleMode mode = loadShuffleMode();
				id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;

				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Sets the requested ringtone if storage permission was granted, then clears the pending request.
	 *
	 * @see #requestStorageAndSetRingtone(int, int)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Only a non-empty result whose first entry is granted sets the sound. The pending
			// index chosen before the request identifies the track.
			case RINGTONE_REQUEST:
				// An empty result means the request was interrupted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Every outcome clears the pending request, so a later result cannot reuse a stale track
		// index.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked on restart. An EXPANDED status triggers a fresh
		// expansion, and SAVED reloads a copy at most a day old.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio292437_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * {@inheritDoc}
	 * <p>
	 * Sets the retainingConfig flag to true.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The pending item is stored only while a lookup is in progress, and its presence in
		// onCreate signals that state.
		if (pendingInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise
		// nothing is stored under that key and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Start the audio service so it can keep playing in the background
		if (!serviceBound && !serviceStarted) {
			// Set before binding so a second onStart or playTrackAt before the connection arrives
			// does not bind again. The START intent with BIND_AUTO_CREATE creates the service if
			// it is not running.
			serviceStarted = true;
			Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// it, so each start registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listens for every playlist manager outcome: loaded, not loaded, saved, expanded and
		// error.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Bind the cache service, which keeps each track's cache state
		if (!cacheServiceBound) {
			// Set before binding, as for the player; onStop() clears it after unbinding.
			cacheServiceBound = true;
			// Binding only, so the cache service lives while this activity is started.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for cache state broadcasts
		if (audioCacheServiceReceiver == null) {
			// Any cache status change, finished download or deletion redraws the rows.
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}

		// While audioService is still null this disables the seek bar; the service connection
		// calls updateSeekBar again once bound.
		updateSeekBar();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * If this playlist is expandable, makes sure it is saved to storage.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio292437_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The reconciliation task is cancelled before the cache service is unbound, since it reads
		// that service.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceStarted is cleared with the binding so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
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
		// Unregister the cache receiver and unbind the cache service
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The cache service reference is dropped with the binding, so later cache actions fall
		// back to starting the service by intent.
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		// Stopping the blink leaves the time visible for when the activity returns.
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Nulling the cached views makes updateSeekBar refetch the title on return, and makes a
		// pending progressUpdater run stop touching the seek bar.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int toolbarTitleTextColor) {
		// -1 means no swatch was found, so only the text colors are reapplied.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(toolbarTitleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Broadcast receiver for status updates from {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both ringtone outcomes are received but produce no visible feedback.
			if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Not displaying a toast
			} else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {
				// Not displaying a toast
			}
		}
	}

	/**
	 * Broadcast receiver for handling the PlaylistManager status broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean wasPlayingCurrent;

			if ("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced: true when the service has no playlist
				// or is playing the old local one, meaning it should follow the new copy.
				wasPlayingCurrent = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				// Keep the user's shuffle and repeat modes
				Playlist.RepeatMode repeat = loadRepeatMode();
				// The persisted modes override whatever modes the loaded playlist carried.
				Playlist.ShuffleMode shuffle = loadShuffleMode();

				// The manager hands the playlist over through a static field rather than the
				// broadcast.
				Playlist tempList = Audio292437_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// The service is synced first and the rows are rebuilt from the same instance,
					// so the current track highlight matches what the service plays.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// The loaded playlist, now carrying the user's modes, is written back through
					// the manager.
					savePlaylist();

					if (wasPlayingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					shouldLogPlayback();
					updateSeekBar();
					shouldLogSeekBar();

					// A paused service playing this list resumes the blinking time display.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) blinkHandler.start();
					}
					shouldResumePlayback();
				}
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so build it again
				expandPlaylist();
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except nothing is saved here; expandPlaylist already asks
				// the manager to save after expanding.
				wasPlayingCurrent = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();

				Playlist tempList = Audio292437_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (wasPlayingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldResumePlayback();
				}

				// The refresh animation stops whether or not the manager delivered a playlist.
				stopRefreshAnimation();
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// triggers a response, which ends the refresh animation.
				String status = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {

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

	/**
	 * Broadcast receiver for status updates from {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			shouldResumePlayback();
			// A track's cache state changed: the rows show it
			if (recyclerView != null) {
				// Cache changes can touch any row, so the whole list is redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Broadcast receiver for handling the {@link AudioService} status broadcasts.
	 * <p>
	 * Broadcasts are ignored unless this activity's playlist is the one playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service is playing this activity's
			// playlist.
			if (isPlayingCurrentPlaylist()) {
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; any other is ignored.
					AudioService.PlaybackState state;
					// valueOf throws for a null or unknown name, and both exceptions are
					// RuntimeExceptions, so such broadcasts end here.
					try {
						state = AudioService.PlaybackState.valueOf(stateName);
					} catch (RuntimeException e) {
						return;
					}

					switch (state) {
						// Preparing shows the new track's title and the pause button, and resets
						// the time to 0:00 with the blink stopped.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Stopped resets the bar and time, shows Play, and clears the title unless
						// it already reads no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing restarts the once-a-second progress updates through
						// updateSeekBar and keeps the time steadily visible.
						case Playing:
							shouldLogPlayback();
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHandler != null) {
								blinkHandler.start();
							}
							break;
						default:
							break;
					}
					// Each state change redraws the rows and reconciles cache states, so the
					// current track's row shows playing, paused or stopped.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
					// The current track's row follows the player's state
					startCacheTask();
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
					// Seek broadcasts move the bar and time directly, without waiting for the next
					// progress tick.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						shouldLogSeekBar();
					}
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					shouldLogNowPlaying();
					String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A non-empty text is blanked when the service
					// is stopped and the title already shows something other than no_track, so a
					// cleared title stays cleared.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						// Once stopped, keep the title cleared
						if (audioService == null || (audioService
								.getState() != AudioService.PlaybackState.Stopped ||
								statusText == null ||
								statusText.equals(getString(R.string.no_track)))) {
						} else {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
					// Set the text but don't display the error message dialog box
					String errorText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
					// Errors replace the title text only when an error message is supplied.
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the player.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {

		/**
		 * Set by startCacheTask before execute; the background pass reads the activity's playlist
		 * and services through it.
		 */
		Audio292437 audio;

		@Override
		protected Boolean doInBackground(Object[] objects) {
			boolean changed;

			// Each activity field is read once, so this pass works on one consistent set.
			Playlist list = audio.playlist;
			AudioCacheService cache = audio.cacheService;
			AudioService player = audio.audioService;

			if (list != null && cache != null) {
				// Both network settings are read once per pass, so every row is judged by the same
				// policy.
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

				if (player != null) {
					boolean currentPlaylist = list.isSameAs(player.getPlaylist());

					// Outside the current playlist no row is current, because AudioItem.empty() is
					// compared instead of the service's track.
					AudioItem currentTrack = currentPlaylist ? player.getCurrentItem() : AudioItem.empty();

					int count = list.size();
					changed = false;
					// Each row checks isCancelled, so a replaced task stops promptly.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean current = AudioItem.areSame(item, currentTrack);

							if (cache.contains(uri)) {
								CacheItem cacheItem = cache.getItem(uri);

								// Drop cache entries whose file is gone or that may not be used
								if (cacheItem.finished && (!cacheEnabled || !audio.cacheFileExists(cache, uri))) {
									cache.setFinished(uri, false);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading when downloads are allowed, but
								// live streams and non-downloadable items are skipped.
								if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !current)) {
									// Only the service's current track may stay PLAYING or
									// STREAMING; any other row in those states is set to STOPPED.
									cache.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged otherwise.
							if (currentPlaylist && current) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cache.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cache.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (player.isPaused()) {
									cache.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No service, no current playlist
					int count = list.size();
					// Without a player, only stale finished flags are cleared.
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (cache.contains(uri) && cache.getItem(uri).finished
									&& (!cacheEnabled || !audio.cacheFileExists(cache, uri))) {
								cache.setFinished(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (audio.playlist != null) {
					AudioCacheService service = audio.cacheService;
				}
				changed = false;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The rows redraw only when this pass changed something and was not replaced by a
			// newer one.
			if (!isCancelled() && changed && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns a user-friendly name for the ringtone type.
	 *
	 * @param type The ringtone type, such as TYPE_NOTIFICATION.
	 * @return The user-friendly form of the ringtone type.
	 */
	private String getRingtoneTypeName(int type) {

		String result;

		// Only the three RingtoneManager types have names; any other value throws.
		switch (type) {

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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * Show the given status text in the track title view.
	 */
	private void setTrackTitle(String trackTitle) {

		// statusText is recorded even when the view is missing, so saving state and the Stopped
		// check still see the latest text.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Asks the playlist manager to build the playlist again and animates the Refresh menu option.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio292437_PlaylistManager.class);

		// The builder gets only the path, modes and class name; the track resource ids travel in
		// the intent extras for the manager to expand.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = FOLDER + "/" + PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();

		// Hand the playlist to the manager for expansion
		Audio292437_PlaylistManager.setCurrentPlaylist(builder.build());

		// The expansion inputs are resource array ids for the files, titles, descriptions and
		// types, so the manager reads the same arrays onCreate would.
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio292437_track_files);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio292437_track_titles);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio292437_track_descriptions);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio292437_track_types);

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		// The manager saves the expanded result itself, which is why PLAYLIST_EXPANDED handling
		// does not call savePlaylist.
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives, or
		// onStop.
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list and restores the saved list position.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView != null) {
			// The adapter is created once, with this activity as its click and context menu
			// listener, and later refreshes only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio292437));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Scrolls back to the position saved by savePlaylistState, or to the top if none
				// was saved.
				int position = settings.getInt(LIST_POSITION, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				boolean servicePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// A pending refresh starts track 0 only when the service is stopped, or paused on
				// some other playlist, so it never interrupts this list's own paused track.
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylist)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
		// The new playlist's rows get their cache states
		startCacheTask();
	}

	/**
	 * Runs the CacheUpdateTask over the playlist, replacing one that is still running.
	 */
	private void startCacheTask() {
		// Without a playlist or a cache service there is nothing to reconcile.
		if (playlist == null || cacheService == null) {
			return;
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// A new task object each time, since an AsyncTask can be executed only once.
		cacheTask = new CacheUpdateTask();
		cacheTask.audio = this;
		cacheTask.execute();
	}

	/**
	 * Load the last saved repeat mode.
	 *
	 * @return The last repeat mode saved to preferences, or OFF if none was saved.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences preferences = getSharedPreferences(
				AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			// The default name makes OFF the result when nothing was saved. valueOf throws if a
			// stored name matches no constant.
			String modeName = preferences.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);
		}

		// The playlist and service fallbacks apply only when the preferences object itself is
		// null.
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Loads the last saved shuffle mode from preferences, or SEQUENTIAL if none was saved.
	 *
	 * @return The last saved shuffle mode.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences preferences = getSharedPreferences(
				AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			// Same pattern as loadRepeatMode, with SEQUENTIAL as the default.
			String modeName = preferences.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Save the list position and the playlist's state and current track.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {

			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, so the top position is
			// saved instead.
			if (i == -1) {
				i = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor ed = preferences.edit();
				if (ed != null) {
					ed.putInt(LIST_POSITION, i);

					// If the playlist is available, save its state
					if (playlist != null) {
						// The player state is written only when set; the current index may be -1
						// when no track is selected.
						if (playlist.playerState != null) {
							ed.putString(LAST_STATE, playlist.playerState.name());
						}
						ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * @return True if and only if the service is using this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Compared with isSameAs rather than by reference, so a reloaded copy of the same playlist
		// still counts as current.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Determines whether the user has allowed this app to modify the system settings.
	 *
	 * @return True if the app is allowed to write to system settings, or false if it isn't.
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 on; older systems grant the setting at
		// install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Returns true if the device has telephony or its type is unknown.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null manager is treated as telephony present, so the ringtone entry is hidden only on
		// devices known to lack a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Start the refresh menu item animation, or remember to start it once the menu exists.
	 */
	private void startRefreshAnimation() {
		// With the menu item present, the progress view is set and no deferral is needed.
		// Otherwise the flag defers the start to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Stop the refresh menu item animation.
	 */
	private void stopRefreshAnimation() {
		// Clearing the action view restores the plain Refresh icon; the flag is cleared even
		// before the menu exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}

	/**
	 * Update the seek bar, times and play/pause buttons.
	 */
	private void updateSeekBar() {
		// The seek bar is found again on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is usable only while the service plays this activity's playlist; otherwise
			// it is disabled.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's range is the track duration, so progress values are positions in
					// the same unit, which TimeFormatter formats.
					seekBar.setMax(audioService.getDuration());

					// The title is pulled from the service only when the view was dropped, after
					// playTrackAt or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int i = audioService.getPosition();
					if (i != -1) {
						seekBar.setProgress(i);
						setCurrentTime(TimeFormatter.format(i));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 shows 0:00 as the total time.
					i = audioService.getDuration();
					if (i != -1) {
						setTotalTime(TimeFormatter.format(i));
					} else {
						setTotalTime("0:00");
					}

					// Starts the once-a-second loop; progressUpdater keeps reposting itself while
					// playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only react to the user moving the seek bar
						if (fromUser && audioService != null) {
							// Dragging while another playlist plays updates only the time text,
							// not the service.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The play and pause buttons are synced whenever the bar is enabled.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Ask {@link Audio292437_PlaylistManager} to store the current playlist on disk.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292437.PlaylistManager.action.SAVE",
				null, this, Audio292437_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		// The playlist is handed to the manager through its static field before the SAVE request
		// starts.
		Audio292437_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sends a message to the {@link AudioService} to start the track at the given index.
	 *
	 * @param index The index of the track to play.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {
			// The local cursor moves first, so the playlist given to the service already points at
			// the chosen track.
			playlist.setCurrentIndex(index);
		}

		// The track is looked up through the adapter, and nothing is played unless both it and the
		// service exist.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// The chosen track starts through the play intent's TRACK_INDEX extra, not through
			// auto-play.
			audioService.setAutoPlay(false);

			Intent audioServiceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			audioServiceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);

			startService(audioServiceIntent);

			// Let the title be refreshed from the service
			trackTitleView = null;

			// If the service is not bound, the play intent also binds it; the seek bar then
			// updates from onServiceConnected.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Display the current time.
	 */
	private void setCurrentTime(String time) {
		// The current time view is looked up lazily and cached in a field.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Color the music controls.
	 *
	 * @param color The toolbar title color, or -1 to take it from the theme.
	 */
	private void applyThemeColors(int color) {
		// -1 takes the text color of the toolbar theme, if that theme resolves; any other value is
		// the toolbar title color from the swatch.
		if (color == -1) {
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			primaryColor = color;
		}

		// The accent starts as the primary color and becomes its inactive variant when the toolbar
		// theme resolves; it is used for the shuffle and repeat indicators.
		accentColor = primaryColor;
		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			accentColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
		}

		ImageView image;
		// Transport buttons and times use primaryColor, while the mode indicators use accentColor.
		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	/**
	 * Ask {@link SetRingtoneService} to set the given track as a system sound.
	 *
	 * @param index The index of the track to use.
	 * @param type  The {@link RingtoneManager} type of system sound to set.
	 */
	private void setRingtoneOfType(int index, int type) {

		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony present for ringtones. Each failure shows a toast naming the sound
		// type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else {

			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {

						// A live stream cannot be used as a ringtone
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {

						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type; its outcome is broadcast to
							// SetRingtoneReceiver.
							Intent ringtoneIntent = new Intent(this,
									SetRingtoneService.class);

							ringtoneIntent.putExtra(
									"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
									type);

							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
}
