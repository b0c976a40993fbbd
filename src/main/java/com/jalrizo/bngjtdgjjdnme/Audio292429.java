/*
 * Drives a screen that lists an audio playlist with play, pause, previous, next, shuffle, repeat
 * and seek controls. In onStart it binds the playback service and the cache service and registers
 * broadcast receivers, and onStop releases each of them, so service data reaches the screen only
 * while it is started. Playlists are loaded or expanded by Audio292429_PlaylistManager, whose
 * broadcasts replace the local playlist, hand it to the playback service and refresh the list.
 * Playback commands go out as service intents built from the bound service's actions, and state,
 * position and title changes come back as broadcasts that update the buttons, seek bar and title.
 * A background CacheSyncTask reconciles each row's cache state with the services, and context menu
 * actions fetch track info, manage cached files, or set a track as a ringtone once the needed
 * permissions are granted.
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
 * Serves as click listener for the transport buttons and as item click and context menu listener
 * for the PlaylistAdapter rows; refreshList passes this activity to the adapter in all three
 * roles.
 */
public class Audio292429 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable delegates to
	 * it.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Last text given to setTrackTitle, including empty and error texts. It is saved in the
	 * instance state and compared with R.string.no_track to decide whether a stopped track's title
	 * is cleared.
	 */
	private String statusText;
	/**
	 * Set from onToolbarSwatchReady only when the swatch is not -1, and used as the background of
	 * the music controls.
	 */
	private int toolbarColor;
	/**
	 * Created lazily by showToast; null until the first shuffle or repeat message is shown.
	 */
	private Toast toast = null;

	// colors
	private int primaryColor = -536870913;
	/**
	 * Reset to primaryColor at the start of every applyColors call, then replaced by the theme's
	 * inactive shade when the toolbar theme attribute resolves.
	 */
	private int accentColor = -536870913;

	// services
	private AudioService audioService;
	/**
	 * Set only in onServiceConnected, cleared in onServiceDisconnected and onStop; playTrack binds
	 * again when it is false.
	 */
	private boolean serviceBound = false; // whether the audio service is bound
	/**
	 * Marks a bind request in flight so onStart does not bind a second time before the connection
	 * arrives. It is cleared in onStop, and only when the service was bound.
	 */
	private boolean serviceStarting = false;
	/**
	 * Null until the cache connection delivers it, and again after a disconnect or onStop. Most
	 * cache actions in onContextItemSelected fall back to a service intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set true in onStart before binding and again on connection, so onStop unbinds even when the
	 * connection has not completed yet.
	 */
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheReceiver;

	// service connections
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Once bound, the service's state drives the seek bar, the blink timer and the play
		// buttons. If the service holds a non-empty playlist that isSameAs the local one, the
		// local field is replaced by the service's instance so both share one current index; if
		// the service has no playlist or an empty one, the local playlist is handed over. A
		// different non-empty playlist in the service is left untouched.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef.get() returns the service object behind the binder; the cast relies on
			// the bind intents targeting AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// update major ui components that need audioservice info
			updateSeekBar();
			// A pause that happened before binding is shown here, because the receiver only reacts
			// to state changes broadcast later.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist; // update with playlist in use by audioservice
						audioService.startIndex = 0; // make sure service doesn't try to start new track
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0; // make sure service doesn't try to start new track
					audioService.setAutoPlay(false);
				}
				// A start requested before the service was available is carried out now by playing
				// the first track, and the request is then cleared.
				if (pendingScrollStart) {
					playTrack(0);
					pendingScrollStart = false;
				}
			}

			// update indicators from audioservice
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// queueLoad is given CACHE_FILENAME before startCacheTask runs; startCacheTask needs
		// audioCacheService to be non-null and so could not run any earlier.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.queueLoad(CACHE_FILENAME);

			startCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheService = null;
			// The cache binding is dropped together with the service.
			cacheBinding = null;
		}
	};
	private CacheBinding cacheBinding;

	// receivers
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing the same playlist as this
		 * screen, so playback of another playlist leaves these controls untouched. STATE_CHANGED
		 * switches the buttons, blink timer, seek bar and title; POSITION_CHANGED moves the seek
		 * bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

					// The STATE extra must be the exact name of a PlaybackState constant. Any other
					// string, or null, is ignored.
					AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(state);
					} catch (RuntimeException e) {
						return;
					}
					switch (playbackState) {
						// A new track is starting: the pause button shows, the blink stops, and
						// progress and current time restart from zero.
						case Preparing:
							// get title
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							// update play, pause buttons
							updatePlayButtons(true);
							stopBlinking();
							// reset seekbar
							if (seekBar != null) seekBar.setProgress(0);
							// reset current time
							setCurrentTime("0:00");
							break;
						// The seek bar is looked up again when the field is null, as it is after
						// onStop cleared it.
						case Stopped:
							// reset seekbar
							if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null) seekBar.setProgress(0);
							// reset current time
							setCurrentTime("0:00");
							// update play, pause buttons
							updatePlayButtons(false);
							stopBlinking();

							// remove title if there was an error
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
							break;
						// updateSeekBar refreshes max, position and title and schedules
						// progressUpdater while the service plays.
						case Playing:
							updateSeekBar();
							// update play, pause buttons
							updatePlayButtons(true);
							stopBlinking();
							break;
						// The play button returns and the current time starts blinking until the
						// next state change.
						case Paused:
							// update play, pause buttons
							updatePlayButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// update listview play indicator
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// notifyDataSetChanged redraws every row, so the playing marker follows the
					// new state.
					if (adapter != null) adapter.notifyDataSetChanged();
					// The current track's row follows the player's state
					startCacheTask();
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts are dropped while no seek bar field is set. A missing
					// extra reads as 0, which puts the bar back at the start; the value is in the
					// same unit as the bar's max, which updateSeekBar takes from getDuration.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
					// A missing or empty title becomes the no-track text. A real title arriving
					// while the service is stopped is blanked when the current status is something
					// other than the no-track text, for example an error message shown earlier.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
					setTrackTitle(title);
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
					// An error without a message leaves the current title in place.
					String errorTitle = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
					if (errorTitle != null) {
						setTrackTitle(errorTitle);
					}
				}
			}
		}
	}

    /**
     * Runs on a background thread through AsyncTask, reading the owner's playlist and services.
     * startCacheTask sets owner before execute and cancels any earlier run, and onStop cancels it
     * too. The Boolean result tells onPostExecute whether the rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a null check.
         */
        Audio292429 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isCacheChanged = false;
            // Both services are read once into locals, so a field cleared on the main thread
            // during the loop does not affect this pass.
            final AudioCacheService cacheService = owner.audioCacheService;
            final AudioService audioService = owner.audioService;

            if (owner.playlist != null && cacheService != null) {
                // The two network settings are read once per run rather than once per item.
                boolean isCacheAllowed = NetworkUtils.isCacheEnabled();
                boolean isAutoDownloadOn = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() stands in for
                    // the current item so that AudioItem.areSame matches nothing below.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    AudioItem item;
                    String uri;
                    boolean isCurrentItem;
                    CacheItem.CacheState state;
                    // isCancelled is checked before each item, so cancel(true) from startCacheTask
                    // or onStop stops the run between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        // update status of item in cache
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrentItem = AudioItem.areSame(item, currentItem);
                            if (cacheService.contains(uri)) {
                                // mark unfinished if stale and the cached file is not usable
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A finished entry is marked unfinished when caching is off or its
                                // file is gone. For example, a finished entry whose file at
                                // getPath was deleted is demoted on the next pass, which also
                                // requests a redraw.
                                if (cacheItem.finished && (!isCacheAllowed || !owner.isCachedFile(cacheService, uri))) {
                                    cacheService.setFinished(uri, false);
                                    isCacheChanged = true;
                                }
                                // url is in the cache; fix its status if needed
                                state = cacheItem.state;
                                // check autodownload
                                if (!isAutoDownloadOn || state != CacheItem.CacheState.QUEUED) {
                                    // Reached when auto-download is off or the entry is not
                                    // QUEUED: a PLAYING or STREAMING mark is reset to STOPPED
                                    // unless this item is the service's current item in the same
                                    // playlist.
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!isSamePlaylist || !isCurrentItem) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            isCacheChanged = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Same download call as the cache-only context menu action.
                                    cacheService.download(item.uri, false, false);
                                }
                            }
                            // Runs whether or not the uri was already in the cache; a service that
                            // is neither playing nor paused writes nothing here.
                            if (isSamePlaylist && isCurrentItem) {
                                // fix all playlist items whose urls match audioservice's current item
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        isCacheChanged = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        isCacheChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isCacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service no play state is known, so only the finished
                    // flag is reconciled.
                    int count = owner.playlist.size();
                    AudioItem item;
                    String uri;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        // update status of item in cache
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (cacheService.contains(uri)) {
                                // mark unfinished if stale and the cached file is not usable
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.finished && (!isCacheAllowed || !owner.isCachedFile(cacheService, uri))) {
                                    cacheService.setFinished(uri, false);
                                    isCacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // true - cache changed, update list
            return new Boolean(isCacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                Boolean isCacheChanged = (Boolean)result;
                if (isCacheChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for status change, downloaded and deleted broadcasts; all three
		 * lead to the same full redraw.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's cache state changed: the rows show it
			if (recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hand the new playlist to audioservice only if it isn't playing a different one
				boolean useNewPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the playlist field is replaced, since getRepeatMode and
				// getShuffleMode may fall back to the current playlist.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				// A null result from the manager leaves the screen unchanged.
				Playlist newPlaylist = Audio292429_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Called after playlist already holds the new list, so syncWithAudioService
					// compares the service's list with the new one.
					syncWithAudioService(playlist);
					// update listview
					refreshList();
					// update indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist goes back to the manager for saving, now carrying the
					// restored modes.
					savePlaylist();
					// Computed before the swap: the service gets the new list only if it had none
					// or was playing the screen's previous list.
					if (useNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0; // make sure service doesn't try to start new track
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to an expansion, which also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a load, but without saving, seek bar refresh or blink check;
				// the spinner stops whether or not a playlist arrived.
				boolean useNewPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio292429_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncWithAudioService(playlist);
					// update listview
					refreshList();
					// update indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (useNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0; // make sure service doesn't try to start new track
					}
				}
				stopRefreshSpinner();
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
				// effect, stopping the spinner that expandPlaylist started.
				String statusName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
                        break;
                    default:
                        break;
					}
				}
			}
		}
	}

	// receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// support objects
	private CacheSyncTask cacheTask;
	/**
	 * Kept so saveListPosition and refreshList can read and restore the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null whenever needRefreshAction
	 * is false; startRefreshSpinner defers through startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True only for expandable playlists; decides in onCreateOptionsMenu whether the refresh item
	 * stays in the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the menu existed, and is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True while the track info dialog is meant to be visible. It is saved in the bundle so
	 * onPrepareDialog refills the dialog after recreation, and a restored true makes onCreate load
	 * the playlist with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared in hasNewHtml against a live stream's uri, and saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. It must be set before
	 * showDialog(DIALOG_GET_TRACK_INFO) because onPrepareDialog reads it, and it is parceled into
	 * the bundle while set.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * -1 means not yet resolved; onCreate looks it up once.
	 */
	int appNameResId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	// pending ringtone request: request code and playlist index
	private int pendingWriteRequest = -1;
	/**
	 * -1 in both fields means no request is pending; each end of the permission flow, whether
	 * granted, refused or cancelled, resets both.
	 */
	private int pendingSettingsRequest = -1;

	// dialog data
	private View infoDialogView;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo or TrackInfoLoadedCallback and
	 * kept in the bundle so a recreated dialog shows the same text; null or empty sections are
	 * hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog, saved from the view and restored by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int infoScrollY;

	// service support
    private final Handler handler = new Handler();
	/**
	 * Starts false, so the first blink tick hides the current time and the second shows it again.
	 */
	private boolean blinkVisible = false;

	// objects from views
	private TextView currentTimeView;
	private TextView totalTimeView;
    /**
     * Cleared in onStop and playTrack; a null value also makes updateSeekBar take the title from
     * the service.
     */
    private TextView titleView;
	/**
	 * Re-fetched by every updateSeekBar call and cleared in onStop; position broadcasts are
	 * dropped while it is null.
	 */
	private SeekBar seekBar;
	/**
	 * Play and pause share one slot: updatePlayButtons makes exactly one of them visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The screen's playlist; after onServiceConnected adopts the service's matching list, both
	 * refer to the same object, so index and mode changes show in both.
	 */
	private Playlist playlist;

	/**
	 * Each of these flags gates both the context menu entry and its handler in
	 * onContextItemSelected; the ringtone entry additionally needs isPhoneDevice.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the toolbar; otherwise it is removed from the options
	 * menu entirely.
	 */
	private boolean shareAsAction = true;
	/**
	 * Chooses between loading the playlist through the manager service and building it directly
	 * from resources in onCreate; it also gates re-expansion in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	private boolean retainingInstance;
	/**
	 * When true, refreshList or the service connection plays the first track; onCreate resets it
	 * to false.
	 */
	private boolean pendingScrollStart;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

    @Override
    public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();

			if (id == R.id.play) {
				// The local playlist is handed over first, so play starts this screen's list at
				// its current index, or at 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0; // make sure service doesn't try to start new track
					Intent i = new Intent(audioService.getPlayAction(),
										  null,
										  Audio292429.this,
										  audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
					i.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					startService(i);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(),
										  null,
										  Audio292429.this,
										  audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
										  null,
										  Audio292429.this,
										  audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous goes to the service; otherwise
				// only the highlighted row moves.
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(),
										  null,
										  Audio292429.this,
										  audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Audio292429.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(),
										  null,
										  Audio292429.this,
										  audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Audio292429.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// toggle shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// cycle through repeat modes
                switch (getRepeatMode()) {
				// OFF, ONE_TRACK and ALL_TRACKS form a cycle; each tap moves one step and
				// announces the new mode in a toast.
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
	public boolean onContextItemSelected(MenuItem item) {
		// Items built by onCreateItemContextMenu carry the action in the group id and the playlist index
		// in the item id. An item id of -1 is passed to the superclass.
		boolean result;
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// The three sound actions share one flow: with settings write access, storage
			// permission is requested next; without it, the user is first sent to grant settings
			// write access, and onActivityResult resumes the flow.
			case AUDIO_CONTEXT_MENU_ID0_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSave(AUDIO_CONTEXT_MENU_ID0_RINGTONE, index);
					} else {
						requestSettingsWrite(AUDIO_CONTEXT_MENU_ID0_RINGTONE, index);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_ID1_NOTIFY:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSave(AUDIO_CONTEXT_MENU_ID1_NOTIFY, index);
					} else {
						requestSettingsWrite(AUDIO_CONTEXT_MENU_ID1_NOTIFY, index);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_ID2_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSave(AUDIO_CONTEXT_MENU_ID2_ALARM, index);
					} else {
						requestSettingsWrite(AUDIO_CONTEXT_MENU_ID2_ALARM, index);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_ID3_SHARE:
				if (shareEnabled) {
					// The message comes from describeItem; an empty result falls back to the
					// generic listening text with the app name.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = describeItem(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(Audio292429.this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio292429.this,
										   R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio292429.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_ID4_TRACKINFO:
				// pendingItem is set before the progress dialog is shown, because onPrepareDialog
				// reads it to pick the lookup task.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			// Downloads and plays, either directly through the bound cache service or by a
			// DOWNLOAD intent with AUTOPLAY true when it is not bound; live streams and items that
			// are not downloadable are ignored.
			case AUDIO_CONTEXT_MENU_ID6_CACHE_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent i = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
												  null,
												  getApplicationContext(),
												  AudioCacheService.class);
							i.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
							startService(i);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as the cache-and-play action but with autoplay off on both paths.
			case AUDIO_CONTEXT_MENU_ID7_CACHE_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent i = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
												  null,
												  getApplicationContext(),
												  AudioCacheService.class);
							i.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it this choice does nothing.
			case AUDIO_CONTEXT_MENU_ID8_CACHE_STOP:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both play-now variants behave the same: playTrack hands the playlist over and starts
			// the chosen index.
			case AUDIO_CONTEXT_MENU_ID5_PLAY_NOW:
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case AUDIO_CONTEXT_MENU_ID9_CACHE_PLAY_NOW:
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Acts only when the row is the service's current track in the same playlist; it then
			// sends the pause action to the service.
			case AUDIO_CONTEXT_MENU_IDA_CACHE_START:
				if (audioService != null && playlist != null) {
					boolean validSelection = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (validSelection) {
						audioService.startIndex = 0; // make sure service doesn't try to start new track
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(),
											  null,
											  Audio292429.this,
											  audioService.getClass());
						startService(i);
					}
				}
				break;
			case AUDIO_CONTEXT_MENU_IDB_CACHE_STOP:
				if (audioService != null && playlist != null) {
					boolean validSelection = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (validSelection) {
						audioService.startIndex = 0; // make sure service doesn't try to start new track
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(),
											  null,
											  Audio292429.this,
											  audioService.getClass());
						startService(i);
					}
				}
				break;
			// The service's current track is seeked to 0 and its cached progress reset; any other
			// row only gets its cached progress reset, which needs the cache service. The list
			// redraws only when something changed.
			case AUDIO_CONTEXT_MENU_IDC_CACHE_REWIND:
				if (audioService != null && playlist != null) {
					boolean validSelection = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					boolean changed;
					if (validSelection) {
						audioService.startIndex = 0; // make sure service doesn't try to start new track
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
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
			// Deletes through the bound cache service, or with a DELETE intent to it when it is
			// unbound.
			case AUDIO_CONTEXT_MENU_IDD_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent i = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
												  null,
												  getApplicationContext(),
												  AudioCacheService.class);
							i.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
							startService(i);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the superclass, whose answer is returned as is.
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio292429_activity_title);

		// music controls toolbar is kept outside the scrolling content
		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep the id of its own root view.
			musicControlsStub.setInflatedId(View.NO_ID);
			// A failed inflation hides the stub.
			if (musicControlsStub.inflate() == null) musicControlsStub.setVisibility(View.GONE);
		}

		// set up play, pause buttons
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// set up prev, next buttons
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// set up shuffle, repeat indicators
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// recyclerview
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes do not change its own size, so
		// row updates avoid a full relayout.
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(Audio292429.this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(Audio292429.this);
		}

		// Set when the bundle shows an info dialog or a pending info request; such a recreation
		// loads the saved playlist with max age 0 instead of a day.
		boolean isReturning = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			isReturning = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				isReturning = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
		}
		// Cleared on every creation, so neither refreshList nor the service connection starts
		// playback for a new screen.
		pendingScrollStart = false;

		// When the manager is neither loading nor expanding, the playlist is requested from it or
		// built here; otherwise its result arrives later through PlaylistManagerReceiver.
		if (!Audio292429_PlaylistManager.isLoadingOrExpanding(Audio292429.this)) {
			playlistExpandable = Playlist.isExpandable(Audio292429.this,
													   R.array.Audio292429_track_types,
													   R.array.Audio292429_track_files);
			if (playlistExpandable) {
				// try to load existing current playlist
				needRefreshAction = true;
				// A first start accepts a saved playlist up to INTERVAL_DAY old, 86,400,000 ms; a
				// recreation with an info dialog passes 0.
				loadPlaylist((!showingTrackInfo && !isReturning) ? INTERVAL_DAY : 0L);
			} else {
				// A fixed playlist is built in place from the resource arrays, with the same key
				// and modes as an expansion, and shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_KEY;
				Playlist.PlaylistExpander builder = expander.withResources(this,
												  R.array.Audio292429_track_files,
												  R.array.Audio292429_track_titles,
												  R.array.Audio292429_track_descriptions,
												  R.array.Audio292429_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these; a recreation keeps the values restored from the
			// bundle.
			if (savedInstanceState == null) {
				// we are connecting to an already running playlist service
				playlistExpandable = Playlist.isExpandable(Audio292429.this,
														   R.array.Audio292429_track_types,
														   R.array.Audio292429_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the spinner now, or as soon as the menu exists.
			if (Audio292429_PlaylistManager.isExpanding(Audio292429.this)) {
				startRefreshSpinner();
			}
		}

 		// The volume keys adjust the music stream while this screen is in front.
 		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(Audio292429.this, contentAdLayout);

		// The rotation is read once at creation and stored in displayRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes colors from the toolbar theme; onToolbarSwatchReady calls applyColors again
		// with the swatch's text color.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(infoDialogView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
							// The next track's info gets a fresh dialog.
							removeDialog(DIALOG_TRACK_INFO);
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
							removeDialog(DIALOG_TRACK_INFO);
						}
					})
				.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running info task and forgets the item;
			// with no task set, nothing else happens.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// the spinner may have been requested before the menu existed
			if (startProgressWhenReady) startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		// Always answers with the no-current-track toast, whatever is playing.
		case R.id.goto_current_track:
			Toast.makeText(Audio292429.this,
						   R.string.no_current_track,
						   Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:
			// The list position is saved first so refreshList can scroll back to it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.share:
			// While the service has a track, the message uses its now-playing text plus the uri
			// for remote items; otherwise the local current item is described. An empty message
			// falls back to the app name text.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(Audio292429.this, appNameResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(),
									  null,
									  Audio292429.this,
									  audioService.getClass());
				startService(i);
			}
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && infoDialogView != null) {
				View sectionHeading;
				View sectionLine;
				TextView sectionText;
				TextView titleTextView = (TextView)infoDialogView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				sectionHeading = infoDialogView.findViewById(R.id.artist_heading);
				sectionLine = infoDialogView.findViewById(R.id.artist_line);
				sectionText = (TextView)infoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
					if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
					if (sectionText != null) {
						sectionText.setText(trackInfoArtist);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
					if (sectionLine != null) sectionLine.setVisibility(View.GONE);
					if (sectionText != null) sectionText.setVisibility(View.GONE);
				}
				sectionHeading = infoDialogView.findViewById(R.id.album_heading);
				sectionLine = infoDialogView.findViewById(R.id.album_line);
				sectionText = (TextView)infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
					if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
					if (sectionText != null) {
						sectionText.setText(trackInfoAlbum);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
					if (sectionLine != null) sectionLine.setVisibility(View.GONE);
					if (sectionText != null) sectionText.setVisibility(View.GONE);
				}
				sectionHeading = infoDialogView.findViewById(R.id.year_heading);
				sectionLine = infoDialogView.findViewById(R.id.year_line);
				sectionText = (TextView)infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
					if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
					if (sectionText != null) {
						sectionText.setText(trackInfoYear);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
					if (sectionLine != null) sectionLine.setVisibility(View.GONE);
					if (sectionText != null) sectionText.setVisibility(View.GONE);
				}
				sectionHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				sectionLine = infoDialogView.findViewById(R.id.shoutcast_line);
				sectionText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
					if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
					if (sectionText != null) {
						sectionText.setText(trackInfoShoutcast);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
					if (sectionLine != null) sectionLine.setVisibility(View.GONE);
					if (sectionText != null) sectionText.setVisibility(View.GONE);
				}
				sectionHeading = infoDialogView.findViewById(R.id.description_heading);
				sectionLine = infoDialogView.findViewById(R.id.description_line);
				sectionText = (TextView)infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
					if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
					if (sectionText != null) {
						sectionText.setText(trackInfoDescription);
						sectionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until after this call, when the restored
							// description is already in the view.
							scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
						}
					}
				} else {
					if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
					if (sectionLine != null) sectionLine.setVisibility(View.GONE);
					if (sectionText != null) sectionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Starts the task that fits the item, behind the progress dialog. Live streams use
			// MetadataFetchTask unless their uri last produced bad HTML. Assets use AssetInfoTask,
			// and anything else uses StreamMetadataTask. Every task reports through its listener.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A uri equal to lastBadHtml skips the fetch and shows the item with empty
					// live info straight away.
					if (hasNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						MetadataFetchTask task = new MetadataFetchTask(new AudioItemTrackListener(this, audioItem));
						currentTask = task;
						task.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackInfoCallback listener = new TrackInfoLoadedCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String filename = audioItem.uri;
							// Assets live under the playlist's folder when it has one; for example
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException exception) {
							exception.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new ShowTrackInfoFallback(this, audioItem));
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(listener);
						currentTask = task;
						// Items that are neither live streams nor assets go to StreamMetadataTask
						// with their uri.
						task.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// No pending item means there is nothing to fetch. The dismissal, with a toast, is
				// posted so it happens after this prepare call returns.
				if (handler != null) handler.post(new ShowTrackInfoError(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem groupItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
				if (groupItem != null) {
					groupItem.setChecked(true);
				}
			}
		}
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int groupId;
                switch (repeatMode) {
                case OFF:
                    groupId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    groupId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    groupId = R.id.repeat_mode_all;
                    break;
                default:
                    groupId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem groupItem = repeatSubMenu.findItem(groupId);
                if (groupItem != null) {
                    groupItem.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case AUDIO_CONTEXT_MENU_ID0_RINGTONE:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingSettingsRequest, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case AUDIO_CONTEXT_MENU_ID1_NOTIFY:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingSettingsRequest, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case AUDIO_CONTEXT_MENU_ID2_ALARM:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingSettingsRequest, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingWriteRequest = -1;
		pendingSettingsRequest = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			// see if we need to re-expand our playlist
			PlaylistStatus status = Audio292429_PlaylistManager.getStatus(Audio292429.this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(INTERVAL_DAY);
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

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		// save info used to construct UI
		if (pendingItem != null) out.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
		out.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
		out.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				out.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		out.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		out.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		out.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		out.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		out.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		out.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		out.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		out.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		out.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		out.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(Audio292429.this);

        // connect to audioservice to show the play state of the active track
		if (!serviceBound && !serviceStarting) {
			// BIND_AUTO_CREATE creates the service if it is not already running.
			serviceStarting = true;
			Intent i = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START",
								  null,
								  Audio292429.this,
								  AudioService.class);
			i.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, BIND_AUTO_CREATE);
        }

		// create and hook audioservice broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		// create and hook setringtoneservice status broadcast receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}

		// create and hook playlistmanager broadcast receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
		}

		// bind the cache service, which keeps each track's cache state
		if (!cacheBound) {
			// Set before binding, as for the player; onStop clears it after unbinding.
			cacheBound = true;
			bindService(new Intent(Audio292429.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// create and hook audiocacheservice broadcast receiver
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		// onServiceConnected calls updateSeekBar again once the service arrives.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio292429_PlaylistManager.isSavingOrExpanding(Audio292429.this)) savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			// the audioservice keeps playing after we unbind
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// unhook the cache receiver and unbind the cache service
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		// the player connection starts blinking again when the service is paused
		if (blinker != null) blinker.stop();
		// The current time is left visible, whatever phase the blink was in.
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio292429_activity_title);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both fields must still be set, so a request already reset by a cancelled dialog
				// is not resumed.
				if (pendingWriteRequest != -1 && pendingSettingsRequest != -1) {
					requestStorageAndSave(pendingWriteRequest, pendingSettingsRequest);
				}
			} else {
				pendingWriteRequest = -1;
				pendingSettingsRequest = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); on earlier versions the method simply
	 * returns true.
	 */
	private final boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(Audio292429.this);
		return true;
	}

	/**
	 * textColor -1 takes the primary color from the toolbar theme attribute, when there is one. Any
	 * other value is used as the primary color. accentColor is a shade of it from that same theme,
	 * or equal to it when the attribute is missing. Primary tints the transport buttons and time
	 * texts, and accent tints the shuffle and repeat indicators.
	 */
	private void applyColors(final int textColor) {
		if (textColor == -1) {
			int paletteTheme = ThemeUtils.resolveResourceId(Audio292429.this, R.attr.toolbar_theme);
			if (paletteTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio292429.this, paletteTheme));
			}
		} else {
			primaryColor = textColor;
		}

		accentColor = primaryColor;
		// The theme attribute is resolved again here, independent of the branch above, so a swatch
		// text color still gets its inactive shade.
		int paletteTheme = ThemeUtils.resolveResourceId(Audio292429.this, R.attr.toolbar_theme);
		if (paletteTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio292429.this, paletteTheme), primaryColor);
		}

		ImageView picture = null;
		TextView text = null;

		picture = (ImageView)findViewById(R.id.play);
		if (picture != null) picture.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		picture = (ImageView)findViewById(R.id.pause);
		if (picture != null) picture.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.track_title);
		if (text != null) text.setTextColor(primaryColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) text.setTextColor(primaryColor);

		picture = (ImageView)findViewById(R.id.prev);
		if (picture != null) picture.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		picture = (ImageView)findViewById(R.id.next);
		if (picture != null) picture.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		picture = (ImageView)findViewById(R.id.indicator_shuffle);
		if (picture != null) picture.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		picture = (ImageView)findViewById(R.id.indicator_repeat);
		if (picture != null) picture.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) text.setTextColor(primaryColor);
	}

	private void saveListPosition() {
		// Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
		// player state and current index, in this activity's private preferences; commit writes
		// synchronously.
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREFS_POSITION, firstVisiblePosition);
					if (playlist != null) {
						// The state is stored by name; a playlist without a player state leaves
						// the previously stored value.
						if (playlist.playerState != null) {
							editor.putString(PREFS_STATE, playlist.playerState.name());
						}
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds share text from an item's tags. For example, title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)", followed by a space and the uri when the item is remote. An item
	 * without a title falls back to its uri or to an empty string. The result always goes through
	 * R.string.listening_to.
	 */
	private String describeItem(AudioItem audioItem) {
		String message;

		if (audioItem != null) {
			message = audioItem.title;
			if (message != null && message.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Parts join with ", " in artist, album, year order; for example only album "B"
				// and year "2001" give " (B, 2001)".
				if (haveArtist || haveAlbum || haveYear) {
					message += " (";
					if (haveArtist) {
						message += artist;
						if (haveAlbum) message += ", " + album;
						if (haveYear) message += ", " + year;
					} else if (haveAlbum) {
						message += album;
						if (haveYear) message += ", " + year;
					} else if (haveYear) {
						message += year;
					}
					message += ")";
				}
				if (audioItem.isRemote()) {
					if (message.length() > 0) message += " ";
					message += audioItem.uri;
				}
			} else {
				// Without a title the uri alone is used, or an empty string when there is no uri
				// either.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					message = audioItem.uri;
				} else {
					message = "";
				}
			}
		} else {
			message = "";
		}
		return getString(R.string.listening_to, message);
	}

	private boolean isPlayingPlaylist() {
		// Gates every broadcast reaction and transport action that should follow only this
		// screen's own playlist; isSameAs decides what counts as the same.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Ends the track info lookup: the task is done. (TrackInfoLoadedCallback and
	 * ShowTrackInfoFallback call it as the dialog's progress ends.)
	 */
	void clearTrackInfoTask() {
		currentTask = null;
	}

	/**
	 * Starts the track info dialog about to show at its top.
	 */
	void resetTrackInfoScroll() {
		infoScrollY = 0;
	}

	/**
	 * Forgets the track whose info was asked for, so a recreation does not ask again.
	 */
	void clearPendingItem() {
		pendingItem = null;
	}

	// true when the uri differs from the last one that produced bad html
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFile(AudioCacheService audioCacheService, String uri) {
		// A usable cache file must exist at the path the cache service gives for the uri; null or
		// empty uris never count.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// hands a freshly loaded or expanded playlist to audioservice, keeping its current track
	private void syncWithAudioService(Playlist newPlaylist) {
		// With a service playlist present, Playlist.reset() is called, and unless the old list
		// matches the new one, a list that is not the same playlist ends the sync. For the same
		// playlist, the service's current item is located in the new list and made current there
		// when valid. The service's state is copied onto the new list before it is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.reset();
				if (!oldPlaylist.matches(playlist)) {
					// Returning here leaves the service with its other playlist.
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int foundIndex = oldPlaylist.getCurrentIndex();
					// Example: if old index 3 still holds the service's current item, 3 is reused;
					// if row 3 now holds another track, the item is searched with indexOf and then
					// indexOfUri, and -1 leaves the new list's index unchanged.
					if (foundIndex == -1
							|| !AudioItem.areSame(oldPlaylist.getItem(foundIndex),
                            audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							foundIndex = newPlaylist.indexOf(item);
							if (foundIndex == -1) {
								foundIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							foundIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(foundIndex)) {
						newPlaylist.setCurrentIndex(foundIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0; // make sure service doesn't try to start new track
		}
	}

	private void expandPlaylist() {
		// Seeds the manager with a playlist built from the expander with the current modes, then
		// asks it to expand from the resource arrays and save the result to PLAYLIST_FILENAME;
		// completion arrives as PLAYLIST_EXPANDED. The spinner starts right away.
		Intent i = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.action.EXPAND",
							  null,
							  getApplicationContext(),
							  Audio292429_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio292429_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292429_track_files);
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292429_track_titles);
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292429_track_descriptions);
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292429_track_types);
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshSpinner();
	}

	private void loadPlaylist(final long maxAgeMillis) {
		// Asks the manager to load PLAYLIST_FILENAME, passing maxAgeMillis as the max age extra;
		// the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent i = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.action.LOAD",
							  null,
							  Audio292429.this,
							  Audio292429_PlaylistManager.class);
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	private void savePlaylist() {
		// The playlist to save is handed over as the manager's static current playlist before the
		// SAVE intent is sent.
		Intent i = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292429.PlaylistManager.action.SAVE",
							  null,
							  Audio292429.this,
							  Audio292429_PlaylistManager.class);
		i.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio292429_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void refreshList() {
		// Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the
		// saved row position.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(Audio292429.this,
															Audio292429.this,
															Audio292429.this,
															playlist,
															R.layout.audio_list_row_audio292429));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt(PREFS_POSITION, 0);
				if (layoutManager != null) layoutManager.scrollToPosition(position);
			}
			if (pendingScrollStart && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Plays the first track only when the service is stopped, or paused on another
				// playlist, so a paused track from this list is kept.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingScrollStart = false;
			}
		}
		// The new playlist's rows get their cache states
		startCacheTask();
	}

	/**
	 * Runs the CacheSyncTask over the playlist, replacing one that is still running.
	 */
	private void startCacheTask() {
		// Both the playlist and the bound cache service are required; the cache connection calls
		// this again once the service arrives.
		if (playlist == null || audioCacheService == null) return;
		// The old run is cancelled rather than awaited, and a cancelled AsyncTask skips
		// onPostExecute, so only the newest run can redraw the rows.
		if (cacheTask != null) cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.owner = Audio292429.this;
		cacheTask.execute();
	}

	private Playlist.RepeatMode getRepeatMode() {
		// the value stored in sharedprefs has priority
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing preference reads as OFF; the stored string must be a RepeatMode constant
			// name, as setRepeatMode writes it with name().
			result = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
		}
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

	private Playlist.ShuffleMode getShuffleMode() {
		// the value stored in sharedprefs has priority
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing preference reads as SEQUENTIAL; the stored string must be a ShuffleMode
			// constant name, as setShuffleMode writes it.
			result = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Sets the mode on both lists and shuffles each one when SHUFFLE is chosen. The service's list
	 * is not shuffled again when it has the same order as the local list, which was just shuffled
	 * above.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// persist the selected shuffle mode
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator and stores
     * the mode name so getRepeatMode returns it next time; a null or empty message shows no toast,
     * as for the menu items.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
		// persist the selected repeat mode
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * Sequential shows the shuffle icon in the accent tint; shuffle keeps the current icon and
	 * switches to the primary tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator;
		indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Off and all-tracks share the repeat icon, while one-track uses the repeat-one icon; active
	 * modes take the primary tint and off takes the accent tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView indicator;
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(Audio292429.this, R.attr.colorPrimary));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// reuses a single toast so consecutive messages replace each other
	private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only change its text and show it
                // again.
                toast = Toast.makeText(Audio292429.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestStorageAndSave(int requestCode, int index) {
		// Records the request, then either asks for storage permission, with a rationale dialog
		// first when the system suggests one, or, when already granted, starts the ringtone change
		// now. requestCode is the menu group id and also serves as the permission request code
		// that onRequestPermissionsResult matches.
		pendingWriteRequest = requestCode;
		pendingSettingsRequest = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingWriteRequest = -1;
									pendingSettingsRequest = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored pendingWriteRequest as the request code,
									// since the dialog answers after this method has returned.
									ActivityCompat.requestPermissions(Audio292429.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingWriteRequest);
									break;
								default:
									pendingWriteRequest = -1;
									pendingSettingsRequest = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingWriteRequest = -1;
								pendingSettingsRequest = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case AUDIO_CONTEXT_MENU_ID0_RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case AUDIO_CONTEXT_MENU_ID1_NOTIFY:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case AUDIO_CONTEXT_MENU_ID2_ALARM:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingWriteRequest = -1;
			pendingSettingsRequest = -1;
		}
	}

	private void requestSettingsWrite(int requestCode, int index) {
		// Explains the need for settings write access, then opens the system screen for this
		// package; onActivityResult with REQUEST_WRITE_SETTINGS continues the flow.
		pendingWriteRequest = requestCode;
		pendingSettingsRequest = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingWriteRequest = -1;
							pendingSettingsRequest = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingWriteRequest = -1;
							pendingSettingsRequest = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingWriteRequest = -1;
						pendingSettingsRequest = -1;
					}
				});
	}

	/**
	 * Sets the local current index, hands the playlist to the service and sends the play action
	 * for that index. The item is taken from the adapter, so an index it does not hold plays
	 * nothing. Without a binding the same intent is used to bind.
	 */
	private void playTrack(final int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0; // make sure service doesn't try to start new track
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(),
								  null,
								  Audio292429.this,
								  audioService.getClass());
			i.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
			startService(i);
			// Clearing titleView makes the next updateSeekBar take the title from the service.
			titleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(i, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Requires mounted external storage, a valid index and an item that is not a live stream;
	 * ringtones also need a phone radio. The work itself is left to SetRingtoneService, given the
	 * item, the playlist's folder and the type.
	 */
	private void setAsRingtone(final int index, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// isValidIndex is checked before getItem, so an out-of-range index ends in the
				// could-not-get-item toast.
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio292429.this,
									   getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)),
									   Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio292429.this,
									   R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(Audio292429.this, SetRingtoneService.class);
						i.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", audioItem);
						i.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					}
				} else {
					Toast.makeText(Audio292429.this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio292429.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio292429.this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Enables the bar only while the service plays this screen's playlist. The bar's max is the
	 * duration, a position or duration of -1 shows 0:00, and progressUpdater is scheduled a second
	 * later while playing. Each call installs a fresh change listener that seeks only on user
	 * moves.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Each run of progressUpdater posts itself again while playing, so this
						// one post starts a once-a-second chain.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar,
																final int progress,
																final boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isPlayingPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {}
					});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
        }
    }

	private void updatePlayButtons(final boolean isPlaying) {
		// The pause button shows only when playing and the service plays this playlist; in every
		// other case the play button shows.
		boolean showPauseButton = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when no title view is found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// stops blinking and leaves the current time visible
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) blinker.start();
	}

    // runnable that updates the track progress
    private Runnable progressUpdater = new Runnable() {
		// Stops rescheduling once the service is no longer playing or onStop has cleared the seek
		// bar field.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
    };

    // blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick toggles the current time between visible and invisible; BlinkTimer decides
		// when ticks happen.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
    });

	/**
	 * Returns "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String analyticsEventName() { return ("Audio").toLowerCase() + "_event"; }

	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			// The refresh item's view becomes the progress layout, and the deferred request is
			// cleared.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// set flag and pick it up again when options menu item ready
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any deferred spinner request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public final void onItemClick(int listItemPosition) {
		if (listItemPosition >= 0) {
			playTrack(listItemPosition);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int listItemPosition) {
		if (playlist != null && playlist.isValidIndex(listItemPosition)) {
			final AudioItem item = playlist.getItem(listItemPosition);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				contextMenu.add(AUDIO_CONTEXT_MENU_ID4_TRACKINFO,
								listItemPosition,
								0,
								R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				contextMenu.add(AUDIO_CONTEXT_MENU_ID0_RINGTONE,
								listItemPosition,
								0,
								R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(AUDIO_CONTEXT_MENU_ID1_NOTIFY,
								listItemPosition,
								0,
								R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(AUDIO_CONTEXT_MENU_ID2_ALARM,
								listItemPosition,
								0,
								R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(AUDIO_CONTEXT_MENU_ID3_SHARE,
								listItemPosition,
								0,
								R.string.audio_context_menu_share);
			}
		}
	}

	// translates ringtone type ids into names
	private String typeName(final int ringtoneType) {
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException.
		String result;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	// helper routine for ringtone setting
	private boolean isPhoneDevice() {
		// A missing TelephonyManager counts as a phone; otherwise any phone type except NONE does.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Ends the fetch and posts the dialog switch to the handler, which was created on the main
	 * thread, so the dialog work runs there even when called from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo liveInfo) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// StreamInfo.empty() is compared by identity, so only that instance counts as
					// no live info. With live info, the title becomes the item title, a blank
					// line, and then the live title. The listener block holds status, current and
					// unique listeners, peak, max and bitrate, one per line.
					if (liveInfo != null && liveInfo != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (liveInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + liveInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = new StringBuilder()
							.append((liveInfo.online != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)).append(newLine)
							.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(liveInfo.currentListeners),
										Integer.valueOf(liveInfo.uniqueListeners))).append(newLine)
							.append(getString(R.string.metadata_peak_listeners,
										Integer.valueOf(liveInfo.peakListeners))).append(newLine)
							.append(getString(R.string.metadata_max_listeners,
										Integer.valueOf(liveInfo.maxListeners))).append(newLine)
							.append(getString(R.string.metadata_bitrate,
										Integer.valueOf(liveInfo.bitrate))).toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied, which hides their sections in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
	}

	// context menu
	private static final int	AUDIO_CONTEXT_MENU_ID0_RINGTONE = 1;
	private static final int	AUDIO_CONTEXT_MENU_ID1_NOTIFY = 2;
	private static final int	AUDIO_CONTEXT_MENU_ID2_ALARM = 3;
	private static final int	AUDIO_CONTEXT_MENU_ID3_SHARE = 4;
	private static final int	AUDIO_CONTEXT_MENU_ID4_TRACKINFO = 6;
	private static final int	AUDIO_CONTEXT_MENU_ID5_PLAY_NOW = 14;
	private static final int	AUDIO_CONTEXT_MENU_ID6_CACHE_PLAY = 11;
	private static final int	AUDIO_CONTEXT_MENU_ID7_CACHE_CACHE = 12;
	private static final int	AUDIO_CONTEXT_MENU_ID8_CACHE_STOP = 13;
	private static final int	AUDIO_CONTEXT_MENU_ID9_CACHE_PLAY_NOW = 15;
	private static final int	AUDIO_CONTEXT_MENU_IDA_CACHE_START = 16;
	private static final int	AUDIO_CONTEXT_MENU_IDB_CACHE_STOP = 17;
	private static final int	AUDIO_CONTEXT_MENU_IDC_CACHE_REWIND = 18;
	private static final int	AUDIO_CONTEXT_MENU_IDD_CACHE_DELETE = 19;

	// saved instance state keys
	private static final String	BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String	BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String	BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String	BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String	BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String	BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String	BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String	BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String	BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String	BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String	BUNDLE_KEY_STATUS_TEXT = "StatusText";
	private static final String	BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String	BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String	BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	// sharedprefs keys
	private static final String	AUDIO_PREFERENCES_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
	private static final String	PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String	PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String	PREFS_POSITION = "listIndex";
	private static final String	PREFS_STATE = "playerState";
	private static final String	PREFS_CURRENT_TRACK = "currentTrack";
	/**
	 * Path given to every PlaylistExpander built in this activity.
	 */
	private static final String	PLAYLIST_KEY = "Audio292429/playlist_775021_703316_292429";
	private static final String	PLAYLIST_FILENAME = "Audio292429_playlist.json";
	private static final String	CACHE_FILENAME = "Audio292429_cache.dat";

	// onCreateDialog constants
	private static final int	DIALOG_TRACK_INFO = 2;
	private static final int	DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, kept apart from the menu group ids used
	 * as permission codes.
	 */
	private static final int	REQUEST_WRITE_SETTINGS = 50;

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long	INTERVAL_DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Listener for AssetInfoTask and StreamMetadataTask: it removes the progress dialog, fills the
	 * host's info fields from the result, blanking artist, album and year when the result is null,
	 * and shows the info dialog.
	 */
	final class TrackInfoLoadedCallback implements TrackInfoCallback {
	    final Audio292429 host;
	    final AudioItem item;

	    TrackInfoLoadedCallback(Audio292429 host, AudioItem item) {
	        super();
	        this.host = host;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo trackInfo) {
	        this.host.removeDialog(DIALOG_GET_TRACK_INFO);
	        this.host.clearTrackInfoTask();
	        this.host.trackInfoTitle = this.item.title;
	        if(trackInfo != null) {
	            this.host.trackInfoArtist = trackInfo.artist;
	            this.host.trackInfoAlbum = trackInfo.album;
	            this.host.trackInfoYear = trackInfo.year;
	        }
	        else {
	            this.host.trackInfoArtist = "";
	            this.host.trackInfoAlbum = "";
	            this.host.trackInfoYear = "";
	        }

	        this.host.trackInfoShoutcast = "";
	        this.host.trackInfoDescription = 	this.item.description;
	        this.host.resetTrackInfoScroll();
	        this.host.showingTrackInfo = true;
	        this.host.clearPendingItem();
	        this.host.showDialog(DIALOG_TRACK_INFO);
	    }
	}
}
