/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport controls, and drives a
 * bound AudioService for playback and a bound AudioCacheService for each track's download state.
 * Playlists are loaded or expanded by starting Audio292448_PlaylistManager as a service. The
 * manager's answers come back as broadcasts to PlaylistManagerReceiver, which swaps in the new
 * playlist and hands it to the player service. Player broadcasts update the buttons, seek bar,
 * title and blinking time, and each state change or playlist refresh starts a CacheSyncTask that
 * matches cache states to the player and to the files on disk. onStart binds the services and
 * registers the receivers, and onStop saves, cancels and unbinds them, so the service fields are
 * usable only between those two calls. Shuffle and repeat modes are kept in SharedPreferences and
 * are reapplied to every playlist that arrives.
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
 * Serves as the click listener for the control buttons and as the row click and row context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistView.
 */
public class Audio292448 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the player service's broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service is playing this activity's playlist, so
            // playback of another playlist never moves these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // STATE must be present and exactly a PlaybackState name; a missing or unknown
                    // name is ignored. The PLAYER_TYPE extra above is read but not used.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (RuntimeException e) {
                        return;
                    }
                    // Each state sets the play/pause pair through updatePlayPauseButtons, which
                    // itself shows pause only when this playlist is the one playing.
                    switch (state) {
                        // A track is loading: the title comes from the service, the time starts
                        // blinking from 0:00, and the bar is reset before any POSITION_CHANGED
                        // arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked after a stop, except when it already reads the
                            // no-track text, which stays as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the bar's max to the new duration and starts the
                            // one-second seekBarUpdater loop when the service reports playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Pause shows the play button and stops the blinking that the
                            // Preparing, Stopped and Playing cases start.
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // recyclerView is set in onCreate before any receiver is registered, so only
                    // the adapter is null-checked.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheSyncTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra is in the same units as the seek bar, whose max updateSeekBar
                        // sets to the service's duration; a missing extra reads as 0 and shows
                        // 0:00.
                        int pos = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the no-track string. Non-empty text is blanked
                    // while the service is stopped and the title shows something other than
                    // no-track, so a stopped player does not leave a track name behind.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // Only an ERROR broadcast reaches this branch; its message replaces the title
                    // when present, and TRACK_CHANGED has no effect here.
                    String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Redraws the rows when a track's cache state changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's content is not read: any status, download or delete event redraws
            // every row.
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask() {
        // With either one missing the sync is skipped; the cache connection calls this again once
        // the cache service is bound.
        if (playlist == null || cacheService == null) {
            return;
        }
        if (cacheSyncTask != null) {
            // cancel(true) makes the old task's loop stop at its next isCancelled() check, and its
            // onPostExecute skips the redraw.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference, so it must be set
        // before execute().
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Receives the playlist manager's results for the loadPlaylist, expandPlaylist and
     * savePlaylist requests made by this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because isSameAs compares against the old
                // list; true when the service has no playlist or holds the one being replaced.
                boolean wasPlaylistPlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Shuffle and repeat modes come from preferences, not from the loaded file, so the
                // user's latest choice wins over what was saved with the playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager passes the playlist through its static current-playlist slot, not
                // through the intent.
                Playlist loadedPlaylist = Audio292448_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Gives the service the new list while keeping its current track selected,
                    // then rebinds the adapter and kicks off a cache sync through
                    // refreshPlaylistView.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is written back through the manager with the reapplied
                    // modes.
                    savePlaylist();
                    if (wasPlaylistPlaying) {
                        // The service gets this exact instance and startIndex 0, so its list and
                        // the one the rows show are the same object.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a reload while paused, the time display stops blinking to match the
                    // paused state.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example one older than the age limit given to
                // loadPlaylist, so it is rebuilt by expanding the resources.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but no save is started here, since
                // expandPlaylist asks the manager to save after expanding.
                boolean wasPlaylistPlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio292448_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (wasPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist stops even when no playlist came
                // back.
                stopRefreshAnimation();
            } else if (!"com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.ERROR".equals(action)) {
                // When present, the status must be a PlaylistStatus name for valueOf; only
                // ERROR_EXPANDING acts, by stopping the refresh spinner.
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

    /**
     * Background pass that matches each playlist item's cache entry to the files on disk and to
     * the player's state, returning whether any entry changed so the UI thread redraws only once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by startCacheSyncTask before execute; the task reads the activity's playlist and
         * helpers through it.
         */
        Audio292448 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Read once, since onStop may clear the activity's field while this runs.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (activity.playlist != null && cacheService != null) {
                // Two settings read once per pass: deleteUnused gates the file check below, and
                // autoDownload lets queued items start downloading.
                boolean deleteUnused = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // Item states are driven by the player only when the service plays this same
                    // playlist.
                    boolean wasPlaylistPlaying = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the item each row is
                    // compared with.
                    AudioItem current = (wasPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // count is read once; the loop ends early when the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = AudioItem.areSame(item, current);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                boolean mayNeedReset = cacheItem.finished;
                                // When deleteUnused is false, fileFound is always false, so every
                                // entry marked finished is reset to unfinished; when true, only
                                // entries whose cached file is missing are reset.
                                boolean fileFound = deleteUnused && activity.hasCachedFile(cacheService, url);
                                if (mayNeedReset && !fileFound) {
                                    cacheService.setFinished(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when allowed, downloadable
                                // and not a live stream; the two false flags are the same ones the
                                // Download-only menu action passes.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!(wasPlaylistPlaying && isCurrentItem)) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state is set from the service on every pass even
                            // if unchanged, so changed is true and the rows redraw whenever it is
                            // playing or paused.
                            if (wasPlaylistPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the finished flags are checked against the
                    // cached files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                boolean mayNeedReset = cacheItem.finished;
                                boolean fileFound = deleteUnused && activity.hasCachedFile(cacheService, url);
                                if (mayNeedReset && !fileFound) {
                                    cacheService.setFinished(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the AsyncTask's result type is Object; onPostExecute
            // unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled task never redraws, so only the latest startCacheSyncTask run updates
            // the rows.
            if (!isCancelled() && changed) {
                RecyclerView.Adapter adapter;
                if (activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // State

    private Playlist playlist;
    private static boolean firstLaunch = true;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * serviceBound is set by the connection callback, while serviceStarting covers the time
     * between bindService and that callback so onStart does not bind twice; onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Set before bindService in onStart rather than on connection, so onStop unbinds even if the
     * connection never arrived.
     */
    private boolean cacheBound;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private boolean retainedInstance;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no-track string by the player broadcasts.
     */
    private String statusText;
    private MenuItem refreshItem;
    /**
     * A refresh spinner requested before the options menu exists; onCreateOptionsMenu starts it
     * once refreshItem is found.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh menu item only for expandable playlists; saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    /**
     * Whether the playlist resources can be expanded by the manager; set in onCreate and drives
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Holds AppInfo.getAppNameResId(this), filled once in onCreate while -1, and passed to
     * AppInfo.getAppName for share texts.
     */
    int deviceType = -1;
    /**
     * Both colors are replaced by applyThemeColors during onCreate; themeColor tints active
     * controls and accentColor the idle shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int themeColor = -536870913;
    private int swatchColor;
    /**
     * The pending ringtone request: 1 ringtone, 2 notification, 3 alarm, with the row index it
     * applies to; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private boolean showRingtoneItems = true;
    private boolean showNotificationItems = true;
    private boolean showAlarmItems = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Blink phase: each BlinkTimer tick shows the current time when true, hides it when false,
     * then flips.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it touch views on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    View trackInfoView;
    private CacheBinding cacheStatusHelper;
    /**
     * The running cache sync, if any; startCacheSyncTask cancels it before starting another and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private PlayerType playerType = PlayerType.STREAM;
    private int rotation = -1;

    // Player Service

    private AudioService audioService;
    /**
     * Connection to AudioService, bound in onStart and in playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The seek bar can only be enabled and filled once the service is known.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.stop();
                }
            }

            // Hand-over rules: a service with no playlist or an empty one gets ours without
            // autoplay; a service already holding the same playlist keeps its instance, which the
            // activity and adapter adopt so both share one current index; any other playlist in
            // the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (needsRefresh) {
                    // Starts track 0 if a refresh asked for it before the service was connected.
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Icons are redrawn from the saved modes, not from the service's playlist.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService field keeps its reference.
            serviceBound = false;
        }
    };

    // Cache Service
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service loads its saved state from the named file, then a sync fills the
            // rows with cache states.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.queueLoad("Audio292448_cache.dat");

            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheService = null;
            // The helper is dropped with the connection, and cacheService with it.
            cacheStatusHelper = null;
        }
    };

    // Broadcast Receivers

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Blinker

    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying()
     * is true, so after a pause or stop the loop ends until updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPos = audioService.getPosition();
                    // A position of -1 means the service has none; the bar gets -1, which
                    // ProgressBar clamps to its minimum, and the time reads 0:00.
                    if (newPos != -1) {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    } else {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000); // Loop
                    }
                }
            }
        }
    };

    // Track Metadata

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask metadataTask;
    volatile String lastBadHtml;
    int trackInfoScrollY;

    // Activity Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up after super.onCreate, which calls the setContentView() override
        // below.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292448_activity_title);

        // Inflate the music controls view stub

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility on every state change.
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

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // provide this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (deviceType == -1) {
            deviceType = AppInfo.getAppNameResId(this);
        }

        boolean showingOrGettingTrackInfo = false;
        // These keys are the ones onSaveInstanceState writes; a pending item means a track-info
        // fetch was running when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title is shown again straight away, before any player broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;
        // While the manager is still loading or expanding, its result arrives later as a
        // broadcast, so no new request is made; on a fresh start the expandability flags are
        // worked out here, otherwise they came from the bundle.
        if (Audio292448_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292448_track_types, R.array.Audio292448_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio292448_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the refresh spinner; a plain load does not.
                startRefreshAnimation();
            }
        } else {
            // The manager is idle: an expandable playlist is loaded from its saved file, otherwise
            // one is built straight from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292448_track_types, R.array.Audio292448_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload when the saved playlist is older than one day
                long maxAgeMillisecs = (showingTrackInfo || showingOrGettingTrackInfo ? 0 : Audio292448_PlaylistManager.MAX_PLAYLIST_AGE_24_HOURS);
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Create new playlist for later use
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292448/playlist_775021_703316_292448";
                // The expander takes the file, title, description and type arrays; the same path,
                // modes and class name are used by expandPlaylist.
                expander = expander.withResources(this, R.array.Audio292448_track_files, R.array.Audio292448_track_titles, R.array.Audio292448_track_descriptions, R.array.Audio292448_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                // The built playlist goes into the rows at once; the service gets it when it
                // connects.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The screen rotation at creation is kept in rotation.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no title color is known yet, so the text color is taken from the toolbar theme;
        // onToolbarSwatchReady calls this again with a real color.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        // Called from the base activity's onCreate to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed when showShareAction
        // is false.
        if (showShareAction) {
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
        // refreshItem is captured so the spinner can be attached; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action, refreshItem is null and later spinner requests only set
            // startProgress.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity's three-argument overload finishes the menu with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio checks are set from preferences each time the menu opens, so they follow changes
        // made with the indicator buttons too.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int resId;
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
                        // An unknown repeat mode shows as off.
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled cases set result to true; the shuffle cases leave it false, so the base activity
        // also sees them.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt from its resources.
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text; for example a title T
                // from a remote item with uri U gives the listening_to text for T, a space, then
                // U.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // With no text at all, the listening_to string names the app instead.
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, deviceType));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Commands reach the service as startService intents with its own action and
                    // class, not as direct calls.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist here; setRepeatMode itself also handles a missing
                // one.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // The Play button always hands this playlist to the service and plays from its current
        // index, or 0 without a playlist.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent, as onStart does when binding.
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks; otherwise only the local
                // selection moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
                // the new state.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each.
                switch (repeatMode) {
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
        boolean result = false;
        int ndx = item.getItemId();
        if (ndx != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneItems) {
                        // Ringtone, notification and alarm all need two grants in order:
                        // system-settings write access (API 23+), then storage, before setRingtone
                        // runs; the group number doubles as the request code.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, ndx);
                        } else {
                            requestWriteSettingsPermission(1, ndx);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (showNotificationItems) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, ndx);
                        } else {
                            requestWriteSettingsPermission(2, ndx);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (showAlarmItems) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, ndx);
                        } else {
                            requestWriteSettingsPermission(3, ndx);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (showShareItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            // The row's item is shared with nowPlayingText's listening_to text, or
                            // the app name when that text is empty.
                            AudioItem audioItem = playlist.getItem(ndx);
                            if (audioItem != null) {
                                String shareText = nowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, deviceType));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the progress dialog is shown here; onPrepareDialog for id 3
                            // reads pendingTrackInfoItem and starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11: // Download & Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        // Live streams and items that cannot be downloaded are skipped without a
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument differs between the two download actions:
                                // true here, false for Download only.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // Without a bound cache service the download is requested by
                                // intent, with autoplay on.
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String eventName = getEventName();
                            String label = getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case 12: // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; there is no intent path.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                case 14: // Play
                    // Play from the context menu plays that row, the same as tapping it.
                    playTrack(ndx);
                    String eventName2 = getEventName();
                    String label2 = getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15: // Play
                    playTrack(ndx);
                    String eventName3 = getEventName();
                    String label3 = getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, Stop and Reset act on the player only when the row is the current
                        // track of the playlist the service is playing.
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(ndx);
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(ndx);
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 18: // Reset
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(ndx);
                        boolean clearedData = false;
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The current track is also rewound in the player; any other row only
                            // has its saved cache progress cleared, which needs the cache service.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(ndx), 0);
                            }
                            clearedData = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(ndx), 0);
                                clearedData = true;
                            }
                        }
                        if (clearedData) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Without a bound cache service the deletion is requested by
                                // intent.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }

        return result || super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The metadata fetch is cancelled so its callback does not reach a destroyed activity.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference is dropped; the binding itself was released in onStop.
        audioService = null;

        if (blinkController != null) {
            blinkController.stop();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is the track-info dialog and id 3 is the progress dialog shown
        // while the info is fetched.
        Dialog dialog = null;
        switch (id) {
            case 2: // Track info
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(Audio292448.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                            // The next track's info gets a fresh dialog.
                            removeDialog(2);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog clears the flag and removes it, the same as
                            // pressing OK.
                            showingTrackInfo = false;
                            removeDialog(2);
                        }
                    })
                    .create();
                break;
            case 3: // Progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops it and forgets the pending item, so
                        // a recreation does not restart it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = null;
                break;
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showing, so the fields are reapplied every time even when the dialog
        // is reused.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set, which showTrackInfo does just before
                // showDialog(2).
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the no-title text instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, status, description) shows its heading,
                    // line and text only for non-empty text and is hidden otherwise; showTrackInfo
                    // clears artist, album and year, so those stay hidden for items shown that
                    // way.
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

                    // Album follows the same show-or-hide rule.
                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    // Year follows the same show-or-hide rule.
                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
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

                    // The status section holds the online state and listener lines built by
                    // showTrackInfo for live streams.
                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    // Only the description section restores the saved scroll position.
                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                break;
            case 3:
                // Opening the progress dialog starts the fetch for the pending item.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched again only when its uri differs from
                        // lastBadHtml; otherwise the dialog is built at once from empty info.
                        if (hasNewStatus(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            // The listener gets the result for this item, and the task is kept in
                            // metadataTask so cancel and onDestroy can stop it.
                            MetadataFetchTask.Listener listener = new Audio292448_StreamInfoListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackInfoCallback callback = new Audio292448_TrackInfoCallback(this, item);
                        // Bundled assets are read through a file descriptor; any other track's
                        // metadata is read from its uri by StreamMetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                                // A null or empty folder leaves the uri unchanged.
                                String fullPath = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                                // openFd can throw IOException, for example when the asset is
                                // missing or stored compressed.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
                            } catch (IOException e) {
                                // On a failed open, the fetch state is cleared and the dialog is
                                // posted with the item's own fields, since no task is running.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio292448_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog goes with a toast instead of a fetch.
                    if (handler != null) {
                        handler.post(new Audio292448_TrackInfoErrorToast(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when opening the write-settings screen; access is checked
        // again with canWriteSettings() rather than from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With access granted, the chain continues to the storage permission for the saved
                // request; without it, the request is dropped.
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types stored by requestStoragePermission; a grant
        // sets that sound for the saved row.
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the result, so a later grant never reuses a
        // stale row.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch runs; onCreate reads its presence to pass
        // an age limit of 0 when reloading.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the dialog's view only while it shows; otherwise the
        // last value is not saved and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // The base helper decides with the given theme name whether the parent screen can be
        // reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated for a configuration change; onPause
        // clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked again after coming back to the screen.
        if (playlistExpandable) {
            AdHelper.refresh();

            // The manager's saved status decides: an expanded playlist is expanded again, a saved
            // one is loaded with the 24-hour age limit.
            PlaylistStatus status = Audio292448_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = Audio292448_PlaylistManager.MAX_PLAYLIST_AGE_24_HOURS;
                loadPlaylist(maxAgeMillisecs);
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

        // The user's player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is already under way.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            int requestedType = 0;
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", requestedType);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when onStop has cleared them, so each start registers each
        // one once.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter rtIntentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            rtIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            rtIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, rtIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Bind the cache service, which keeps each track's cache state
        if (!cacheBound) {
            // Set before binding, as for the player; onStop clears it after unbinding.
            cacheBound = true;
            // The cache connection loads the cache state and starts the first sync once bound.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            // Any of the three cache broadcasts redraws the rows through
            // AudioCacheServiceReceiver.
            IntentFilter cacheIntentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheIntentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheIntentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheIntentFilter);
        }

        // Refreshes the controls now; if the service connects later, onServiceConnected refreshes
        // them again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, where
        // it would race with that work.
        if (playlistExpandable && !Audio292448_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The sync is cancelled before the cache service is unbound and cacheService is
            // nulled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // Both flags are cleared so the next onStart binds again.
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

        // The cache receiver goes and the cache service is unbound
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is nulled here because unbinding does not call onServiceDisconnected.
            cacheService = null;
        }

        // de-reference views
        titleView = null;
        // Nulled views are looked up again on next use by updateSeekBar and setTrackTitle.
        seekBar = null;

        // refreshItem stays set, so only the spinner and any pending request are cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first visible row and the selected track are saved whenever the screen loses focus.
        savePlaylistState();

        retainedInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch; the controls' background then keeps its layout color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        // The title text color of the toolbar becomes the controls' color.
        applyThemeColors(titleTextColor);
    }

    private void applyThemeColors(int titleTextColor) {
        // A real title color wins; with -1 the text color of the toolbar theme is used, and
        // themeColor keeps its earlier value when the theme attribute does not resolve.
        if (titleTextColor != -1) {
            themeColor = titleTextColor;
        } else {
            int contrastAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (contrastAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, contrastAttr));
            }
        }

        // accentColor starts as themeColor and becomes the theme's inactive shade of it when the
        // attribute resolves.
        accentColor = themeColor;
        int accentAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accentAttr != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, accentAttr), themeColor);
        }

        // Play, pause, prev, next and both time texts take themeColor; the shuffle and repeat
        // indicators start with accentColor, and their update methods switch to themeColor when
        // active.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    // Utilities

    private String nowPlayingText(AudioItem item) {
        String text = "";
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example title T, artist A and year Y give "T (A, Y)"; album alone gives "T
                // (B)"; no details give just T.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // A remote item also gets its uri after a space, so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title, only the uri is used, or an empty string when the uri is empty
                // too.
                text = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }

        // Even an empty text is wrapped in listening_to, so a non-null item still yields the
        // string's own words.
        text = getString(R.string.listening_to, text);

        return text;
    }

    // Permissions

    private void requestStoragePermission(int requestCode, int ndx) {
        // The request is stored first because the dialog callbacks and onRequestPermissionsResult
        // read it later.
        permissionRequestCode = requestCode;
        pendingItemIndex = ndx;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the need for the permission before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is used, so the result comes
                                        // back to onRequestPermissionsResult under 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio292448.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (permissionRequestCode) {
                case 1:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int ndx) {
        permissionRequestCode = requestCode;
        pendingItemIndex = ndx;
        // Shows a confirm dialog before opening the system screen that grants this app
        // write-settings access.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent manageIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this app's package so the settings screen opens
                            // on its entry.
                            manageIntent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                            // Answered in onActivityResult under code 50, which then continues
                            // with the storage permission.
                            startActivityForResult(manageIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );

    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and preferences; a null
     * or empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously, so getSavedRepeatMode sees the new value at once.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the icon and preferences, with an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles the local list at once; SEQUENTIAL only changes
                // the mode field here.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    // The service list is shuffled only when its order differs from the freshly
                    // shuffled local one; when both are the same instance, as after
                    // onServiceConnected adopts it, the order matches and it is not shuffled
                    // twice.
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the current icon with themeColor; SEQUENTIAL and any other value reset the
        // shuffle icon with accentColor.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes show the plain repeat icon with accentColor, ONE_TRACK the
        // repeat-one icon with themeColor, and ALL_TRACKS the plain icon with themeColor.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio292448.this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; the playlist, service and OFF fallbacks are reached
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // A stored name that is not a RepeatMode makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, falling back the same way as
     * getSavedRepeatMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaylist() {
        // The manager saves whatever is in its static current-playlist slot, so that slot is
        // filled just before the service is started.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.action.SAVE", null, this, Audio292448_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292448_playlist.json");
        Audio292448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One Toast is reused so quick repeated toggles replace its text instead of queueing new
     * toasts.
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
     * The same click listener serves OK and Cancel and tells them apart by the button id; the
     * cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void expandPlaylist() {
        // The manager expands from the resource arrays named in the extras into the empty playlist
        // placed in its current-playlist slot, saves the result, and answers with
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292448_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292448/playlist_775021_703316_292448";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio292448_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292448_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292448_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292448_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292448_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292448_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved file
        // within maxAgeMillisecs is available, which then triggers an expansion.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292448.PlaylistManager.action.LOAD", null, this, Audio292448_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292448_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Puts the current playlist into the rows, restores the saved scroll position and starts a
     * cache sync.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292448));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The row saved by savePlaylistState, or 0 when none was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: track 0 plays when the service is stopped, or when it
                // is paused on a different playlist; paused on this playlist, nothing restarts.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                needsRefresh = false;
            }

            // The new playlist's rows get their cache states
            startCacheSyncTask();
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list matches the current field it is handed over as is; when
                // it is a different playlist altogether the service keeps it and the method
                // returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int ndx = servicePlaylist.getCurrentIndex();
                    // The service's selected index is trusted only if it points at the item the
                    // service reports as current.
                    if (ndx == -1 || !AudioItem.areSame(servicePlaylist.getItem(ndx), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // The current item is looked up in the new list, first as an item,
                            // then by uri; for example an item at 3 in the old list that now sits
                            // at 5 selects index 5.
                            ndx = newPlaylist.indexOf(current);
                            if (ndx == -1) {
                                ndx = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            ndx = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's selection
                    // as it was.
                    if (newPlaylist.isValidIndex(ndx)) {
                        newPlaylist.setCurrentIndex(ndx);
                    }
                }
                // The service's state is copied so savePlaylistState can write it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean hasCachedFile(AudioCacheService service, String url) {
        // True only for a non-empty url whose cache path exists on disk.
        return service != null && url != null && url.length() > 0 && new File(service.getPath(url)).exists();
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the progress dialog goes.)
     */
    static void clearTrackInfoTask(Audio292448 audio) {
        audio.metadataTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    static void resetTrackInfoScroll(Audio292448 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Forgets the item whose info was asked for, so a recreation does not ask again.
     */
    static void clearPendingItem(Audio292448 audio) {
        audio.pendingTrackInfoItem = null;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Fetch state is cleared at once; the dialog work is posted to the handler because the
        // callers may run off the UI thread.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    // Empty info is recognized by reference equality with StreamInfo.empty().
                    if (info != null && info != StreamInfo.empty()) {
                        String separatorString = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line; for example item
                        // title S and song title X give S, two line separators, then X.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separatorString + separatorString + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status lines show online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separatorString +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separatorString +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separatorString +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separatorString +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections are hidden for items
                    // shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be set first, since onPrepareDialog fills the view
                    // only while it is true.
                    showDialog(2);

                    hasNewStatus(item.uri);
                }
            });
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Removing the action view puts the plain refresh icon back.
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgress = false;
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // With the menu built the spinner replaces the refresh icon now; otherwise
            // startProgress asks onCreateOptionsMenu to start it.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with NO_POSITION stored as 0, in the
            // activity's own preferences rather than the shared mode preferences.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState can be null here; it is written only when set.
                        if (playlist.playerState != null) {
                            editor.putString("playerState", playlist.playerState.name());
                        }
                        // -1 is written when no track is selected.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasNewStatus(String html) {
        // True if the status differs from the last bad one
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        // A null value, or one equal to lastBadHtml, gives false; while lastBadHtml is null, every
        // non-null value counts as new.
        return false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state counts only when the service plays this playlist; exactly one of play
        // and pause is visible afterwards.
        boolean isThisPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (isThisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (isThisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call, which also restores the field after onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar works only while the service plays this playlist; otherwise it is disabled
            // and keeps its last values.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress and position share units
                    // with POSITION_CHANGED and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only after titleView was cleared, as
                    // playTrack does for a new track.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The first tick is posted here and seekBarUpdater keeps itself running
                        // while the service plays.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; only user drags seek, and only
                // while this playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing state whenever the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setRingtone(int ndx, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // then a phone or a non-ringtone type; each failure shows its own toast.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(ndx) ? playlist.getItem(ndx) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs a phone.
                        if (hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService receives the item, the playlist's folder and the
                            // type, and reports back with the broadcasts SetRingtoneReceiver
                            // listens for.
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and kept for later calls.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text survives recreation
        // through onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    private void playTrack(int ndx) {
        if (playlist != null) {
            // The row is selected in the local playlist even when the service is not available.
            playlist.setCurrentIndex(ndx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an index the adapter cannot resolve starts nothing.
        AudioItem item = adapter != null ? adapter.getItem(ndx) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", ndx);
            startService(intent);
            // updateSeekBar sets the title only while titleView is null, so clearing it lets the
            // new track's name show.
            titleView = null; // Reset title view so new track name is displayed
            if (!serviceBound) {
                serviceStarting = true;
                // If not bound yet, the same play intent is used to bind; onServiceConnected
                // refreshes the controls when the connection arrives.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getResources().getString(R.string.Audio292448_activity_title);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no position, are ignored.
        if (position >= 0) {
            playTrack(position);
            String eventName = getEventName();
            String label = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each added item carries the row position as its id and the action as its group, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the header then shows its
                // title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItems) {
                // The ringtone item is offered only on devices that report a phone type.
                if (hasCellularPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationItems) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItems) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules ringtones out.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M there is no per-app write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist is the same one as this activity's,
        // by Playlist.isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
}
