/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives a bound AudioService for playback and a bound AudioCacheService for
 * downloads. The playlist is built from array resources, or loaded or expanded by the
 * Audio292471_PlaylistManager service, which answers with broadcasts; PlaylistManagerReceiver then
 * hands the result to the player through syncServicePlaylist and refreshes the list. Player
 * broadcasts update the seek bar, title and buttons, and each state change reruns CacheSyncTask,
 * which reconciles every track's cache entry with the files on disk and with what is playing.
 * onStart binds both services and registers four receivers and onStop undoes all of it, so the
 * service and view fields can be null at other times and most methods check them. Long-pressing a
 * row offers ringtone, notification or alarm sounds (after permission checks), sharing, a track
 * info dialog and cache actions.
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
 * The activity is its own click listener for the control buttons and the playlist adapter's
 * listener for row clicks and row context menus, so all three kinds of input arrive in this one
 * object.
 */
public class Audio292471 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass over the activity's playlist that brings each track's cache entry in line
     * with the disk and the player; doInBackground returns a Boolean that tells onPostExecute
     * whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it; startCacheSyncTask sets it.
         */
        Audio292471 activity;

        @Override
        protected final Object doInBackground(Object[] values)
        {
            // needsRefresh becomes true as soon as any cache entry is changed, and it is also set
            // for the player's current track on every pass while that track is playing or paused.
            boolean needsRefresh;
            // Both services are read once into locals, so the loop keeps one reference even if
            // onStop or a disconnect clears the activity's fields while this runs.
            AudioCacheService cache = activity.cacheService;
            AudioService audioService = activity.audioService;

            if (activity.playlist != null && cache != null)
            {
                // Both settings are read once per pass, so a change made during a pass takes
                // effect on the next one.
                boolean keepCachedFilesInLibrary = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    // The player's current item only counts when the activity's list is the one
                    // the player holds; otherwise AudioItem.empty() is used as the current track
                    // for the comparisons below.
                    boolean activePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = activePlaylist? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    needsRefresh = false;
                    // isCancelled is checked before every item, so cancel(true) from
                    // startCacheSyncTask or onStop ends the walk between tracks and not in the
                    // middle of one.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fileName = item.uri;
                            boolean activeTrack = AudioItem.areSame(item, currentTrack);
                            // Tracks without a cache entry skip the reconciling steps, but can
                            // still receive a state below if they are the player's current track.
                            if (cache.contains(fileName))
                            {
                                CacheItem cacheItem = cache.getItem(fileName);
                                // A finished entry stays finished only while caching is enabled
                                // and its file still exists at cache.getPath; with caching
                                // disabled every finished entry is reset, and a file deleted
                                // outside the app resets just that entry.
                                if (cacheItem.finished)
                                {
                                    // The uri must be non-null and non-empty before it is turned
                                    // into a path, so entries without a usable name always count
                                    // as not cached.
                                    boolean cached = keepCachedFilesInLibrary && (cache != null && fileName != null && fileName.length() > 0 &&
                                            new File((cache.getPath(fileName))).exists());
                                    if (!cached)
                                    {
                                        cache.setFinished(fileName, false);
                                        needsRefresh = true;
                                    }
                                }

                                // The state is read from the same CacheItem fetched before
                                // setFinished ran, so the checks below use the state that entry
                                // had at the start of this step.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded only when downloads are allowed,
                                // the item reports itself downloadable and it is not a live
                                // stream; otherwise it stays queued for a later pass.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            cache.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked as playing or streaming that is no longer
                                    // the player's current track, or whose list is not the
                                    // player's, is set to STOPPED, so at most the one current
                                    // track keeps a playing mark.
                                    if (!activePlaylist || !activeTrack)
                                    {
                                        cache.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The current track then takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // the entry as it is.
                            if (activePlaylist && activeTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cache.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    }
                                    else
                                    {
                                        cache.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cache.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only the finished-file check runs, and playing or
                    // queued states are left untouched.
                    int playlistSize = activity.playlist.size();
                    needsRefresh = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fileName = item.uri;
                            if (cache.contains(fileName))
                            {
                                CacheItem cacheItem = cache.getItem(fileName);
                                if (cacheItem.finished)
                                {
                                    boolean cached = keepCachedFilesInLibrary && (cache != null && fileName != null && fileName.length() > 0 &&
                                            new File((cache.getPath(fileName))).exists());
                                    if (!cached)
                                    {
                                        cache.setFinished(fileName, false);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a playlist or a cache service there is nothing to reconcile, and the
                // result is false so no redraw follows.
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = cache;
                }
                needsRefresh = false;
            }

            // The boxed result is what onPostExecute casts back to Boolean.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled()
        {

        }

        /**
         * Runs on the main thread after doInBackground; a task that was cancelled meanwhile
         * redraws nothing, so a replaced task cannot refresh with stale results.
         */
        @Override
        protected final void onPostExecute(Object value)
        {
            Boolean needsRefresh = (Boolean)value;
            if (!isCancelled())
            {
                // One notifyDataSetChanged redraws every row, since several rows can change in a
                // single pass.
                if (needsRefresh && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the player's broadcasts, but acts only while the activity's playlist is the one the
     * player holds, so playback of another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra carries a PlaybackState constant name, which valueOf below
                    // turns back into the enum.
                    String status = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");

                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

                    // A STATE extra that is missing or is not a PlaybackState constant name is
                    // ignored.
                    AudioService.PlaybackState playbackState;
                    try
                    {
                        playbackState = AudioService.PlaybackState.valueOf(status);
                    }
                    catch (RuntimeException e)
                    {
                        return;
                    }
                    switch (playbackState)
                    {
                        // Playing: updateSeekBar sets range and position and posts
                        // progressUpdater, and the blinking time display stops, left visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Stopped: the seek bar and time go back to the start; the seek bar is
                        // looked up again because onStop clears the field.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already shows the no_track text, so
                            // that text survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;

                        // Paused: the play button returns and blinkTask starts toggling the
                        // current-time view until a later state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        // Preparing: the title changes to the player's now-playing text and the
                        // pause button shows right away, before audio starts, with position reset
                        // to 0:00.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }

                    // Every row is redrawn so the current-track marker follows the new state; this
                    // runs for all four handled states and also when the state is none of them.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state.
                    startCacheSyncTask();
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The extra defaults to 0, so a broadcast without it moves the seek bar
                        // and the time text back to 0:00.
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. Otherwise, while the
                    // player is stopped and the title shows something other than no_track, the
                    // title is blanked: for example a stopped player announcing "Song" leaves an
                    // empty title instead.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                    setTitleText(text);
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the title unchanged; any other message replaces it
                    // until the next title update.
                    String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's, a failed load starts expansion from resources, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when a player is bound and
                // it holds either no playlist or one that isSameAs the old activity playlist. A
                // player busy with some other playlist is left on it.
                boolean allowUpdate = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // The saved shuffle and repeat choices are applied to the new playlist, overriding
                // whatever modes it was loaded with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through a static slot and not through the
                // broadcast, so the slot must be read while it still holds this result.
                Playlist loadedPlaylist = Audio292471_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the player gets the playlist, keeping its current track,
                    // before the adapter is refreshed, so refreshAdapter's autoplay check and the
                    // rows see the updated player.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved back to file through the manager right away.
                    savePlaylist();

                    // allowUpdate already ensures audioService is non-null here; the player is
                    // pointed at the new object even when syncServicePlaylist returned early.
                    if (allowUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // After a reload while paused, the time display starts blinking again,
                    // matching what onServiceConnected does.
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTask != null)
                                {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so it is rebuilt from resources; the manager
                // will answer with PLAYLIST_EXPANDED or an error.
                expandPlaylist();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as for a loaded playlist, except that no save is sent here,
                // because expandPlaylist already asks the manager to save after expanding.
                boolean allowUpdate = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio292471_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (allowUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                hideRefreshIcon();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing STATUS extra is ignored; a present one is turned into a PlaylistStatus
                // with valueOf, and only ERROR_EXPANDING has any effect.
                String statusString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast (status change, download finished, file deleted) redraws all rows;
     * CacheSyncTask is not rerun for these.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: the rows show it.
            if (recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask()
    {
        if (playlist == null || cacheService == null)
        {
            return;
        }
        // Only one sync task runs at a time: the old one is cancelled with interruption, and its
        // onPostExecute then skips the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Set before execute, since doInBackground reads its playlist and services through this
        // reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private static boolean enabled = true;

    /**
     * Static and shared by every instance of this activity; isParentReachable asks it about the
     * "material" theme.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * Last text given to setTitleText; it is kept even when no title view exists, saved in
     * onSaveInstanceState and compared against the no_track text to decide whether to blank the
     * title.
     */
    private String statusText = null;

    /**
     * Set to true when bindService is called in onStart and cleared only in onStop after
     * unbinding, so it means "bind requested" rather than "connected".
     */
    private boolean cacheBound;
    /**
     * Only ever cleared here, in the cache service's disconnect callback.
     */
    private CacheBinding cacheHelper;
    private AudioCacheService cacheService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart registers
     * only when the field is null and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private Audio292471.SetRingtoneReceiver ringtoneReceiver;
    private Audio292471.PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheSyncTask;

    // Track-related data
    private View trackInfoView;
    /**
     * Vertical scroll position of the track info dialog, captured in onSaveInstanceState and
     * reapplied after the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; empty or null fields hide their section in
     * onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; it is saved across recreation, and while it is set the
     * progress dialog's prepare step starts a fetch for it.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Compared against a track's uri by isNewBadHtml; volatile so a write from another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;

    // Activity state data
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the player exist;
     * onServiceConnected and refreshAdapter each clear it after acting.
     */
    private boolean pendingAutoplay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu applies it once the refresh item is found.
     */
    private boolean progressOnActionReady;
    /**
     * Whether the refresh item stays in the options menu; it is true only for playlists that can
     * be expanded.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is showing; restored in onCreate, and then the playlist is
     * loaded with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * -1 means the resource id has not been looked up yet; onCreate fills it in once.
     */
    int appNameResId = -1;
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission, or -1 when
     * nothing is pending; it doubles as the runtime permission request code.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index of the track waiting on that permission, or -1; onActivityResult retries only
     * when both pending fields are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarColors at the end of onCreate and again when the
     * toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and unbinding or disconnect;
     * serviceBinding is true from the bindService call until onStop, so onStart never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private Playlist playlist;
    /**
     * Visibility the blink timer applies on its next tick; it flips on every tick.
     */
    private boolean blinkOn = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Created with the activity on the main thread, so the runnables posted to it touch views on
     * that thread after the current message finishes.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connects to the player: stores the service, shows its position, resumes blinking if paused,
     * and reconciles the player's playlist with the activity's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service object, so calls below go straight to
            // the service without intents.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A player that was already paused when the activity came back gets the blinking time
            // display again, since onStop stopped it.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            // Three cases: the player's non-empty list is the same playlist, so the activity
            // adopts the player's object; the player has none or an empty one, so it gets the
            // activity's; or it plays another non-empty playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Adopting the player's object means index, shuffle order and state changes
                    // made by either side are seen by both, and the adapter is given the same
                    // object.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // startIndex 0 and autoplay off are set wherever the player receives a
                    // playlist here, so handing one over never starts playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A deferred autoplay happens only once the player has a playlist; track 0 is the
                // first row of the adapter.
                if (pendingAutoplay)
                {
                    playTrackAt(0);
                    pendingAutoplay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connects to the cache service, loads its saved state from the named data file and then syncs
     * the rows with it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // queueLoad is called before the sync task starts, so the load request comes ahead of
            // the first reconciliation.
            cacheService.queueLoad("Audio292471_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheBound is not cleared here, so onStop still calls unbindService for this
            // connection.
            cacheService = null;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; for example blinkOn
     * false hides it and sets blinkOn true, so the next tick shows it again. start and stop are
     * called by the paused and playing handlers.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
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
     * Moves the seek bar to the player's position once a second; it reposts itself only while the
     * player reports playing, so the chain ends on pause or stop and updateSeekBar starts it
     * again.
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
                    // A position of -1 goes to the seek bar unchanged while the text shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Positions below 0 are ignored, so the callback does nothing for a row that no longer has a
     * position.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids choose the action and item ids carry the row position, which is how
     * onContextItemSelected finds the track again. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem track = playlist.getItem(position);
            if (track != null) {
                String title = track.title;
                menu.setHeaderTitle(title);
                // Track info (group 6) is offered only when the row has an item; the sound and
                // share entries are added even without one.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware, as reported by hasTelephony.
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds a share text such as "Song (Album, Artist, Year)" wrapped in the listening_to string,
     * with missing parts left out: title "Song", artist "A" and no album or year give "Song (A)".
     * Remote items add a space and the uri.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null) {

            String trackName = item.title;
            // Without a title the description is the uri alone, or stays empty when there is no
            // uri; a null item also leaves it empty.
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasExtra = (hasAlbum || hasArtist || hasYear);

                description = trackName;

                // The parentheses appear only when at least one of album, artist or year is
                // present, and items are joined with ", " in that order.
                if (hasExtra) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += (", " + artist);
                        }
                        if (hasYear) {
                            description += (", " + year);
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += (", " + year);
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {

                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The description is always passed through the listening_to format string, even when it is
        // empty.
        description = getString(R.string.listening_to, description);

        return description;
    }
    /**
     * Stores the request so a permission result can finish it, then sets the sound right away if
     * storage write permission is granted, or asks for it. The type (1, 2 or 3) is also the
     * permission request code that onRequestPermissionsResult switches on.
     */
    private void checkPermissionAndSetSound(int type, final int index)
    {
        pendingPermissionCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(Audio292471.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a dialog explains first; only its positive
            // button (-1, DialogInterface.BUTTON_POSITIVE) goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio292471.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // The negative button (-2), any other value and cancelling all clear the
                        // pending request, so a later result cannot act on it.
                        switch (which)
                        {
                            case -2:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case -1:
                                ActivityCompat.requestPermissions(Audio292471.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Without a rationale the permission is requested directly, with the type as
                // request code.
                ActivityCompat.requestPermissions(Audio292471.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Type maps to the RingtoneManager constant: 1 ringtone, 2 notification, 3 alarm; any
            // other type sets nothing.
            switch (type)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending fields are cleared after an immediate set, since no permission result
            // will follow.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager to load the saved playlist file if it is younger than
     * maxAgeMilliSecs; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.action.LOAD", null, this, Audio292471_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292471_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio292471_activity_title);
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
        // The theme helper decides with the "material" argument whether the parent activity can be
        // reached.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    void clearPendingItem()
    {
        pendingTrack = null;
    }

    /**
     * Receives a track and its stream info, clears the pending fetch so neither cancelling nor
     * saving state sees it, and posts the dialog work to the handler to run after the current
     * message.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        currentTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the two never appear together.
                    removeDialog(3);

                    // With no info or the empty StreamInfo only the item's title is shown, and the
                    // stream statistics section is hidden by being empty.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes under the item title after
                        // two line separators.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Stream statistics become five lines: online or offline status, current
                        // and unique listeners, peak, maximum and bitrate, each formatted from
                        // string resources.
                        trackInfoShoutcast = ((info.online != 0)? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the dialog only while it is set.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator; shuffling only changes the tint to the active color, and any
     * mode other than SHUFFLE is shown as sequential.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies a shuffle mode to the activity's playlist and the player's, saves it to preferences
     * and shows the toast text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Switching to SHUFFLE reorders the activity's playlist right away; going back to
        // SEQUENTIAL only changes the mode field.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The player's playlist gets the same mode. A second shuffle is skipped when hasSameOrder
        // says the two already agree; when the player holds the very object the activity adopted
        // in onServiceConnected, the shuffle above has already reordered it.
        Playlist audioPlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean isCurrentPlaylist = (playlist != null)? audioPlaylist.hasSameOrder(playlist) : false;
                if (!isCurrentPlaylist)
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences.Editor editor;
        // The PLAYLIST_MODE key in this preferences file is what getShuffleMode reads, so the
        // choice outlives the activity; commit writes it synchronously.
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }
    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the player
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

        // Buttons are looked up lazily and cached in fields, so this works even when called before
        // onCreate assigned them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Off and all-tracks use the same repeat drawable and differ by tint; one-track switches to
     * the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the repeat mode to the player first, then to the playlist, redraws the icon and
     * saves the mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value (-1
     * positive, -2 negative); dismissing with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean isNew = (html != null && !html.equals(lastBadHtml));

        return isNew;
    }

    /**
     * Checks only that a player is bound and holds a playlist that isSameAs this one, not whether
     * it is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = (audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist()));

        return isPlaying;
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                // Runs only when the player already has a playlist.
                Playlist.reset();
                // When the player's list does not match the current activity playlist, the new one
                // may take on the player's position, provided it isSameAs the player's list.
                if (!audioPlaylist.matches(playlist))
                {
                    // A player on a different playlist is left on it: the method returns before
                    // setPlaylist.
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The player's own index is kept when its item is the player's current item;
                    // otherwise the current item is searched in the new list, first as an item and
                    // then by uri. Example: current track X at player index 3 is kept as 3, but a
                    // mismatch with X at row 5 of the new list gives 5.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index the new playlist rejects, such as -1 when the track was not found,
                    // leaves its own current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto the playlist, and savePlaylistState later
                // stores it as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the player had no playlist, when its list matched, or after the index
            // was carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // With write-settings now granted, the storage permission step runs next for
                    // the remembered sound and track; if it is still denied, the request is
                    // dropped.
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    {
                        checkPermissionAndSetSound(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the sound type and track, then offers to open the system screen where this app can
     * be allowed to modify system settings; cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int type, final int index)
    {
        pendingPermissionCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // -1 is the positive button; the intent names this package so the screen opens
                    // on this app's entry, and the answer comes back to onActivityResult with code
                    // 50.
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                        startActivityForResult(intent, 50);
                        break;

                    case -2:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null text shows nothing; otherwise the one cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colors the control bar: -1 means take the text color of the toolbar theme, any other value
     * is used as given. The inactive color is derived from the active one and goes to the shuffle
     * and repeat icons.
     */
    private void applyToolbarColors(int applyColor)
    {
        if (applyColor == -1)
        {
            int theme0 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme0 != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme0));
            }
        }
        else
        {
            activeColor = applyColor;
        }

        // When the toolbar theme attribute does not resolve (id 0), the inactive color stays equal
        // to the active one.
        inactiveColor = activeColor;
        int theme1 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme1 != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme1), activeColor);
        }

        // Play, pause, title, both time texts, previous and next take the active color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // switch them to active when a mode is on.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState still has
     * the latest title.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        // The view is cached; playTrackAt and onStop clear the cache so the next call looks it up
        // again.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the track is not a
     * live stream and, for ringtones, that there is phone hardware, then hands the track to
     * SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setAsSound(int index, int type)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it.
                        if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE)
                        {

                            // The service gets the track, the playlist's folder and the
                            // RingtoneManager type; its result broadcasts are matched by
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the playlist from array resources: an empty descriptor is placed in the manager's
     * static slot before the service starts, and the manager fills it and saves to file.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292471_PlaylistManager.class);
        // The descriptor carries the current shuffle and repeat modes and this class name, so the
        // expanded playlist starts with the saved modes.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio292471/playlist_775021_703316_292471";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio292471_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292471_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292471_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292471_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292471_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292471_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both hide the spinner
        // shown next.
        startService(intent);

        showRefreshIcon();
    }
    /**
     * Shows the current playlist: the first call creates the adapter, later calls give the
     * existing one the new playlist. It then restores the scroll position, syncs cache states and
     * plays the first track if autoplay is pending.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292471);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position comes from the listIndex saved by savePlaylistState, defaulting
            // to row 0.
            int lastTrack = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                lastTrack = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastTrack);
                }
            }

            // The new playlist's rows get their cache states.
            startCacheSyncTask();

            // Autoplay starts track 0 when the player is stopped, or paused on another playlist; a
            // player paused on this list is not restarted. The flag clears either way once a
            // player is bound.
            if (pendingAutoplay && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }

                pendingAutoplay = false;
            }
        }
    }

    /**
     * The saved name under REPEAT_MODE decides, with OFF when none was saved; valueOf expects an
     * exact RepeatMode constant name. The fallback chain below runs only if no mode came from
     * preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same rule as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the list's scroll position and the playlist's player state and current track in this
     * activity's own preferences, which are separate from the shared file holding the modes.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as in an empty list, and is stored as row 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        if (playlist.playerState != null) {
                            editor.putString("playerState", playlist.playerState.name());
                        }
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * The playlist is handed over through the manager's static slot before the service starts, so
     * the service saves this object to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.action.SAVE", null, this, Audio292471_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292471_playlist.json");
        Audio292471_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    /**
     * Makes the row current in the playlist, then has the player play that index through a play
     * intent; the item is looked up through the adapter, so the adapter must already show this
     * playlist.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The player receives the activity's playlist before the play intent, so
                // TRACK_INDEX refers to these rows.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar fetch the title
                // again, since it sets the title only when titleView is null.
                titleView = null;

                // If not yet connected, binding with the play intent brings the connection up;
                // otherwise the seek bar is refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns "audio_event", built from the lower-cased type name.
     */
    private static String getAnalyticsEvent()
    {
        String activityType = "Audio";
        String event = activityType.toLowerCase() + "_event";

        return event;
    }

    /**
     * Before Android M no special permission is needed to write system settings, so the answer is
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Devices without a TelephonyManager count as having telephony; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telManager != null) {
            hasTelephony = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Before the options menu exists, the request is remembered and onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshIcon()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressOnActionReady = false;
        }
        else
        {
            // hideRefreshIcon also clears this flag, so a hide that comes before the menu exists
            // cancels a pending show.
            progressOnActionReady = true;
        }
    }
    private void hideRefreshIcon()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressOnActionReady = false;
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String soundTypeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    /**
     * Brings the seek bar in line with the player. It is enabled only while the player holds this
     * playlist, with its range, position and time texts taken from the current track.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The seek bar's maximum is the player's duration, in the same units as
                    // getPosition, so progress and position compare directly.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the player only when the cached title view is null,
                    // which playTrackAt and onStop arrange.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // progressUpdater is posted only while playing; it then keeps reposting itself
                    // each second.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call; user drags seek the player only while it
                // holds this playlist, but the time text always follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            boolean isPlaying = isPlayingCurrentPlaylist();

                            if (isPlaying)
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Play and pause visibility follow the player whenever this branch runs, as after
                // onStart or a reconnect.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // A seek bar for another playlist, or with no player bound, is disabled so it
                // cannot seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the player as intents; previous
     * and next go to the player only when it holds this playlist, and otherwise just move this
     * playlist's current row.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;

        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play gives the player this playlist and starts it at the playlist's current
                    // index, or 0 without a playlist.
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                boolean isPlaying = isPlayingCurrentPlaylist();

                 if (isPlaying)
                 {
                     intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                     startService(intent);
                 }
                 else
                 {
                     // Not playing this list: the index moves locally and the rows are redrawn, so
                     // the next play starts from the new row.
                     if (playlist != null)
                     {
                         playlist.previous();
                         RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            }
            else if (id == R.id.next)
            {
                boolean isPlaying = isPlayingCurrentPlaylist();

                if (isPlaying)
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // mode saved in preferences.
                Playlist.ShuffleMode mode = getShuffleMode();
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
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Context menu actions: the group id selects the action and the item id is the row position
     * set in onCreateItemContextMenu. Items with id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Sound groups 1 to 3 first check the system-settings write permission, then the
            // storage permission in checkPermissionAndSetSound; each step keeps the pending type
            // and row across its dialog.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetSound(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetSound(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetSound(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String message = describeTrack(track);
                            // An empty description falls back to "listening to" with the app name.
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Track info: the progress dialog is shown, and its onPrepareDialog step starts the
            // fetch for pendingTrack.
            case 6:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 and 12 download a downloadable, non-live track, with autoplay and without;
            // when the cache service is not bound, the same request goes to it as a DOWNLOAD
            // intent.
            case 11:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
                playTrackAt(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the player's current track in this
            // playlist; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewinding the current track seeks the player to 0 and clears its saved cache
            // progress; for other rows only the cache progress is cleared, and only if the cache
            // service is bound.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting a cached file goes to the service directly when bound, otherwise as a
            // DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen, restores saved state, then picks the playlist source: load or expand
     * through the manager, build directly from resources, or wait for a manager already at work.
     */
    @Override
    public void onCreate(Bundle instance)
    {
        super.onCreate(instance);

        setToolbarTitle(R.string.Audio292471_activity_title);

        // The control bar is inflated from its stub before any control is looked up; the stub is
        // hidden if inflation gives no view.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id on the inflated view, so onToolbarSwatchReady finds
            // the bar under R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All control buttons send clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton icon = (ImageButton)findViewById(R.id.prev);
        if (icon != null) {
            icon.setOnClickListener(this);
        }
        icon = (ImageButton)findViewById(R.id.next);
        if (icon != null) {
            icon.setOnClickListener(this);
        }
        icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setOnClickListener(this);
        }
        icon = (ImageButton)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setOnClickListener(this);
        }

        // The recycler view is required: it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending = false;

        // Saved state restores the track info dialog data, the title and the menu flags; a saved
        // pendingTrack or an open dialog marks track info as pending.
        if (instance != null) {
            showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            // The key must stay equal to the one written in onSaveInstanceState.
            lastBadHtml = instance.getString("LastBad7Html");
            pendingTrack = instance.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingTrack != null) || (showingTrackInfo);
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);

            statusText = instance.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressOnActionReady = instance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is off for a freshly created activity.
        pendingAutoplay = false;

        // When the manager is not already loading, it is decided here whether the playlist is
        // expandable; expandable lists show the refresh item and are loaded through the manager.
        if (!Audio292471_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292471_track_types, R.array.Audio292471_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while track
                // info is pending or showing it is 0.
                loadPlaylist((showingTrackInfo || trackInfoPending)? 0 : (24 * 60 * 60 * 1000));
            }
            else
            {
                // A playlist that cannot be expanded is built from the array resources on the spot
                // and shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio292471/playlist_775021_703316_292471";

                Playlist.PlaylistExpander filledBuilder = builder.withResources(this, R.array.Audio292471_track_files, R.array.Audio292471_track_titles, R.array.Audio292471_track_descriptions, R.array.Audio292471_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.className = getClass().getName();
                playlist = filledBuilder.build();

                refreshAdapter();
            }
        }
        else
        {
          // The manager is already busy, so its broadcast will deliver the playlist; on a fresh
          // start the refresh flags are computed here because no saved state has them.
          if (instance == null)
          {
              playlistExpandable = Playlist.isExpandable(this, R.array.Audio292471_track_types, R.array.Audio292471_track_files);
              needRefreshAction = playlistExpandable;
          }
          if (Audio292471_PlaylistManager.isExpanding(this))
          {
              showRefreshIcon();
          }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the control colors come from the toolbar theme until a swatch color arrives.
        applyToolbarColors(-1);
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (progress while fetching info); other ids go to
     * the superclass. Both remove themselves when closed, so each showing is created afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;
        switch (id)
        {
            // The inflated view is kept in trackInfoView, which onPrepareDialog and
            // onSaveInstanceState read.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                                // The next track's info gets a fresh dialog.
                                removeDialog(2);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                                removeDialog(2);
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog stops a running fetch; it does nothing while no task
            // is running.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                d = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                d = super.onCreateDialog(id);
        }

        return d;
    }

    /**
     * Builds the options menu: share is pinned as an icon or removed, and the refresh item is kept
     * only for expandable playlists, showing the spinner if one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that refreshMenuItem is
            // set.
            if (progressOnActionReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running track info fetch; the player reference is dropped here, although the
     * binding itself is released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    /**
     * Handles the options menu; handled is true for refresh, stop, go-to-current, share and the
     * repeat items when a playlist exists, and otherwise the superclass also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        switch (id)
        {
            // The scroll position is saved before expanding, so refreshAdapter can scroll back to
            // it afterwards.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass handler runs as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The share text describes the player's current track when it has one, adding its uri
            // for remote items; otherwise the playlist's current row through describeTrack;
            // otherwise the app name.
            case R.id.share:
                String message = "";
                // The player's track is used even when the player holds another playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            message = describeTrack(currentItem);
                        }
                    }
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the fetch
     * that will call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each of artist, album, year, stream and description shows its heading, divider and
            // text only when its text is non-empty; otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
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

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null)
                    {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null)
                    {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll position is applied in a posted runnable, after the dialog's
                        // layout has measured its content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // With no pending track, for example after recreation, dialog 3 is removed, with a
            // toast, on a later message instead of inside the prepare call.
            if (this.pendingTrack == null)
            {
                if (handler != null)
                {
                    handler.post(new Audio292471_TrackInfoErrorToast(this));
                }
            }
            else
            {
                // Live streams fetch stream metadata, but only when isNewBadHtml says the uri
                // differs from lastBadHtml; otherwise the dialog opens at once with empty info.
                final AudioItem track = pendingTrack;

                if (track.type.isLiveStream())
                {
                    if (isNewBadHtml(track.uri))
                    {
                        pendingTrack = track;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio292471_StreamInfoListener(this, track));
                        currentTask = fetchTask;
                        fetchTask.execute(new String[] { track.uri });
                    }
                    else
                    {
                        StreamInfo result = StreamInfo.empty();
                        showTrackInfo(track, result);
                    }
                }
                else
                {
                    this.pendingTrack = track;
                    TrackInfoCallback taskCallback = new Audio292471_TrackInfoCallback(this, track);
                    // Files inside the app's assets are read through a file descriptor, with the
                    // playlist folder prefixed when set; other tracks are read from their uri.
                    if (track.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                        currentTask = assetTask;
                        try
                        {
                            String assetPath = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened clears the fetch state and posts a
                            // fallback for the track, so the progress dialog does not stay open.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Audio292471_TrackInfoFallback(this, track));
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask streamTask = new StreamMetadataTask(taskCallback);
                        currentTask = streamTask;
                        streamTask.execute(new String[] { track.uri });
                    }
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem subItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int subItemId;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from checkPermissionAndSetSound; the pending track is set only
        // when the first result is a grant.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending fields are cleared for every result, granted or not, so a later result cannot
        // act on a stale track.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * On return to the activity, an expandable playlist is refreshed from the manager's status:
     * expanded lists are expanded again, saved ones reloaded if no older than a day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio292471_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * retainedInstance stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog data and the title, spinner and refresh flags that onCreate
     * restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll position is captured only while the dialog is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressOnActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and the cache service, registers the four receivers, then shows the current
     * position; every step is guarded so a repeated onStart does not repeat it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The preference is reread on each start so a change made elsewhere applies here.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action; onServiceConnected then reconciles the playlists.
        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                serviceBinding = true;
                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        // The player's five broadcasts go to one receiver, which ignores them unless the player
        // holds this playlist.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio292471.SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Registered before any load or expand result can arrive while the activity is started; a
        // result sent while stopped is not received here.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292471.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio292471.PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The cache service keeps each track's cache state. cacheBound is set before binding, as
        // serviceBinding is for the player; onStop clears it after unbinding.
        if (!cacheBound)
        {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Any cache change redraws the rows through this receiver.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        // Runs before the player connects as well; with no player the seek bar is simply disabled
        // until onServiceConnected updates it.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops background work and
     * blinking, releases services and receivers, and clears cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio292471_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        // The sync task is cancelled and dropped so it cannot redraw while stopped.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service connection starts the blinking again while paused.
        if (blinkTask != null)
        {
            blinkTask.stop();
        }

        // Both binding flags are reset, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // The cache service reference is cleared together with cacheBound, so menu actions fall
        // back to intents.
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        // The cached views are cleared so each is looked up again after restart.
        titleView = null;
        seekBar = null;

        // The spinner is removed while stopped; onRestart may start another expansion.
        hideRefreshIcon();
    }

    /**
     * A palette color of -1 leaves the control bar background unchanged; the vibrant color then
     * recolors the controls, with -1 meaning the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int vibrantColor)
    {
        if (paletteColor != -1)
        {
            toolbarColor = paletteColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The superclass calls this to install the audio_main layout, which the lookups in onCreate
     * then search.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
