/*
 * Drives an audio playlist screen. It builds the track list itself or gets it from the playlist
 * manager service, shows it in a RecyclerView, and sends play, pause, stop, previous, next, seek,
 * shuffle and repeat choices to a bound AudioService as intents. Broadcast receivers registered in
 * onStart and removed in onStop carry player state, playlist loads and cache changes back into the
 * views, while a CacheSyncTask matches each track's cache record against the files on disk and the
 * service's playing track. Shuffle and repeat modes persist in shared preferences and are
 * reapplied to whichever playlist is current. Context menu groups route per-track actions:
 * ringtone setting first passes the write-settings and storage permission flows, and a track info
 * lookup shows a progress dialog until a background task hands its result to the info dialog.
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
import com.jalrizo.bngjtdgjjdnme.Playlist.ExpandMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.RepeatMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Class Audio292447 UI for playing audio tracks
 */
public class Audio292447 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it, with the "material" key,
     * whether a parent activity can be reached.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
    /**
     * The Handler is created while the activity is constructed on the UI thread, so it is bound to
     * that thread's looper. Runnables posted through it, such as the track info dialog steps,
     * therefore run on the UI thread whatever thread posts them.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Set by onToolbarSwatchReady from the swatch color and used as the music controls background.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to true when the activity hands over a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean stoppedForConfigChange;
    /**
     * Held only while the options menu contains the refresh item. When it is null,
     * showRefreshAction cannot attach the spinner and records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner that was requested before the options menu existed;
     * onCreateOptionsMenu replays it. It is kept in the saved state, so it also survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Track info dialog state. showingTrackInfo marks dialog 2 as open, and trackInfoScrollY is
     * its scroll offset. The strings are the texts onPrepareDialog puts into each section. All of
     * them go into the saved state so a recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up. It is saved as a Parcelable, and onCreate treats a
     * restored value as data already in use when choosing the playlist load age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result or error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose metadata fetch ended with status -1 or -3; isNewHtml uses it so
     * that URL is not fetched again. The field is volatile, so a write made on one thread is seen
     * by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager service has to expand. Only
     * such playlists are saved to file in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next service connection or list refresh starts playback at track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The playlist shown in the list. When the service already holds a playlist with the same
     * content, this field is switched to the service's instance, so both then share one object.
     */
    private Playlist playlist;
    /**
     * A value of -1 means no request is pending. Otherwise pendingRequestType holds the context
     * menu group (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex the track position,
     * carried across the permission dialogs and the system settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in every onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Kept until applyThemeColors either resolves a toolbar theme or receives a swatch text color.
     */
    private int accentColor = -536870913;
    /**
     * Tint for an inactive shuffle or repeat indicator. applyThemeColors starts it from
     * accentColor and, when the toolbar theme resolves, replaces it with that theme's inactive
     * variant.
     */
    private int dimColor = -536870913;
    /**
     * Flag indicating we are bound to the AudioService
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called and cleared in onStop, so onStart does not bind a second
     * time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Mirrors the text last shown in the title view. It is saved across recreation and compared
     * with the no_track string to decide when a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Feature switches read by the context menu and options menu code; every one of them starts as
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: each tick of blinkTask sets the time view's visibility from it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * The SeekBar to display progress
     */
    private SeekBar seekBar;
    /**
     * The view fields below are looked up lazily on first use. onStop sets trackTitleView and
     * seekBar back to null so they are found again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. Binding is
     * asynchronous, so most handlers check it for null first.
     */
    private AudioService audioService;
    /**
     * Flag indicating we are bound to the AudioCacheService
     */
    private boolean cacheBound;
    /**
     * Registered in onStart and unregistered in onStop; a null value means it is not registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The instance of the service to which we are bound
     */
    private AudioCacheService cacheService;
    /**
     * The instance of our playlist sync task
     */
    private CacheSyncTask syncTask;
    /**
     * The broadcast receiver class for receiving broadcasts from the audio streamer
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The broadcast receiver class for receiving broadcasts when setting ringtones
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The broadcast receiver class for receiving broadcasts from the playlist manager
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Connection to the AudioService
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called once binding completes. It stores the service, refreshes the seek bar, restarts
        // blinking if playback is paused, and reconciles playlists. A non-empty service playlist
        // with the same content replaces ours. A service with no playlist, or an empty one, is
        // given ours. A different non-empty service playlist is left as it is.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused player shows its elapsed time blinking; onStop stops the blink, so it has
            // to be restarted here after rebinding.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // From this point the activity and the service share one Playlist instance, so
                    // later index or mode changes on either side are seen by both.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Same audio content is being played so use the service's playlist
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;

                        // Make sure we don't loop around to beginning
                        audioService.setAutoPlay(false);

                        // The adapter has to be pointed at the adopted instance too, or the rows
                        // would keep drawing the old list's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Sync the service's playlist to ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Make sure we don't loop around to beginning
                    audioService.setAutoPlay(false);
                }

                // Starts playback now that a service exists to take the play intent.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Make sure the indicators match the saved modes
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy, so code that
        // checks it for null still sees the old instance.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * ServiceConnection for AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service loads its saved download queue from the named file. Then
        // the first sync runs; it does nothing until a playlist exists.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound successfully
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the filename for the download queue
            cacheService.queueLoad("Audio292447_cache.dat");

            startSyncTask();
        }

        // Both references are dropped, so the context menu's download and delete actions fall back
        // to starting the service with an intent.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
            cacheLoader = null;
        }
    };
    /**
     * Each tick flips the elapsed time view between shown and hidden. Because blinkVisible starts
     * false, the first tick hides it and the second shows it. Every place that stops the timer
     * also forces the view back to VISIBLE, so a stop never leaves it hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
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
    private CacheBinding cacheLoader;
    /**
     * Runnable for updating the SeekBar progress
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service reports that it is playing, so the seek
        // bar and time text advance once a second. Once playback stops the chain ends, and
        // updateSeekBar starts it again later. A position of -1 is passed to setProgress, which
        // clamps it to the bar's minimum, and the time text shows 0:00.
        @Override
        public void run() {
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
                        // Call again after a delay
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private int lastRotation = -1;

    /**
     * Class AudioServiceReceiver - receiver for broadcasts from the audio streamer
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless isPlayingPlaylist says the service is playing this
         * activity's playlist. A service busy with another playlist therefore cannot change these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be the exact name of a PlaybackState constant. Any
                    // other string, and null, is ignored.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    } catch (RuntimeException e) {
                        return;
                    }

                    switch (state) {
                        // A new track is starting. The title takes the service's text, the pause
                        // button shows, the blink stops, and the time resets to 0:00 until Playing
                        // arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar sets the bar's maximum to the new duration and posts
                            // progressUpdater, which restarts the once-a-second updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Shows the play button and lets the elapsed time blink while paused.
                            updatePlayPauseButtons(false);

                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so a Stopped broadcast that arrives before the
                            // next updateSeekBar has to look the view up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Reset to the "no track playing" string, except for error messages
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Force refresh of all items to update the highlighted item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    // The current track's row follows the player's state
                    startSyncTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra defaults to 0 when it is absent, which moves the bar
                    // to the start.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text becomes the no_track string, which the
                    // stopped-state check below compares against.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        // No track is playing
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        // While stopped, any other text is blanked unless the current title is the
                        // no_track string. For example, with "Song A" on screen and the player
                        // stopped, a broadcast carrying "Song B" leaves the title empty.
                        if (audioService != null) {
                            if (audioService.getState() == PlaybackState.Stopped) {
                                // Reset to the "no track playing" string, except for error messages
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // A broadcast without a message leaves the current title unchanged.
                    String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Class SetRingtoneReceiver - receives broadcasts from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed
            } else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {
                // No action needed
            }
        }
    }

    /**
     * Class PlaylistManagerReceiver - receives broadcasts from the PlaylistManagerService
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist
         * with the saved modes, sync it to the service and redraw. NOT_LOADED starts an expansion
         * instead. An expansion error hides the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old list: true when the service has no playlist or plays the same content.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands over its result through a static current-playlist slot; the
                // intent itself is not read for it.
                Playlist newPlaylist = Audio292447_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the playlist modes to match whatever user last selected
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the newly loaded playlist to the service
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Make sure the correct indicator is active
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Playlist was just loaded so do a save
                    savePlaylistFile();

                    // Only when the service was playing the old list, or had none, is it switched
                    // to the new instance, so playback of another screen's list is not taken over.
                    if (isPlaying) {
                        // Let the service use the correct playlist too
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Make sure the time display blinks when paused
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays by the manager service.
                startPlaylistExpand();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here, because
                // startPlaylistExpand already asks the manager to save after expanding; the
                // refresh spinner is hidden at the end.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio292447_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Set the playlist modes to match whatever user last selected
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the newly loaded playlist to the service
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Make sure the correct indicator is active
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isPlaying) {
                        // Let the service use the correct playlist too
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when no playlist came back, so the spinner does not keep spinning
                // after an empty result.
                hideRefreshAction();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is looked up as a PlaylistStatus name; only ERROR_EXPANDING has
                // an effect here.
                String extra = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Class AudioCacheServiceReceiver - receives broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the status-change, downloaded and deleted broadcasts from the cache service and
         * redraws every row, since a row's cache state may have changed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Class CacheSyncTask - manages synchronization between the local cache and the playlist
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startSyncTask before execute; the task reads the playlist and services through
         * it.
         */
        Audio292447 activity;

        /**
         * Empty by design here: after cancel, AsyncTask calls onCancelled instead of
         * onPostExecute, so a cancelled run just skips the list refresh.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean dataSetChanged = false;

            // Both services are copied into locals once, so onStop setting cacheService to null
            // mid-run does not affect this pass.
            final AudioCacheService cache = activity.cacheService;
            final AudioService audioService = activity.audioService;
            if (activity.playlist != null && cache != null) {
                // Going by the calls: the first flag comes from isCacheEnabled and gates the
                // cached file check; the second comes from isDownloadAllowed and gates resuming
                // queued downloads.
                boolean isDownloadEnabled = NetworkUtils.isCacheEnabled();
                boolean isQueuedForDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // True only when the service's playlist has the same content as this
                    // activity's.
                    boolean isPlaying = activity.playlist.isSameAs(audioService.getPlaylist());

                    // The track the service is playing, if it plays this playlist
                    AudioItem playing = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so cancel(true) from onStop or from a
                    // newer startSyncTask ends the walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;
                            boolean isTrackPlaying = AudioItem.areSame(item, playing);

                            if (cache.contains(filename)) {
                                // Track state is in cache
                                CacheItem cacheItem = cache.getItem(filename);

                                // A file counts as present only when isCacheEnabled is true and
                                // the file exists at its cache path. While the cache is
                                // unavailable, every track marked as cached is unmarked.
                                if (cacheItem.finished) {
                                    // Marked as cached - make sure it actually exists
                                    boolean isCached = isDownloadEnabled &&
                                            cache != null &&
                                            filename != null &&
                                            filename.length() > 0 &&
                                            (new File(cache.getPath(filename)).exists());

                                    if (!isCached) {
                                        // Cache file has been deleted so mark as not cached
                                        cache.setFinished(filename, false);
                                        dataSetChanged = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;

                                // A queued record is resumed only while isDownloadAllowed is true
                                // and only for a downloadable track that is not a live stream; the
                                // final false matches a download queued without autoplay.
                                if (isQueuedForDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Resume the queued download
                                        cache.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!(isPlaying && isTrackPlaying)) {
                                        // Track is not playing but cache state indicates it is
                                        cache.setStatus(filename, CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The current track's state is written on every pass, even if
                            // unchanged: STREAMING or PLAYING while playing, PAUSED while paused.
                            // This sets dataSetChanged, so the list is redrawn after each sync
                            // while a track is active.
                            if (isPlaying && isTrackPlaying) {
                                if (audioService.isPlaying()) {
                                    // Update cache state to ensure it's showing playing
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(filename, CacheState.STREAMING);
                                        dataSetChanged = true;
                                    } else {
                                        cache.setStatus(filename, CacheState.PLAYING);
                                        dataSetChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cache.setStatus(filename, CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the cached-file check runs; playing states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;
                            if (cache.contains(filename)) {
                                // Track state is in cache
                                CacheItem cacheItem = cache.getItem(filename);

                                if (cacheItem.finished) {
                                    // Marked as cached - make sure it actually exists
                                    boolean isCached = isDownloadEnabled &&
                                            cache != null &&
                                            filename != null &&
                                            filename.length() > 0 &&
                                            (new File(cache.getPath(filename)).exists());

                                    if (!isCached) {
                                        // Cache file has been deleted so mark as not cached
                                        cache.setFinished(filename, false);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because AsyncTask's raw types pass the result to onPostExecute as an Object.
            return new Boolean(dataSetChanged);
        }

        @Override
        protected void onPostExecute(Object param) {
            Boolean dataSetChanged = (Boolean) param;

            // onPostExecute already runs on the UI thread; the extra isCancelled check skips a
            // refresh for a task cancelled just after it finished its work.
            if (!isCancelled() && dataSetChanged) {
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
     * These overrides give the AndromoActivity base fixed answers: analytics type and title,
     * toolbar on, no custom window color, not a detail screen, and the audio_main layout.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292447_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Sets up views and listeners and restores the saved dialog, status and menu state. It then
     * gets the playlist one of three ways: if the manager is idle, it loads an expandable playlist
     * through the manager, or builds a fixed one from resources and shows it at once; if the
     * manager is already loading or expanding, it waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        // Set activity title
        setToolbarTitle(R.string.Audio292447_activity_title);

        // Configure the "Music Controls" area
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate music controls
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated controls keep the id from their own layout rather than
            // taking a new one.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                // Hide it if we couldn't inflate it
                stub.setVisibility(View.GONE);
            }
        }

        // Cached here; updatePlayPauseButtons reuses the same fields and looks the buttons up
        // again only if they are null.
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

        ImageButton itemButton = (ImageButton) findViewById(R.id.prev);
        if (itemButton != null) {
            itemButton.setOnClickListener(this);
        }

        itemButton = (ImageButton) findViewById(R.id.next);
        if (itemButton != null) {
            itemButton.setOnClickListener(this);
        }

        itemButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (itemButton != null) {
            itemButton.setOnClickListener(this);
        }

        itemButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (itemButton != null) {
            itemButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. The view is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is resolved once per instance; the share actions use it as their
        // fallback text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean dataReady = false;

        if (inState != null) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            lastBadHtml = inState.getString("LastBad7Html");

            pendingTrackItem = inState.getParcelable("GettingTrackInfo");
            // True when the activity is being recreated while a track info lookup was running or
            // its dialog was open. The playlist is then loaded with a maximum age of 0.
            dataReady = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

            // Puts the restored status, such as an error message, back in the title before any
            // broadcast arrives.
            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = inState.getBoolean("NeedRefreshAction");

            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // Not being loaded or expanded yet. An expandable playlist is loaded by the manager service
        // and arrives through PlaylistManagerReceiver. Any other playlist is built here from the
        // resource arrays and shown at once.
        if (!Audio292447_PlaylistManager.isLoadingOrExpanding(this)) {
            // No expanded playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio292447_track_types,
                    R.array.Audio292447_track_files);

            // The manager receives a maximum age of 0 ms when dataReady, and otherwise 86400000
            // ms, which is 24 * 60 * 60 * 1000, the same value onRestart passes.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(dataReady ? 0L : 86400000L);
            } else {
                // A fixed playlist is built here, on the UI thread, from the four resource arrays,
                // using the saved shuffle and repeat modes and this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292447/playlist_775021_703316_292447";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio292447_track_files, R.array.Audio292447_track_titles,
                        R.array.Audio292447_track_descriptions, R.array.Audio292447_track_types);
                trackExpander.expandMode = ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();

                refreshList();
            }
        } else {
            // Playlist already expanded

            if (inState == null) {
                // Only a fresh start recomputes these values; after recreation the restored values
                // stand.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio292447_track_types, R.array.Audio292447_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running gets its spinner back, either at once or as soon
            // as the menu exists.
            if (Audio292447_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the volume controls to adjust the media volume on this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Records the current display rotation into lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme; a later swatch may
        // replace it.
        applyThemeColors(-1);
    }

    /**
     * Share becomes an always-visible action only when shareMenuEnabled is set. The refresh item
     * is kept only when needRefreshAction is set, and in that case it is captured so
     * showRefreshAction can attach the spinner to it, including one requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Show it as an action also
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
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries from the saved preferences, not from the
     * playlist, so the menu agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                item = submenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int id;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries, repeat entries with no playlist, and unknown ids return handled as
     * false; the final line then also passes them to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is not applied, not saved, and not shown.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Stop goes to the service as an intent carrying its stop action, so it works even if
            // the connection is later torn down.
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio292447.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before the rebuild, so refreshList can scroll back to
            // it afterwards.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";

                // The share text prefers the service's now-playing text. For example, for "Song A"
                // from a remote track it becomes the listening_to text for "Song A", a space, then
                // the track's uri. Without a service track it uses buildNowPlayingText on the
                // playlist's current item, and finally the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the player unless it is bound or binding, then registers the four receivers and binds
     * the cache service. Each step is guarded by its field, so a repeated onStart does not bind or
     * register twice. The final updateSeekBar uses whatever service reference exists at that
     * moment.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and a player type extra of 0, the same
            // value the play button sends.
            Intent audioIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These five actions match the branches of AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // These five actions match the branches of PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Bind the cache service, which keeps each track's cache state
        if (!cacheBound) {
            // Set before binding, as for the player; onStop clears it after unbinding.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for cache state broadcasts
        if (cacheReceiver == null) {
            // Any of the three cache broadcasts triggers a full list redraw in
            // AudioCacheServiceReceiver.
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart in reverse order of importance. It saves an expandable playlist, cancels the
     * sync task, unbinds both services and unregisters all four receivers. It also drops cached
     * views and stops the blink, leaving the time view visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only an expandable playlist is written to file, and only when the manager is not already
        // saving or expanding it.
        if (playlistExpandable && !Audio292447_PlaylistManager.isSavingOrExpanding(this)) {
            // Save manual edits to shuffle playlist
            savePlaylistFile();
        }

        // Cancelled before the cache service is unbound. The running loop checks isCancelled on
        // each step, and a cancelled task skips its list refresh.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // audioService keeps its reference after unbinding; onDestroy clears it.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Unregister the cache receiver and unbind the cache service
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Nulling these views makes the next updateSeekBar or setTrackTitle look them up again;
        // with trackTitleView null, updateSeekBar also rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        // The menu may outlive this stop, so any spinner is removed and the pending request is
        // cleared too.
        hideRefreshAction();

        // The blink starts again from onServiceConnected when the service is paused
        if (blinkTask != null) {
            blinkTask.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels any info lookup so it cannot show a dialog on a destroyed activity, then drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (pendingTrackItem != null) {
            pendingTrackItem = null;
        }

        audioService = null;
    }

    @Override
    protected void onPause() {
        // The scroll position and current track are written on every pause, so refreshList can
        // restore them after any return to the screen.
        super.onPause();
        savePlaylistState();
        stoppedForConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is refreshed on return. An EXPANDED status starts a new
        // expansion, a SAVED status reloads the file with a 24-hour maximum age, and any other
        // status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio292447_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate, including "LastBad7Html" as it
        // is spelled.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown; otherwise the last stored
        // offset is saved as it is.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop belongs to a configuration change; onPause clears the mark again.
        stoppedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the controls keep their background. The text color is still
        // passed on, and a -1 there makes applyThemeColors fall back to the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Callback from the RecyclerView
     *
     * @param position the position of the track selected
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position >= 0) {
            playTrack(position);

            // Track this item which was directly selected by the user
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Create the track context menu
     *
     * @param menu     the context menu to fill
     * @param position the position of the track
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu item ids are the track position and group ids select the action (6 info, 1
        // ringtone, 2 notification sound, 3 alarm, 4 share), so onContextItemSelected can find the
        // track again. The ringtone entry appears only on devices with telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isCellDevice()) {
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

    /**
     * Handle context menu item selection
     *
     * @param item the context menu item selected
     * @return true if the event was consumed, false if we didn't handle it
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id while the item id is the track position. Ringtone types first
        // need the write-settings permission, info opens the progress dialog, groups 11 to 19
        // manage downloads and playback of that row, and unknown groups go to the base class.
        boolean handled = true;
        Intent intent = null;

        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Setting sounds needs the system write-settings permission first; without it, the
                // user is sent through requestWriteSettingsPermission, and the choice resumes from
                // onActivityResult.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            // The id is the track position given in onCreateItemContextMenu.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                    break;
                // The chosen track is stored before showDialog(3), because onPrepareDialog reads
                // pendingTrackItem to start the lookup.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Uses the bound cache service directly when possible, otherwise starts it with a
                // DOWNLOAD intent. The true passed as the third argument matches the AUTOPLAY
                // extra of the intent path; the queue entry below passes false in both places.
                case 11: // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true);
                                } else {
                                    intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12: // Download Queue
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, false);
                                } else {
                                    intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; without it this does nothing.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case 14: // Play track
                    playTrack(id);

                    // Track tapping on "Play" as a manual event (context menu)
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play track (play only mode)
                    playTrack(id);

                    // Track tapping on "Play" as a manual event (context menu)
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a menu opened on another row cannot stop unrelated
                // playback.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio292447.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, Audio292447.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // On the playing row it seeks to 0 and clears the cached progress; on any other
                // row only the cached progress is reset. Either change redraws the list.
                case 18: // Reset
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service when there is one, otherwise
                // through a DELETE intent.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Routes the control buttons. Play hands the service this playlist and the current index;
     * previous and next go to the service only while it plays this list, and otherwise just move
     * the selection. The shuffle and repeat indicators cycle and save their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, Audio292447.this, audioService.getClass());
                    // The current index is sent as the track to play; with no playlist, index 0 is
                    // sent.
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Track tapping on "Play"
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, Audio292447.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Audio292447.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without playback of this list, the selection moves in the playlist alone and the
                // rows are redrawn, but nothing starts playing.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, Audio292447.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio292447.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, Audio292447.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio292447.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes from the saved preference, not the playlist, so it
                // works before a playlist exists.
                if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, showing a toast for the new mode.
                RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * For dialog 2 it copies the stored track info into the view, hiding any section whose text is
     * empty. For dialog 3 it starts the lookup for pendingTrackItem: stream metadata for live
     * streams, an asset task for bundled files, and a stream metadata task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows the track_has_no_title string, while the
                    // other sections are hidden when empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows the same pattern: the heading, divider line and text
                // are shown together with the value, or all hidden together when it is null or
                // empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after layout, when the
                        // description's height is known; scrolling earlier would be clamped
                        // against unmeasured content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                // A live stream whose URL failed before skips the network fetch and shows the
                // dialog straight away with empty metadata.
                if (trackItem.type.isLiveStream()) {
                    // Only fetch stream metadata for a URL that hasn't failed before
                    if (isNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;

                        MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackResultListener(this, trackItem));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                    } else {
                        // Show basic info
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    // Save the track item so the callback can access it
                    this.pendingTrackItem = trackItem;

                    final TrackInfoCallback infoListener = new TrackInfoShowListener(this, trackItem);

                    // A bundled asset is opened as a file descriptor and read by AssetInfoTask;
                    // any other non-live track goes to StreamMetadataTask with its uri.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset name. For example, folder
                            // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String assetPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + fileName : fileName;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;

                            if (uiHandler != null) {
                                // Show basic info
                                uiHandler.post(new ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(infoListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // There is no pending item, so the progress dialog is removed, with a toast. The
                // removal is posted so that it runs after this prepare call returns.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Managed dialogs are created once and then reused until removeDialog. Dialog 2 removes itself
     * on OK or back, so the next track's info gets a freshly inflated trackInfoView. Dialog 3 is
     * an indeterminate progress dialog whose cancel ends the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                                // The next track's info gets a fresh dialog.
                                removeDialog(2);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // User pressed back button
                                showingTrackInfo = false;
                                removeDialog(2);
                            }
                        })
                        .create();
                break;
            case 3:
                // Get track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the running track info task
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling removes the dialog only while a task exists; cancel(true)
                        // also asks the task's thread to stop.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * @return the name of the event for tracking manual user plays
     */
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Show either the play or the pause button
     *
     * @param isPlaying whether the service is playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller reports playing and the service is playing
        // this list; in every other case the play button shows.
        final boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only switches the tint to the accent color and keeps the current drawable; the other
     * modes reset the drawable and dim it.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS uses the plain repeat drawable in
     * the accent color, and OFF and any other value dim the plain drawable.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the status label with the current song title
     *
     * @param title the text to show
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state still carries
        // the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Update the UI with the time elapsed for the current song
     *
     * @param timeText the new text for the current time TextView
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Update the total length for the current track
     *
     * @param timeText the new text for the total time TextView
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Start playing a song
     *
     * @param position the position of the track in the playlist
     */
    private void playTrack(int position) {
        // If we get a play request, set the chosen song as the current song
        if (playlist != null) {
            // The selection moves even if playback cannot start, so a tap without a bound service
            // still highlights the row.
            playlist.setCurrentIndex(position);
        }

        // Get the track so we can set it in the service
        AudioItem audioItem = null;
        // The cast relies on refreshList having installed a PlaylistAdapter; the item is taken
        // from the adapter, so playback needs both an adapter and a service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            // Make sure playlist is synced to audio service
            audioService.setPlaylist(playlist);
            // The service is given this playlist, with autoplay off, before the play intent, so
            // TRACK_INDEX refers to a position in this list.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the audio service
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Make sure the track title view is looked up again
            trackTitleView = null;

            // Bind to the service if not already bound
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent when the activity is not yet bound.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is already bound so make sure the UI is in sync with the new playlist
                updateSeekBar();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Content comparison through isSameAs, so a different instance with the same tracks still
        // counts as this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Turns a RingtoneManager type into its display label for the toast messages; every caller in
     * this class passes one of the three types listed.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and the item exist, that
     * the item is not a live stream, and that a plain ringtone is only set on a phone device. It
     * then passes the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Once we receive the metadata, update the fields shown in the track info dialog
     * @param trackInfo metadata returned by the fetch task
     */
    private void applyTrackInfo(AudioItem audioItem, StreamInfo trackInfo) {
        // StreamInfo.empty() is compared by reference, so only that exact instance counts as no
        // metadata.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");

            String name = trackInfo.getSongTitle();
            if (name.length() > 0) {
                // A song title appends after a blank line. For example, item "Radio" with song
                // "Tune" gives "Radio", two line separators, then "Tune".
                this.trackInfoTitle = audioItem.title + eol + eol + name;
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            String onlineStatus = trackInfo.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);

            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            this.trackInfoShoutcast = onlineStatus + eol +
                    getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + eol +
                    getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
        } else {
            // No metadata received
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }

        // Stream metadata carries no artist, album or year here, so those sections are hidden; the
        // description comes from the playlist item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the track info lookup: the task is done. (TrackInfoShowListener and
     * ShowTrackInfoRunnable call it as the dialog's progress ends.)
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
        this.pendingTrackItem = null;
    }

    /**
     * Clears the lookup at once, then posts the dialog switch to the UI thread: it removes
     * progress dialog 3, fills the fields, resets the scroll, marks the dialog as showing and
     * shows dialog 2, whose onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        trackInfoTask = null;
        this.pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio292447.this.removeDialog(3);
                    applyTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Save shuffle state so we can restore it when it's time to get a new playlist
     *
     * @param mode  new shuffle mode
     * @param toast entry to display when mode changes or null to skip toast
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {
        // Save to playlist
        if (playlist != null) {
            // Shuffling reorders the playlist itself; choosing SEQUENTIAL only records the mode.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // Save to service playlist
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // When the service shares this instance or already has the same order, it is not
                // shuffled a second time, so both lists keep one order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by name under PLAYLIST_MODE; loadShuffleMode reads the same key back
        // with valueOf. commit writes it synchronously.
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores the name
     * under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused toast has its text replaced
     * and is shown again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Reads the stored name, defaulting to OFF when none is saved. The stored value must be a
     * RepeatMode name, as setRepeatMode writes. The playlist and service are consulted only when
     * no preferences object is available.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same as loadRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startSyncTask() {
        // Needs both a playlist to walk and a cache service to query; without them no task starts.
        if (playlist == null || cacheService == null) {
            return;
        }
        // A running task is cancelled first, so at most one pass writes cache states at a time
        // from this activity.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Installs an adapter on the first call, with this activity as its click and context menu
     * listener, and afterwards only swaps in the current playlist. It then scrolls to the saved
     * first visible row, may start pending playback, and always starts a cache sync.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio292447);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // "listIndex" is written by savePlaylistState; it defaults to 0, the top of the
                // list.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Pending playback starts only when the service is idle, or when it is paused on a
                // different list, so ongoing playback of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Start playing immediately
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
        // The new playlist's rows get their cache states
        startSyncTask();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();

                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        if (playlist.playerState != null) {
                            ed.putString("playerState", playlist.playerState.name());
                        }
                        // The current index is stored next to the player state, under the
                        // activity's own preferences file.
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * If the service plays the same content in a playlist that does not match ours, the track it
     * is playing is selected in ours. That is the service's current index when its item is the
     * playing item, otherwise the position of the playing item in ours, found by item and then by
     * uri. The service is then handed our playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // A service playlist with different content leaves both lists untouched and
                    // returns before the service is switched.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Select the track the service is playing in the new playlist

                    // Get the position of the currently playing track in the service's playlist
                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    // For example, if the service's index 3 holds the playing item, index 3 is
                    // used. If it does not, and the playing item is found at position 5 in ours, 5
                    // is used.
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // No track currently selected or doesn't match what the audio service
                        // is playing. So sync with audio service's playing track.
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            serviceIndex = playlist.indexOf(serviceTrack);

                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            // No tracks playing or selected
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1, or one beyond our list, leaves the selection unchanged.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }

                // Make our playlist's state match the service's
                playlist.playerState = audioService.getState();
            }

            // And sync the service to our playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so it is never fetched.
        return url != null && (!url.equals(lastBadHtml));
    }

    private void startPlaylistExpand() {
        // Puts a freshly built playlist, with the saved modes, into the manager's static slot,
        // then asks the manager to expand the four resource arrays into it and save the result to
        // the playlist file. The refresh spinner shows until PLAYLIST_EXPANDED or an expansion
        // error arrives.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.action.EXPAND", null, context,
                Audio292447_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292447/playlist_775021_703316_292447";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio292447_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292447_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292447_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292447_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292447_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292447_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Below API 23 no approval is needed and this returns true.
     */
    private boolean canWriteSettings() {
        // On API 23 and above writing settings needs the user's approval
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            return false;
        }

        return true;
    }

    /**
     * Stores the pending request, then asks for confirmation. Confirming opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Declining, cancelling or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int pendingType, int trackIndex) {
        // Ask the user to grant the WRITE SETTINGS permission
        pendingRequestType = pendingType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                        startActivityForResult(intent, 50);

                        // The result is handled in onActivityResult
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Permission denied, clear the request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Permission denied, clear the request
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The storage permission is needed as well. If it is missing, the request code is the pending
     * type (1 to 3), which onRequestPermissionsResult maps back to a sound type, optionally after
     * a rationale dialog. If it is already granted, the sound is set at once and the request is
     * cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio292447.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
            }
        } else {
            switch (pendingRequestType) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are the context menu group ids (1 ringtone, 2 notification, 3 alarm), and
        // each is mapped here to a RingtoneManager type. These codes must stay in step with
        // setRingtoneWithPermission, which passes pendingRequestType as the request code.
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
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including unknown codes and denials, so a stale index cannot
        // be reused.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            // On return from the settings screen the permission is checked again; if granted, the
            // stored request continues through the storage check, otherwise it is dropped.
            case 50:    // MANAGE_WRITE_SETTINGS
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                // Not our request code
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCellDevice() {
        // Without a telephony service the device is treated as a phone; a phone type of
        // PHONE_TYPE_NONE means it has no phone.
        boolean hasPhoneService = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            hasPhoneService = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * -1 until onCreate resolves the app name resource.
     */
    int appNameResId = -1;

    /**
     * Builds a "listening to" line from the item. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)", followed by a space and the uri for a remote track. An item
     * without a title uses its uri. The result is always wrapped in the listening_to string, so a
     * null item still produces that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else {
                // No title, so fall back to the track's location
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Looks up the bar afresh on each call and enables it only while the service plays this list.
     * It sets the maximum to the track duration, shows the position and total time (0:00 for -1),
     * and restarts progressUpdater while playing. The listener seeks only for user drags while
     * this list is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set the seekbar max to the total duration of the current track
                    seekBar.setMax(audioService.getDuration());

                    // A null view means the title was not shown since the last stop or play
                    // request, so it is filled from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are sent to the service; programmatic updates from
                        // progressUpdater also call this listener, but fromUser is false for them.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void applyThemeColors(int newColor) {
        // -1 means no swatch: the accent comes from the toolbar theme's text color when that theme
        // resolves, otherwise the current accent stays.
        if (newColor == -1) {
            // Get the accent color from the toolbar theme
            int themeRecource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRecource != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRecource));
            }
        } else {
            accentColor = newColor;
        }

        // The dim color starts as the accent and is then softened by the toolbar theme's inactive
        // color rule when the theme resolves.
        dimColor = accentColor;

        // Derive the dimmed color from the toolbar theme
        int themeRecource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRecource != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRecource), dimColor);
        }

        // Play, pause, prev, next and both time texts take the accent; the shuffle and repeat
        // indicators start dimmed until their update methods recolor them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void showRefreshAction() {
        // Without a menu item the request is recorded, and onCreateOptionsMenu shows the spinner
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Menu not created yet, so show it once the menu is ready
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // The pending request is cleared even when no menu item exists, so a later menu does not
        // show a spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the result arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.action.LOAD", null, this,
                Audio292447_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292447_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        // The playlist is placed in the manager's static slot before the SAVE intent starts,
        // because the manager saves from that slot.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292447.PlaylistManager.action.SAVE", null, this,
                Audio292447_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292447_playlist.json");

        Audio292447_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Passes MetadataFetchTask results to the activity: a result opens the info dialog with its
     * data, and an error ends the lookup with the error toast.
     */
    final class TrackResultListener implements MetadataFetchTask.Listener {
      final Audio292447 owner;
      final AudioItem item;

      TrackResultListener(Audio292447 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
      }

      @Override
      public final void onResult(StreamInfo result) {
        owner.showTrackInfo(item, result);
      }

      @Override
      public final void onError(String url, final int status) {
        // Statuses -1 and -3 record the URL in lastBadHtml, so isNewHtml skips fetching it again;
        // other statuses leave it unchanged.
        switch (status) {
          case -3:
          case -1:
            owner.lastBadHtml = url;
            break;
        }
        // The lookup ends here: the progress dialog goes, with the unable-to-get toast.
        owner.clearTrackInfoTask();
        owner.clearPendingItem();
        // Runs directly on the calling thread rather than through the activity's handler.
        new TrackInfoErrorRunnable(owner).run();
      }

    }
}
