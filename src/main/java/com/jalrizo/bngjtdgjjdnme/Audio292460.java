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
 * Handles its own player-bar buttons through onClick and the playlist rows through the two
 * PlaylistAdapter callbacks; refreshPlaylistView passes this instance to the adapter's constructor
 * three times.
 */
public class Audio292460
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: showing the progress
     * dialog (3) starts the lookup in onPrepareDialog, and showTrackInfo later removes it and
     * shows the info dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes 1 to 3 serve both as pendingRequestCode values and as the permission request
     * code, so onRequestPermissionsResult can map an answer straight back to a sound type.
     */
    private static final int REQUEST_SAVE_RINGTONE_CODE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION_SOUND_CODE = 2;
    private static final int REQUEST_SAVE_ALARM_SOUND_CODE = 3;
    /**
     * Kept apart from 1 to 3 so onActivityResult can tell a return from the system write-settings
     * screen from any other result.
     */
    private static final int REQUEST_GO_TO_SETTINGS_CODE = 50;

    /**
     * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra; getRingtoneTypeName
     * accepts only these three values and throws for any other.
     */
    private static final int ACTION_RINGTONE = 1;
    private static final int ACTION_NOTIFICATION = 2;
    private static final int ACTION_ALARM = 4;

    /**
     * Name of the SharedPreferences file that stores PLAYLIST_MODE and REPEAT_MODE; the list
     * position and player state go to getPreferences instead, which is a separate per-activity
     * file.
     */
    private static final String ACTIVITY_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";

    private static boolean enabled = true;

    /**
     * Shared by all instances; only isParentReachable reads it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Assigned in onCreate without a null check; playTrack, the receivers and onClick read
     * recyclerView directly, so they rely on onCreate having found it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The theme color passed to the activity:
    int themeColor = -1;

    // The color of the player layout at the bottom:
    private int toolbarColor;

    // The color of the player icons:
    private int iconColor = -536870913;

    // The color of the shuffle and repeat indicators when they are off:
    private int activeIconColor = -536870913;

    /**
     * The activity's playlist: null until onCreate builds it or a PlaylistManager broadcast
     * delivers it. onServiceConnected may replace it with the service's own instance, so a change
     * made to it then shows in the service too.
     */
    private Playlist playlist;

    private CacheBinding cacheSession;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;

    /**
     * Set when the player connection completes; onStop unbinds but leaves the reference set, and
     * only onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * serviceBound becomes true on connection; serviceStarted is set as soon as a bind is
     * requested, so onStart does not bind a second time while the connection is still pending.
     * onStop resets both only when serviceBound is true.
     */
    private boolean serviceBound;
    private boolean serviceStarted = false;

    /**
     * cacheBound is set before bindService is called, so it means a bind was requested, not that
     * cacheService is already set.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     * When reloadOnResume is true, track 0 is played once both playlist and service are ready, in
     * onServiceConnected or refreshPlaylistView, and the flag is then cleared; onCreate starts it
     * at false.
     */
    private boolean retainingInstance;
    private boolean reloadOnResume;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and left null when needRefreshAction
     * is false; showRefreshAction uses startProgressWhenReady to wait for it.
     */
    private MenuItem refreshItem;

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons and then reused.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * updateSeekBar looks the seek bar up again on every call, and onStop sets it back to null.
     */
    private SeekBar seekBar;

    /**
     * One Toast is created on the first showToast and reused, so a new message replaces the text
     * of the one on screen instead of queueing another toast.
     */
    private Toast toast = null;

    // Receives notifications from the audio service
    // when playback is started, paused or stopped.
    private AudioServiceReceiver audioServiceReceiver;

    // Receives notifications from the SetRingtone service
    // when a ringtone is set.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receives notifications from the PlaylistManager
    // service when the playlist is ready.
    private PlaylistManagerReceiver playlistReceiver;
    // Receives cache state changes from the audio cache service
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * shareMenuItemVisible decides whether the options menu keeps its share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuItemVisible = true;

    /**
     * Flipped on each blinker tick to alternate the current-time label's visibility.
     */
    private boolean blinkVisible = false;

    // Values remembered while we have to request a permission:
    private int pendingRequestCode = -1;
    /**
     * -1 means no request is pending. Both values are written before a write-settings or storage
     * permission request, read back when its answer arrives, and reset to -1 whatever the outcome.
     */
    private int pendingTrackIndex = -1;

    /**
     * Bound to the thread that constructs the activity, and used to post dialog work coming from
     * the track-info callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * At most one update task is kept here; startCacheUpdateTask cancels the old one before it
     * starts a new one, and onStop cancels it.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Inflated in onCreateDialog for the info dialog; onSaveInstanceState reads its scroll view's
     * position while the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved in the bundle and applied again by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched and is saved as GettingTrackInfo, so a
     * recreated activity knows a lookup was under way; currentTask is the running lookup,
     * cancelled when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Compared with a live stream's uri before a new metadata fetch; when the two are equal the
     * fetch is skipped and empty info is shown at once.
     */
    volatile String lastBadHtml;

    /**
     * startProgressWhenReady records a spinner request made before the menu existed;
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all. Both
     * are saved in the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog is dismissed; onPrepareDialog fills the dialog
     * only while it is true, and onCreate asks for the playlist file with max age 0 when it was
     * saved as true.
     */
    boolean showingTrackInfo;

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; the playback
     * handlers compare it with the no_track string, and it is saved and restored with the bundle.
     */
    private String statusText;

    /**
     * Found lazily by the setters below; onStop and playTrack set trackTitleView back to null,
     * which makes updateSeekBar take the title from the service again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Connection to AudioService. On connect it shows the service's state and reconciles the two
     * playlists: the activity adopts the service's instance when both are the same, hands its own
     * over when the service has none, and leaves both alone when the service holds a different
     * non-empty playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // Because we have bound to an explicit service that is running
            // in our own process, we can cast its IBinder to a concrete class and
            // directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Enables and fills the seek bar only when the service already plays this playlist;
            // otherwise the bar is disabled.
            updateSeekBar();
            // A paused service restarts the blinking that onStop stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so it is replaced by the activity's in
                // the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance leaves one shared object, so its
                        // shuffled order and current index are what the list shows.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update the GUI since our playlist might be set to shuffle:
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service does not have a playlist yet. Set the activity's playlist:
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Runs after the handoff above, so playTrack gives the service the playlist that
                // is now shared.
                if (reloadOnResume) {
                    playTrack(0);
                    reloadOnResume = false;
                }
            }

            // Set shuffle and repeat modes if changed externally:
            updateModeIndicators();
        }

        // Only serviceBound is cleared; audioService keeps its last value and serviceStarted stays
        // as it was.
        @Override
        public final void onServiceDisconnected(
                ComponentName className) {
            // Called when the connection with the service is lost unexpectedly.
            serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Asks the service to load this screen's cache data file, then starts a cache update,
            // which until now returned early because cacheService was null.
            cacheService.queueLoad("Audio292460_cache.dat");
            startCacheUpdateTask();
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName className) {
            // cacheBound is cleared here as well as in onStop.
            cacheBound = false;
            cacheSession = null;
        }

    };

    // Makes the current time label blink while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick shows or hides the label from blinkVisible and then flips it; the tick
            // interval is set inside BlinkTimer. stopBlinking forces the label visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    // Periodically retrieves the track's playback position
    // from the service and updates the UI.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            // A position of -1 means the service has none; the label then shows 0:00 while the bar
            // gets the raw value.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself every 1000 ms only while the service plays; after a pause or
                    // stop the chain ends, and updateSeekBar posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }

        }

    };


    // Receives notifications from the AudioCacheService
    // when the cache status of a track changes.
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        /**
         * Every cache broadcast redraws all rows, whatever track it concerns; the intent itself is
         * not read.
         */
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            // A track's cache state changed: the rows show it
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


    // Receives notifications from the AudioService
    // when playback is started or stopped.
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        /**
         * Receives the five actions onStart registers for; it is unregistered in onStop, so
         * broadcasts sent while the activity is stopped are not seen here.
         */
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {

            final String action = intent.getAction();

            // Events are dropped when there is no service or playlist yet, or the service plays
            // another playlist, so only this playlist's playback changes this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. Any other text, or a
                // missing extra, is ignored.
                AudioService.PlaybackState playbackState;
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a null one; catching RuntimeException covers both.
                try {
                    playbackState = AudioService.PlaybackState.valueOf(state);
                } catch (RuntimeException e) {
                    return;
                }
                switch (playbackState) {

                    // Preparing already shows the pause button and a zeroed bar before any
                    // position is known; the title comes from the service.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Reset the current time
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // Reset the seek bar and the current time:
                        resetSeekBar();

                        // Change the play and pause buttons:
                        updatePlayPauseButtons(false);

                        // Stop blinking:
                        stopBlinking();

                        // If we already set the title in a
                        // NOW_PLAYING_TEXT_CHANGED broadcast,
                        // it can be different from the track title.
                        // In that case, don't change it:
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // With statusText holding anything other than the no_track string the
                            // title is emptied; when statusText is null or equal to that string
                            // the title is left as it is.
                            setTrackTitle("");
                        }

                        break;
                    }

                    // updateSeekBar sets the maximum from the duration and starts the one-second
                    // updater again.
                    case Playing: {
                        // Update the current time and total time:
                        updateSeekBar();

                        // Change the play and pause buttons:
                        updatePlayPauseButtons(true);

                        // Stop blinking:
                        stopBlinking();

                        break;
                    }

                    // The bar keeps its last position while the current-time label blinks.
                    case Paused: {
                        // Show the play button, hide the pause button
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;

                }

                // Update the list selection:

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Runs after every recognised state: rows redraw and the cache task restarts so
                // the current row's playing, paused or stopped state follows the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The current track's row follows the player's state
                startCacheUpdateTask();

            }
            else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seek bar:

                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            }
            else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                // Traced: a non-empty title while the service is Stopped and statusText holds,
                // say, an error text becomes the empty string; an empty or missing title becomes
                // the no_track string; any other title is shown as sent.
                if (title != null && title.length() != 0) {
                    // If the playback is stopped
                    // and we already set the title
                    // in a STATE_CHANGED broadcast,
                    // it can be different from the
                    // track title. In that case,
                    // don't change it:
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);

            }
            else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {

                // Only ERROR reaches this branch, since the first test always holds when the
                // second does; TRACK_CHANGED matches no branch and changes nothing. A null message
                // leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }

        }

    }


    // Receives notifications from the SetRingtoneService
    // after a ringtone has been saved and when saving fails.
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        /**
         * Registered in onStart for RINGTONE_SET and ERROR and unregistered in onStop.
         */
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {

            final String action = intent.getAction();

            if (!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
            }

        }

    }


    // Receives notifications from the PlaylistManager
    // service when the playlist is loaded, expanded or saved.
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        /**
         * Handles the playlist manager's broadcasts; the loaded or expanded playlist is taken from
         * the static slot of Audio292460_PlaylistManager, not from the intent.
         */
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {

            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before the field is replaced: false only when
                // there is no service or the service holds a different playlist; with a service
                // that has no playlist yet it is true.
                boolean isPlaying = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                // The saved modes override whatever the loaded file holds, so the user's last
                // toggle wins.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // An empty slot leaves the screen as it was.
                Playlist loadedPlaylist = Audio292460_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before the adapter is refreshed, so the current index it
                    // may copy from the service is already set when the rows are drawn.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the playlist back with the modes just applied.
                    savePlaylist();
                    // Hands the new playlist to the service a second time, after applyPlaylist,
                    // only when the old one was the service's.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // With the new playlist in place, a paused service starts the blinking again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create the new playlist
                // and save it to a file:
                expandPlaylist();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that savePlaylist is not called here, since
                // the EXPAND request already asked the manager to save, and the spinner is hidden
                // even when the slot is empty.
                final boolean isPlaying = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio292460_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; PLAYLIST_SAVED matches no branch.
                final String status = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf accepts only the exact name of a PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only a failed expansion changes the UI here: it stops the refresh
                        // spinner that expandPlaylist started.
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


    // Updates the cache status of the playlist's tracks in the background.
    /**
     * Runs the CacheUpdateTask over the playlist, replacing one that is still running.
     */
    private void startCacheUpdateTask() {
        // Both must exist; the cache connection calls this again once cacheService is set.
        if (playlist == null || cacheService == null) {
            return;
        }
        if (cacheTask != null) {
            // cancel(true) may interrupt the old run, which also checks isCancelled before each
            // track; a cancelled task calls onCancelled instead of onPostExecute.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles each track's cache entry with the disk and with the player, and returns whether
     * any entry changed so onPostExecute knows whether to redraw.
     */
    final class CacheUpdateTask
            extends AsyncTask {

        /**
         * Must be set before execute(), because doInBackground dereferences it without a check.
         * The scan runs off the UI thread and reads the activity's fields at each access, except
         * the cache and audio services, which it takes once at the start; only onPostExecute
         * touches views.
         */
        Audio292460 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // The services are read once, so the whole scan uses the same pair even if a field is
            // cleared meanwhile.
            AudioCacheService cache = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (activity.playlist != null && cache != null) {
                // Both settings are read once per scan.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean queueEnabled = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no row counts as current.
                    boolean samePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops at the next track once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // A finished entry stays finished only while caching is enabled
                                // and its file exists; for example with caching on and the file
                                // deleted, finished is cleared and changed is set.
                                if (cacheItem.finished && !(cacheEnabled && activity.isCacheFilePresent(cache, uri))) {
                                    cache.setFinished(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded without autoplay when downloads are
                                // allowed, but not for a live stream or an item that is not
                                // downloadable; this step does not set changed.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // Any other track still marked PLAYING or STREAMING is reset
                                    // to STOPPED, so only the current item can keep those states.
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked from the player whether or not the cache
                            // already knew it, and changed is set each time, so every scan during
                            // playback or pause leads to a redraw; a stopped current item is left
                            // as it is.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the finished flags are reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)
                                    && cache.getItem(uri).finished
                                    && !(cacheEnabled && activity.isCacheFilePresent(cache, uri))) {
                                cache.setFinished(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = cache;
                }
                changed = false;
            }
            // The boxed result becomes onPostExecute's argument.
            return new Boolean(changed);
        }

        /**
         * A cancelled scan redraws nothing.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only for a run that changed something, was not cancelled, and still has its
            // list view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private void setTrackTitle(String title) {
        // Stored first so onSaveInstanceState keeps the text even while the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same pattern again; a missing view leaves the total time unset.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopBlinking() {
        // Nothing happens until currentTimeView has been looked up, because the label must be made
        // visible again when the timer stops.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * As in setCurrentTime, the bar is looked up only when not yet cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    // Returns true if the device can make phone calls.
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports a device that
        // cannot call.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the share text for one track. Traced: title Song, album A, no artist, year 1999 and a
     * remote uri u give "Song (A, 1999) u" inside the listening_to string; an empty title gives
     * just the uri, and a null item an empty description.
     */
    private String buildTrackDescription(AudioItem item) {

        String description;

        if (item != null) {

            description = item.title;

            if (description != null && description.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // A remote item's uri is appended after a space; for a local item it is left out.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
                else {
                    description = "";
                }
            }

        }
        else {
            description = "";
        }

        return getString(R.string.listening_to, description);

    }

    // Called when an item in the list is clicked.
    @Override
    public final void onItemClick(
            final int trackIndex) {

        // Negative indices are ignored; playTrack sets the row as current and starts it.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292460_activity_title);
    }

    // Called when a context menu is about to be displayed for a
    // list item. This gets the index of the item that was
    // long-clicked.
    @Override
    public final void onCreateItemContextMenu(
            ContextMenu menu,
            final int trackIndex) {

        // An out-of-range index builds no entries, so no menu items are added for it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            final AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group ids 1, 2, 3, 4 and 6 select the branch in onContextItemSelected, and the
                // item id carries the track index so that handler knows the row.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that can make calls.
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

        }

    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the progress dialog goes.)
     */
    static void clearTrackInfoTask(Audio292460 activity) {
        activity.currentTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    static void resetTrackInfoScroll(Audio292460 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    static void clearPendingItem(Audio292460 activity) {
        activity.pendingItem = null;
    }

    /**
     * Called by the lookup callbacks with the fetched result. The task and pending item are
     * cleared at once on the calling thread, and the dialog work is posted to the handler so it
     * runs on the handler's thread after the current message.
     */
    void showTrackInfo(
            final AudioItem item,
            final StreamInfo result) {

        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds it again through onCreateDialog.
                    Audio292460.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfoStrings(item, result);
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the info dialog only
                    // while this flag is true.
                    showingTrackInfo = true;
                    Audio292460.this.showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }

            });
        }

    }

    private void setTrackInfoStrings(
            AudioItem item,
            StreamInfo trackResult) {

        // Compared by reference: only the very instance returned by empty() counts as "no result".
        // Any other StreamInfo is read as stream data.
        if ((trackResult != null) && (trackResult != StreamInfo.empty())) {
            final String eol = System.getProperty("line.separator");
            // Traced: item title Station and song title Song give "Station", two line separators,
            // then "Song"; an empty song title leaves just "Station".
            if (trackResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + trackResult.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value reads as online; the status line is joined with the
            // listener counts and bitrate through format strings.
            boolean online = (trackResult.online != 0);
            final String onlineLabel = (online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            trackInfoShoutcast =
                    onlineLabel
                            + eol
                            + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, trackResult.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, trackResult.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections after a fresh lookup; the description comes from the item whatever the result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Merges the loaded playlist with the one the service is playing.
    private void applyPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; otherwise the new playlist usually
        // becomes the service's, with the service's current track and state carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist does not match the activity's old one, the new
                // playlist is handed over only if it is the same as the service's; otherwise the
                // method returns and the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused unless it is -1 or points at an item
                    // other than the service's current item; then the new playlist is searched by
                    // item and, failing that, by uri. For example index 4 holding the current item
                    // stays 4; a stale index with the current item at 7 in the new list gives 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found or out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, matching or not.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or the checks above passed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is built once; later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            // First time
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio292460
            ));
        }
        else {
            // Update adapter
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row savePlaybackState stored as listIndex, or to row 0 when none was
        // saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Starts track 0 only when the service is stopped, or paused on a different playlist; a
        // playing service, or one paused on this playlist, is left alone. The flag is cleared
        // either way.
        if (reloadOnResume && playlist != null && audioService != null) {
            boolean serviceHasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !serviceHasSamePlaylist)) {
                // Start the first track:
                playTrack(0);
            }
            reloadOnResume = false;
        }

        // The new playlist's rows get their cache states
        startCacheUpdateTask();

    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf either returns a constant or throws,
     * so the fallback chain below runs only when no preferences object was returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Reads the desired shuffle mode
        // from SharedPreferences.
        Playlist.ShuffleMode result = null;
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {

        // Looked up on each call; a missing button makes the method do nothing.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {

            // SEQUENTIAL sets the shuffle drawable and activeIconColor, which applyThemeColors
            // derives through getInactiveColor; SHUFFLE keeps whatever drawable the button has and
            // tints it with iconColor.
            switch (playlistMode) {

                case SEQUENTIAL: {
                    // Shuffle mode is off.
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    // Shuffle mode is on.
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }

        }

    }

    /**
     * Applies a shuffle mode to both playlists, shows it on the indicator, saves it and shows the
     * message as a toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, final String message) {

        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                // Only switching to SHUFFLE reorders; SEQUENTIAL just sets the mode.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the activity's;
                // when both fields hold the same instance, as after onServiceConnected adopted it,
                // the shuffle above already applied and is not repeated.
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit returns after the write, so the next loadShuffleMode reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; as in loadShuffleMode, the fallback chain runs only
     * without a preferences object.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Reads the desired repeat mode
        // from SharedPreferences.
        Playlist.RepeatMode result = null;
        final SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {

        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {

            // OFF tints with activeIconColor; ONE_TRACK switches to the repeat-one drawable, and
            // both ONE_TRACK and ALL_TRACKS end tinted with iconColor.
            switch (playlistMode) {

                case OFF:
                    // Repeat mode is off:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // Repeat mode is one track:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // Repeat mode is all tracks:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }

        }

    }

    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {

        if (audioService != null) {
            // Repeat reaches the service through its setter, whereas shuffle is set on the
            // service's playlist object.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    private void showConfirmDialog(
            final String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves both buttons and tells them apart by which; back or an outside
        // touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    private void requestWriteSettingsPermission(
            int requestCode,
            int trackIndex) {

        // Remembered so onActivityResult can resume the save once the settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(
                    DialogInterface dialog,
                    int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen that lets this package modify system settings;
                        // the result comes back to onActivityResult as
                        // REQUEST_GO_TO_SETTINGS_CODE.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                        startActivityForResult(intent, REQUEST_GO_TO_SETTINGS_CODE);
                        break;
                    }

                    // default sits just before BUTTON_NEGATIVE, so any button other than positive
                    // clears the pending request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                // Cancelled
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };

        showConfirmDialog(message, clickListener, cancelListener);

    }

    /**
     * Saves a track as a sound once storage may be written. Granted: it acts now and clears the
     * pending values. Not granted: it asks, after a rationale dialog or directly, and the answer
     * arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void saveRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                switch (which) {

                                    // Cancelled:
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    // OK:
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is pendingRequestCode, one of 1 to 3,
                                        // so onRequestPermissionsResult maps the answer back to
                                        // the sound type; the pending values are kept until then.
                                        ActivityCompat.requestPermissions(
                                                Audio292460.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission:
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {

                case REQUEST_SAVE_RINGTONE_CODE: {
                    setRingtone(trackIndex, ACTION_RINGTONE);
                    break;
                }

                case REQUEST_SAVE_NOTIFICATION_SOUND_CODE: {
                    setRingtone(trackIndex, ACTION_NOTIFICATION);
                    break;
                }

                case REQUEST_SAVE_ALARM_SOUND_CODE: {
                    setRingtone(trackIndex, ACTION_ALARM);
                    break;
                }

                // An unknown request code does nothing but still clears the pending values below.
                default:
                    break;

            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant to check, so writing counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {

            case ACTION_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case ACTION_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case ACTION_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Callers pass only ACTION_RINGTONE, ACTION_NOTIFICATION or ACTION_ALARM.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for a ringtone a device that can call; the first failing check shows a toast, otherwise
     * SetRingtoneService is started.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)
                        );
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && ringtoneType == ACTION_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)
            );
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(final String message) {

        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }

        }

    }

    // Asks the PlaylistManager service to load the saved playlist
    // if it is not older than the given age.
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to read the saved playlist file, passing the file name and
        // maximum age; PlaylistManagerReceiver turns a PLAYLIST_NOT_LOADED broadcast into
        // expandPlaylist.
        Intent intent = new Intent(
                "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.action.LOAD",
                null,
                this,
                Audio292460_PlaylistManager.class
        );
        intent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292460_playlist.json"
        );
        intent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(intent);
    }

    private void expandPlaylist() {

        // Start a PlaylistManager service to expand the playlist
        // and save it to a file.

        Intent intent = new Intent(
                "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio292460_PlaylistManager.class
        );
        // The skeleton playlist carries the name, modes and class name and is placed in the
        // manager's static slot before the service starts; the resource array ids for files,
        // titles, descriptions and types travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio292460/playlist_775021_703316_292460";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio292460_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292460_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292460_track_titles);
        intent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292460_track_descriptions
        );
        intent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292460_track_types
        );
        intent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292460_playlist.json"
        );
        // The EXPANDED handler does not call savePlaylist; the save is requested here instead.
        intent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);

        // Show the progress animation in the menu:
        showRefreshAction();

    }

    private void savePlaylist() {

        // Start a service to save the playlist to a file:
        Intent intent = new Intent(
                "com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.action.SAVE",
                null,
                this,
                Audio292460_PlaylistManager.class
        );
        intent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292460_playlist.json"
        );
        // The slot is filled before the SAVE request starts, so the manager has this activity's
        // current playlist to save.
        Audio292460_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when service and playlist both exist and isSameAs matches; most UI updates
        // check this first.
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null uri counts as not different, so no fetch is started for it.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private boolean isCacheFilePresent(AudioCacheService service, String uri) {
        // A null or empty uri counts as absent; otherwise the file at the path the service gives
        // for the uri must exist.
        return service != null
                && uri != null
                && uri.length() > 0
                && new File(service.getPath(uri)).exists();
    }

    private void showRefreshAction() {
        // Without the menu item yet, the request is kept in startProgressWhenReady and
        // onCreateOptionsMenu shows the spinner once the item exists.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clearing the flag also drops a request still waiting for the menu.
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(
            boolean isStarted) {

        // A started state counts only for this activity's playlist, so another playlist's playback
        // shows the play button here.
        isStarted = (isStarted && isPlayingCurrentPlaylist());

        // Hide the Play button if playback is started:

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // When both buttons are found, exactly one of them is visible.
            if (isStarted) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the Pause button if playback is started:

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isStarted) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Applies custom colors to the player buttons.
     */
    private void applyThemeColors(int titleColor) {

        // -1 means no swatch colour: iconColor is taken from the toolbar theme's text colour, and
        // stays unchanged when the theme attribute does not resolve.
        if (titleColor == -1) {
            int attrValue = ThemeUtils.resolveResourceId(
                    this,
                    R.attr.toolbar_theme
            );
            if (attrValue != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrValue));
            }
        }
        else {
            iconColor = titleColor;
        }

        // activeIconColor, used for shuffle and repeat when off, starts equal to iconColor and is
        // replaced through getInactiveColor when the toolbar theme resolves.
        activeIconColor = iconColor;
        int attrValue = ThemeUtils.resolveResourceId(
                this,
                R.attr.toolbar_theme
        );
        if (attrValue != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrValue), iconColor);
        }

        // Play button:

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button:

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title:

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        // Current time label:

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        // Previous button:

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button:

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle button:

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat button:

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time label:

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

    }

    /**
     * Called when the activity's toolbar was tinted.
     * Applies custom colors to the buttons.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTitleColor) {

        // A toolbarColor of -1 leaves the player bar background untouched; the buttons are
        // recoloured in either case.
        if (toolbarColor != -1) {
            // The player layout at bottom uses the
            // same color as the activity's toolbar:
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);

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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Called when the Activity is visible.
    // Binds to the service if not already bound.
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor a bind already pending; the START action and
        // PLAYER_TYPE 0 go in the bind intent, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent(
                    "com.jalrizo.bngjtdgjjdnme.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Catch broadcasts from the services:
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop unregisters and
            // nulls it, so repeated onStart calls do not register one twice.
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED"
            );
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292460.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Bind the cache service, which keeps each track's cache state; set before binding, as
        // for the player, and cleared by onStop after unbinding.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        // Refreshes the bar now; it stays disabled until the player connection arrives and calls
        // updateSeekBar again.
        updateSeekBar();

    }

    // Called when the Activity becomes invisible.
    // Unbinds from the service if already bound.
    @Override
    protected void onStop() {

        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio292460_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the services go away, since the scan reads them.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Unbinds only when connected; a bind still pending leaves serviceStarted true.
            unbindService(playerConnection);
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

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // cacheService is cleared here, so startCacheUpdateTask does nothing until the next
        // connection.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Cached views are dropped so the next updateSeekBar and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        // The blinking starts again from onServiceConnected while the service is paused.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores the list position, the player state and the current index in the activity's private
     * preferences; onPause and the refresh action call it.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            final int firstCompletelyVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no completely visible row (NO_POSITION), 0 is stored; refreshPlaylistView
            // scrolls to this value.
            int position =
                    (firstCompletelyVisible != RecyclerView.NO_POSITION
                            ? firstCompletelyVisible : 0);

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        if (playlist.playerState != null) {
                            editor.putString(
                                    "playerState",
                                    playlist.playerState.name()
                            );
                        }
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }

        }

    }

    @Override
    public void onCreate(
            Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio292460_activity_title);

        // Inflates the player controls into the stub before any player view is looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // recyclerView must exist in the layout; it is used without a check here and throughout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            // themeColor then holds what AppInfo.getAppNameResId returns, and is later passed to
            // AppInfo.getAppName for share text.
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean isLoading = false;
        if (bundle != null) {
            // Restores the dialog and title state saved by onSaveInstanceState under the same
            // keys.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open info dialog counts as loading, which makes the
            // playlist load below pass max age 0.
            isLoading = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored text is shown at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        reloadOnResume = false;

        // When the manager is idle, expandable resources go through the manager and anything else
        // is built directly here and shown at once.
        if (!Audio292460_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio292460_track_types,
                    R.array.Audio292460_track_files
            );

            // Normally a saved file up to 86400000 ms, one day, old is asked for; 0 is passed when
            // a track-info lookup or dialog is being restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The loaded playlist is delivered to the PlaylistManagerReceiver:
                loadPlaylist(!showingTrackInfo && !isLoading ? 86400000L : 0L);
            }
            else {
                // Tracks that need no expanding are built straight from the four resource arrays
                // with the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio292460/playlist_775021_703316_292460";
                expander = expander.withResources(
                        this,
                        R.array.Audio292460_track_files,
                        R.array.Audio292460_track_titles,
                        R.array.Audio292460_track_descriptions,
                        R.array.Audio292460_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();
                // refreshPlaylistView then builds the adapter and starts the cache scan.
                playlist = expander.build();
                refreshPlaylistView();
            }

        }
        else {

            // Don't load the file while the PlaylistManager is working on it.
            if (bundle == null) {
                // While the manager is busy nothing is loaded here; a fresh start still works out
                // whether the refresh item is needed, and the playlist arrives as a broadcast once
                // onStart has registered the receiver.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio292460_track_types,
                        R.array.Audio292460_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // An expansion under way shows the spinner, deferred until the menu exists.
            if (Audio292460_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display an advertisement in the main layout
        AdHelper.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colours before any swatch is known.
        applyThemeColors(-1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen resumes the save only when writing is now
        // allowed and a request is pending; saveRingtoneWithPermission may still ask for storage
        // permission.
        if (requestCode == REQUEST_GO_TO_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running track-info lookup as the activity is destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshPlaylistView can restore the scroll position later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: EXPANDED status re-expands, SAVED reloads a
        // file up to one day old, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio292460_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState) {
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

    // Saves the state of dialogs.
    // This is necessary if the user rotates the device
    // or if the application is moved to background.
    @Override
    public void onSaveInstanceState(
            Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Stored only when a lookup is pending; otherwise onCreate reads null for the key.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo",
                    pendingItem
            );
        }

        // The key is LastBad7Html on both save and restore.
        savedInstanceState.putString(
                "LastBad7Html",
                lastBadHtml
        );

        savedInstanceState.putBoolean(
                "ShowingTrackInfo",
                showingTrackInfo
        );

        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // value is stored and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY
                );
            }
        }

        savedInstanceState.putString(
                "TrackInfoTitle",
                trackInfoTitle
        );

        savedInstanceState.putString(
                "TrackInfoAlbum",
                trackInfoAlbum
        );

        savedInstanceState.putString(
                "TrackInfoArtist",
                trackInfoArtist
        );

        savedInstanceState.putString(
                "TrackInfoYear",
                trackInfoYear
        );

        savedInstanceState.putString(
                "TrackInfoShoutcast",
                trackInfoShoutcast
        );

        savedInstanceState.putString(
                "TrackInfoDescription",
                trackInfoDescription
        );

        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady
        );

        savedInstanceState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction
        );

        savedInstanceState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable
        );

        savedInstanceState.putString(
                "StatusText",
                statusText
        );

    }


    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed when
        // shareMenuItemVisible is false.
        if (shareMenuItemVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is true; a spinner requested before
        // now is shown at this point.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passed to the base class's three-argument overload with the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // Called when the user chooses an item of a list item's context menu:
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the track index set by onCreateItemContextMenu and the group id picks the
        // action; -1 goes to the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {

            // Sound entries first need write-settings access on API 23 and later, then storage
            // permission. Traced on API 23 without the grant: requestWriteSettingsPermission, the
            // settings screen, onActivityResult, saveRingtoneWithPermission, possibly
            // onRequestPermissionsResult, and finally setRingtone.
            case 1: {
                // Set as ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(REQUEST_SAVE_RINGTONE_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE_CODE, trackIndex);
                    }
                }
                break;
            }

            case 2: {
                // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(REQUEST_SAVE_NOTIFICATION_SOUND_CODE,
                                trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION_SOUND_CODE,
                                trackIndex);
                    }
                }
                break;
            }

            case 3: {
                // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(REQUEST_SAVE_ALARM_SOUND_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SAVE_ALARM_SOUND_CODE,
                                trackIndex);
                    }
                }
                break;
            }

            // Shares the row's description as plain text; buildTrackDescription already wraps it
            // in listening_to.
            case 4: {
                // Share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildTrackDescription(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // onPrepareDialog reads pendingItem when the progress dialog is shown and
                        // starts the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            // With the cache service bound the download starts directly with autoplay; otherwise a
            // DOWNLOAD intent with AUTOPLAY true starts the service. Live streams and items that
            // are not downloadable are skipped.
            case 11: {
                // Download to the cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 12: {
                // Download to the cache only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                            // The break skips the intent when the bound service took the request.
                            break;
                        }
                        Intent intent = new Intent(
                                "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }

            case 13: {
                // Remove the track from the cache
                if (playlist != null && cacheService != null) {
                    // Cancelling needs both a playlist and the bound cache service; otherwise
                    // nothing happens.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Both groups play the row as onItemClick does.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 18: {
                // Reset the playback position
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // The current track is rewound in the service and its cached progress zeroed;
                    // any other track only has its cached progress zeroed, which needs the cache
                    // service. Rows redraw when either happened.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else {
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
            }

            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Bound: the service deletes the file and break skips the intent; unbound:
                        // a DELETE intent starts the service.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent(
                                "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }

        }

        // Handled groups return true even when their enabling flag is off.
        return true;

    }

    // Called when the user makes a decision in the
    // permissions dialog.
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {

            case REQUEST_SAVE_RINGTONE_CODE: {
                // Only the first result is read, since one permission was requested; a denial does
                // nothing beyond clearing the pending values.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, ACTION_RINGTONE);
                }
                break;
            }

            case REQUEST_SAVE_NOTIFICATION_SOUND_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, ACTION_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SAVE_ALARM_SOUND_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, ACTION_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }
        // Reset after every answer, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Called when the user clicks a button
    // in the playback buttons bar at the
    // bottom of the screen:
    @Override
    public void onClick(
            final View view) {

        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service and starts at its current
                // index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra(
                        "com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                );
                intent.putExtra(
                        "com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE",
                        0
                );
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist; otherwise the
            // activity's playlist moves its current index and the rows redraw, with no playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the saved mode.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = loadRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            switch (mode) {

                case OFF: {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                }

                default:
                    break;

            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the seek bar and its text labels by reading
     * values from the audio service.
     */
    private void updateSeekBar() {

        // Looked up on every call, since onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled and filled only while the service plays this playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    int duration = audioService.getDuration();
                    // The maximum is the duration, so progress values and seekTo share its units.
                    seekBar.setMax(duration);

                    // Set the title:
                    if (trackTitleView == null) {
                        // Only when trackTitleView is null, after onStop, after playTrack or
                        // before the first lookup, is the title taken from the service.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the seek bar position:
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set the total time:
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update the seek bar and time labels every second:
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
                else {
                    seekBar.setProgress(0);
                }

                // When the user moves the seek bar,
                // set audio service to the new value:
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(
                                    SeekBar bar,
                                    int progress,
                                    boolean fromUser) {

                                // Only user drags seek, and only while the service still plays
                                // this playlist; the label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }

                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }

                        }
                );

                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {
                // We are either not connected to the service
                // or it is running a different playlist:
                seekBar.setEnabled(false);
            }
        }
    }


    // Plays the track at the given index.
    private void playTrack(int trackIndex) {

        // Sets the row current, looks the item up through the adapter and, with a service, hands
        // over the playlist and sends PLAY with the index; without a service or an item only the
        // current index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar take the title from the service.
            trackTitleView = null;

            // When not bound yet, the same PLAY intent is used to bind, and the connection then
            // refreshes the bar.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Update UI:
                updateSeekBar();
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Show the current shuffle mode in the options menu:

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The check marks follow the saved modes each time the menu is prepared.
                MenuItem checkedItem = subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Show the current repeat mode in the options menu:

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int resID;
                switch (mode) {
                    case OFF:
                        resID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                    default:
                        resID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(resID);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the re-expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items apply only with a playlist; otherwise they go on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a loaded track the text is listening_to with the now-playing title, skipped
                // when it equals no_track, plus the uri of a remote item; otherwise the playlist's
                // current item is described; an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle items leave handled false, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }


    @Override
    protected Dialog onCreateDialog(
            int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new view is inflated each time the dialog is created, replacing trackInfoView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open.
                                showingTrackInfo = false;
                                // The next track's info gets a fresh dialog.
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        }).create();
                break;
            // The spinner is indeterminate; cancelling it goes to the listener below.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and clears its state
                        // only when a task is running.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;

    }


    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Each section, with heading, line and text, is shown only for a non-empty value;
        // otherwise all three are gone.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                        // The saved scroll offset is applied in a posted runnable, after the text
                        // has been laid out; this happens only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Read the pending track's metadata in the background:
            final AudioItem pending = pendingItem;
            // Live streams use a metadata fetch, other tracks read asset or stream metadata; each
            // started task is stored in currentTask so the cancel listener can stop it.
            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the fetch and shows empty info at once.
                    if (isDifferentFromLastHtml(pending.uri)) {
                        pendingItem = pending;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio292460_StreamInfoListener(this, pending));
                        currentTask = task;
                        task.execute(new String[]{pending.uri});
                    }
                    else {
                        // We already know we can't find the track info:
                        showTrackInfo(pending, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = pending;
                    TrackInfoCallback callback = new Audio292460_TrackInfoCallback(this, pending);
                    if (pending.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String fileName = pending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Traced: folder f and uri a.mp3 open f/a.mp3; a null or empty folder
                            // opens a.mp3.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioException) {
                            // A missing asset clears the lookup and posts the fallback instead of
                            // starting a task.
                            ioException.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio292460_TrackInfoFallback(this, pending));
                            }
                        }
                    }
                    else {
                        // Tracks that are neither live streams nor assets read their metadata from
                        // the uri.
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{pending.uri});
                    }
                }
            }
            else if (handler != null) {
                // Without a pending item there is nothing to fetch. The dialog is removed, with the
                // unable-to-get toast, after this call returns.
                handler.post(new Audio292460_TrackInfoErrorToast(this));
            }
        }

    }

}
