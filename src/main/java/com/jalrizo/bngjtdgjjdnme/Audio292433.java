/*
 * Runs a screen that shows an audio playlist in a RecyclerView and controls playback through a
 * bound AudioService, which it drives with start intents and whose state it follows through
 * broadcasts. The playlist is built straight from resource arrays, or loaded and expanded by the
 * Audio292433_PlaylistManager service; that service answers with broadcasts that swap the new
 * playlist into the list and into the player. A second bound service, AudioCacheService, keeps
 * each track's download and play state, which a background task reconciles with files on disk and
 * the player. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the activity's playlist and the service's copy. Context menu actions cover
 * caching, playback, a track info dialog and setting a track as a system sound behind a permission
 * flow.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import java.util.concurrent.TimeUnit;

/**
 * Implements PlaylistAdapter's row click and context menu callbacks and the click handler for the
 * transport buttons, so the adapter created in refreshList and the buttons wired in onCreate all
 * report back to this instance.
 */
public class Audio292433 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstRun = true;
    /**
     * Held statically and shared by every instance of the activity; in this class only
     * isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * True while the track info dialog (id 2) is showing. It is saved with the instance state, and
     * on recreation it makes onCreate load the saved playlist with a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures it from
     * the live view, onPrepareDialog reapplies it after layout, and each new info result resets it
     * to zero.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text of the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides a
     * heading, divider and text row when its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is parcelled into the saved state, so a recreated
     * activity knows a lookup was in progress, and it is cleared once the result or an error
     * arrives or the progress dialog is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so that writes from another thread become visible to the UI thread. isNewHtml
     * compares a stream uri against it, and a match skips the network metadata fetch and shows
     * empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist the playlist manager must expand. It gates
     * the reload in onRestart, the save in onStop and the refresh menu action.
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshList, which start track 0 and clear it when it is set;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when the system retains a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Asks for the refresh spinner to be shown once the refresh menu item exists; it is saved with
     * the instance state so a recreated activity keeps the spinner.
     */
    private boolean refreshAnimating;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    // interface
    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, it supplies the first fully visible row that savePlaylistPosition
     * stores as "listIndex" and refreshList scrolls back to.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, or null before the menu exists or when the menu drops
     * the refresh action.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * -1 marks it as unset until onCreate assigns it; it is passed to AppInfo.getAppName when
     * share text falls back to the app name.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Group id (1 ringtone, 2 notification, 3 alarm) of a system sound request that is waiting for
     * a permission; -1 means none is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position that travels with pendingPermissionRequest through the permission dialogs and
     * the settings screen; -1 means none.
     */
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The activity's own playlist. After onServiceConnected finds a matching playlist in the
     * service, this field and the service share the same object.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean shareMenuVisible = true;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * the binding; the receivers and menu actions test it for null before use.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when a bind or play request is sent and before the connection arrives, so onStart does
     * not bind a second time while a bind is still pending; onStop clears it with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Tint for the transport controls and time labels; applyThemeColors overwrites it from the
     * toolbar theme or the palette swatch.
     */
    private int primaryColor = -536870913;
    /**
     * Dimmer tint for the shuffle and repeat indicators when their mode is off; derived from
     * primaryColor in applyThemeColors.
     */
    private int iconColor = -536870913;
    /**
     * Last text put in the title view, kept even when the view is absent so the Stopped handling
     * and the saved state can read it.
     */
    private String statusText;

    private AudioCacheService cacheService;
    /**
     * Set as soon as the bind is requested in onStart, not when the connection arrives, so it
     * means that a bind is outstanding and onStop must unbind.
     */
    private boolean cacheServiceBound;
    /**
     * The running cache reconciliation; startCacheTask and onStop cancel it before it is replaced
     * or the services go away.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheItemPending;

    /**
     * These flags control which entries onCreateItemContextMenu adds and whether the matching
     * onContextItemSelected branch acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * The content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Lower-cases the literal and appends the suffix, so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to change system settings, so the
     * method returns true there; from API 23 it asks Settings.System.canWrite. The answer decides
     * whether a system sound is set at once or the user is first sent to the system write-settings
     * screen.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise only PHONE_TYPE_NONE means
     * the device has no phone radio. The result hides the ringtone menu entry and refuses a
     * ringtone request on such devices.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        /**
         * Called after the service is connected - syncs the playlist with the service
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef is dereferenced to reach the service
            // instance; audioService has to be set before updateSeekBar below, which reads it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the seek bar, times, title and buttons in line with whatever the service is
            // already doing, for example after the activity was recreated during playback.
            updateSeekBar();
            // While paused the blinking of the current time label stops, so it does not blink for
            // a track that is not moving.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.stop();
                }
            }

            // Three cases follow. A service with no playlist gets this one without auto-play. A
            // service whose playlist matches this one becomes the source of truth: the activity
            // adopts the service's object so both share the current index and player state, and
            // the adapter is pointed at it. Any other service playlist is left alone, so a
            // different playlist keeps playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // force service to reload playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A refresh that was waiting for the service starts the first track now that the
                // service is reachable.
                if (pendingRefresh) {
                    // begin playing item 0
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Both indicators are drawn from the modes stored in preferences, which the service's
            // playlist also carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops; audioService stays set until onDestroy, so callers that test it
            // for null may still reach the old instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service is read from the same ServiceBinder pattern as the audio service;
            // queueLoad is given this activity's cache data file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.queueLoad("Audio292433_cache.dat");

            // The cache task needs the service reference, which is why it first starts here; calls
            // made earlier return at once in startCacheTask.
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            cacheItemPending = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so a
         * second playlist screen does not react to another screen's playback.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {

                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    // STATE must hold a PlaybackState name; a missing or unknown value is
                    // ignored.
                    String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState;
                    try {
                        // valueOf throws IllegalArgumentException for an unknown name and
                        // NullPointerException for a null one, and both are RuntimeExceptions
                        // caught below.
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (RuntimeException e) {
                        return;
                    }
                    switch (playbackState) {
                        // A new track is loading: the title comes from the service, the pause
                        // button shows, and the time label blinks at 0:00 with the seek bar back
                        // at the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        case Playing:
                            // updateSeekBar reads duration and position from the service and,
                            // while playing, starts the once-a-second progress updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            // Paused shows the play button again and stops the blinking.
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }

                            break;
                        case Stopped:
                            // onStop nulls the cached seek bar, so it is looked up again before it
                            // is reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // clear the status text
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // The title is blanked only when it holds something other than the
                                // "no track" text, so that text, once shown, stays.
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    // Every row is rebound because the current track's row shows the player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0 when absent; the same value drives the seek bar
                    // and, through TimeFormatter, the current time label.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text is shown as the "no track" string. A non-empty text
                    // that arrives while the service is stopped is blanked unless the title
                    // currently shows "no track", so a stopped player does not bring back a stale
                    // track name.
                    String nowPlaying = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // ignore now playing text while stopped once the text has been reset
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title; a broadcast without a message leaves the
                    // title as it is.
                    String message = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for status change, downloaded and deleted broadcasts; each arrival
         * rebinds all rows, since each row shows its track's cache state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: the rows show it
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
         * loadPlaylist, expandPlaylist and savePlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one: true when the service has none or holds the playlist
                // being replaced, meaning the service should switch to the new one.
                boolean restartService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // keep settings from previous playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, from preferences, so the loaded playlist
                // keeps the user's current shuffle and repeat choice rather than what was saved
                // with it.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager service publishes its result in a static slot shared with this
                // class; a null there leaves the current playlist in place.
                final Playlist loaded = Audio292433_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is handed the new playlist first, keeping its current track
                    // where it can be found, and then the list is rebuilt.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Once the service may hold the new playlist, the seek bar and buttons are
                    // refreshed, and a paused player stops the time label from blinking.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                        }
                    }
                }

            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // a playlist needs to be generated
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, except the expanded playlist is not
                // saved here, since expandPlaylist asks the manager to save after expanding.
                boolean restartService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // keep settings from previous playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expanded = Audio292433_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner hides even when the manager published no playlist, so a finished
                // expansion never leaves it running.
                hideRefreshItem();

            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status acts, by stopping the refresh spinner that
                // expandPlaylist started; other statuses are ignored.
                String statusString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the player, off the UI
     * thread, and reports whether any record changed so the list rebinds only when needed. It also
     * starts downloads for records queued while downloading is allowed.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by startCacheTask before execute; the task reads the playlist and services through
         * it.
         */
        Audio292433 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Starts false for each pass and turns true on any record update; the result tells
            // onPostExecute whether to rebind the rows.
            boolean changed;
            // The service is read once, since onStop may clear the field while this runs.
            AudioCacheService cacheService = activity.cacheService;
            // Read once like the cache service, so a later change of the field does not switch
            // services halfway through the loop.
            AudioService audioService = activity.audioService;
            if (activity.playlist != null && cacheService != null) {
                // Both checks are read once per pass, so every track in the pass is judged under
                // the same storage and network conditions.
                boolean storageAvailable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // Track positions only line up with the player when the service holds this
                    // playlist; otherwise a placeholder from AudioItem.empty() stands in for the
                    // current item.
                    boolean samePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation at each track, so a replaced or stopped
                    // task ends early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A record marked finished whose file cannot be confirmed, because
                                // storage is unavailable or the file is gone, is marked
                                // unfinished. For example, with storage not available every
                                // finished record in the playlist is reset.
                                if (cacheItem.finished && !(storageAvailable && activity.cacheFileExists(cacheService, uri))) {
                                    cacheService.setFinished(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading only when downloads are allowed
                                // and the track is a downloadable file rather than a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the player's current track is moved to STOPPED, so at most
                                    // the current row shows as active.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // record as it is; any playing or paused state marks the pass as
                            // changed.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the finished flags are checked against the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).finished
                                    && !(storageAvailable && activity.cacheFileExists(cacheService, uri))) {
                                cacheService.setFinished(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                // Without a playlist or a bound cache service nothing is checked, and no rebind
                // follows.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; a cancelled task skips the rebind, as does a pass that changed
         * nothing.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The runnable flips the current time label between visible and invisible on each run,
     * starting with invisible, so repeated runs by the BlinkTimer make it blink; start and stop
     * calls elsewhere control when it runs.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        private boolean blinkOn = false;

        @Override
        public void run()
        {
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
     * The playlist is published in the manager's static slot before the SAVE request is sent,
     * because the request carries only the file name and the manager writes whatever playlist that
     * slot holds.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.action.SAVE", null, this, Audio292433_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292433_playlist.json");
        Audio292433_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping the player's position where it can be found.
     * A service holding a playlist that matches neither the current nor the new one keeps it, and
     * nothing is handed over. Otherwise the current index is carried over: the service's own index
     * when it still points at the service's current item, else that item looked up in the new
     * playlist by item and then by uri. The player state is also copied onto the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, a service index of 3 whose item is not the playing item falls
                    // back to the lookup; if the playing item is at position 5 of the new
                    // playlist, 5 becomes its current index, and if neither lookup finds it, -1
                    // fails isValidIndex and the index is left alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist skips the checks above and simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to read the saved playlist file. maxAge is in milliseconds; callers pass 0
     * or TimeUnit.DAYS.toMillis(1), which is 86,400,000. The manager replies with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.action.LOAD", null, this, Audio292433_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292433_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the current modes and this class name, publishes it in the
     * manager's static slot, and passes the resource ids of the track arrays so the manager fills
     * and saves it. The reply is PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until
     * one arrives.
     */
    private void expandPlaylist()
    {
        // The intent uses the application context rather than the activity.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292433_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292433/playlist_775021_703316_292433";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        final Playlist playlist = expander.build();
        // The manager expands the playlist found in this slot, so it must be set before the
        // service is started.
        Audio292433_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292433_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292433_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292433_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292433_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292433_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * With the item present, its action view becomes the indeterminate progress layout and the
     * request is done, so the flag is cleared.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // onCreateOptionsMenu sets this field and starts the animation
            refreshAnimating = true;
        }
    }

    /**
     * A null action view restores the plain refresh icon; the flag is cleared either way so a menu
     * created later does not restart the spinner.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so the RecyclerView
     * keeps its adapter. Does nothing before onCreate has found the RecyclerView.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio292433);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The list scrolls back to the row saved by savePlaylistPosition, defaulting to the
            // top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A waiting refresh starts track 0 when the service is stopped, or is paused on a
            // different playlist; a player paused on this playlist is left paused. The flag clears
            // either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                         || (audioService.isPaused() && !sameTracks)) {
                    // begin playing item 0
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }

            // The new playlist's rows get their cache states
            startCacheTask();
        }
    }

    /**
     * Runs the PlaylistCacheTask over the playlist, replacing one that is still running.
     */
    private void startCacheTask()
    {
        // Before the cache service connects there is nothing to check; onServiceConnected calls
        // this again once it can.
        if (playlist == null || cacheService == null) {
            return;
        }
        if (cacheTask != null) {
            // cancel(true) may interrupt the running pass, and a cancelled AsyncTask never
            // delivers onPostExecute, so the old pass cannot rebind the list after the new one
            // starts.
            cacheTask.cancel(true);
        }
        // An AsyncTask instance can run only once, so every pass needs a new task.
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up on every call, because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only the player of this activity's playlist enables the bar; for any other state it
            // is shown disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled here only when its view has not yet been found, which is
                    // the case after onStop or playTrackAt cleared the reference.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update with current position
                    int pos = audioService.getPosition();
                    // The service reports -1 when it has no position, which is shown as 0:00 at
                    // the start of the bar.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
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

                    // Progress polling starts only while audio plays; progressUpdater then
                    // re-posts itself once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this playlist;
                        // programmatic progress updates arrive with fromUser false and are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons follow the service's real state whenever the bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing service for another playlist counts as not playing here, so this screen keeps
        // offering play.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run copies the service position into the bar and label, then re-posts itself
            // after 1000 ms while the service plays, so the chain ends by itself once playback
            // stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // A position of -1 is passed as is; SeekBar clamps it to its minimum, and
                        // the label shows 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void playTrackAt(int position)
    {
        if (playlist != null) {
            // The index is set on the playlist before anything else, so the selection moves even
            // when no adapter item is found and nothing starts.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        // The item comes from the adapter, so this needs the RecyclerView from onCreate; a missing
        // adapter or item means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist without auto-play, and the play intent names the
                // track position to start.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);

                startService(intent);

                // The title view reference is dropped so the next setTrackTitle finds the view
                // again.
                trackTitleView = null;
                // When not yet bound, the same play intent binds the service and serviceStarted
                // stops onStart from binding a second time; when bound, the seek bar is refreshed
                // at once.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Builds share text from a track's fields. Title, artist, album and year each count only when
     * non-empty, and the extras follow the title in parentheses; for example title "Intro", artist
     * "Band", album "Live" gives "Intro (Band, Live)". A remote item appends a space and its uri.
     * Without a title the uri alone is used, or an empty string. The result is always wrapped in
     * the listening_to string.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";

        if (item != null) {
            // current title
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                String infoText;
                boolean wantArtist = artist != null && artist.length() > 0;
                boolean wantAlbum = album != null && album.length() > 0;
                boolean wantYear = year != null && year.length() > 0;
                if (wantArtist || wantAlbum || wantYear) {
                    infoText = title + " (";

                    if (wantArtist) {
                        infoText += artist;

                        if (wantAlbum) {
                            infoText += ", " + album;
                        }

                        if (wantYear) {
                            infoText += ", " + year;
                        }
                    } else if (wantAlbum) {
                        infoText += album;

                        if (wantYear) {
                            infoText += ", " + year;
                        }
                    } else if (wantYear) {
                        infoText += year;
                    }

                    infoText += ")";
                } else {
                    infoText = title;
                }

                if (item.isRemote()) {
                    String uri = item.uri;

                    if (infoText.length() > 0) {
                        infoText += " ";
                    }

                    infoText += uri;
                }

                text = infoText;
            } else {
                // without a title, fall back to the uri
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }

        // message should be a listening to string
        return getString(R.string.listening_to, text);
    }

    private void setTrackTitle(String text)
    {
        // The text is stored even when no title view exists yet, so the saved state and the
        // Stopped handling still know what was shown.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily and cached; onStop and playTrackAt clear the title
        // reference, so it is found again later.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * False when the service is unknown, this activity has no playlist, or the service plays a
     * different playlist; every receiver branch and the seek handling depend on this test.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The first visible row and the current track are committed before the activity leaves the
        // foreground.
        savePlaylistPosition();

        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        // Called after onStop, right before onStart. This only happens if the app was previously stopped and is now
        // being brought back into the foreground
        super.onRestart();

        // Only an expandable playlist is refreshed on return: a playlist last left EXPANDED is
        // expanded again, one left SAVED is reloaded if its file is at most a day old, and any
        // other status leaves the list as it is.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio292433_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Called by the system after onStart / before onResume, only if there was a prior instance
        // to restore. onCreate is called whether there was a prior instance or not. Use either this
        // or onCreate to restore state - this is handy if you want to use different code depending
        // on whether there's a prior instance to restore
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Called after onRestoreInstanceState, onRestart, or onPause.
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are read back in onCreate and must match exactly.
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is stored and onCreate defaults to 0.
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

        // Saved under a different key name than the field; onCreate reads the same key back into
        // refreshAnimating.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds the audio service and creates it if needed. serviceStarted is set
        // first so a second onStart before the connection arrives does not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, when its field is null; onStop unregisters
        // it and clears the field, which lets the next onStart register again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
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

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292433.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The cache service keeps each track's cache state; onStop unbinds it.
        if (!cacheServiceBound) {
            // The flag is set when the bind is requested, so onStop unbinds even if the connection
            // has not arrived yet.
            cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Cache status, download and deletion broadcasts rebind the list through
        // AudioCacheServiceReceiver.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        // Brings the controls up to date with whatever service reference is already held; the
        // connection callback refreshes them again once bound.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on the way out, unless the manager is still saving or
        // expanding, in which case it will save itself.
        if (playlistExpandable) {
            boolean busy = Audio292433_PlaylistManager.isSavingOrExpanding(this);
            if (!busy) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before the cache service is unbound below, so it does not
        // start another pass over a service that is going away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears serviceStarted too, so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // cacheService is nulled after unbinding, which makes the cache menu actions fall back to
        // start intents and stops startCacheTask from running.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // A spinner still running would otherwise come back from refreshAnimating when the menu is
        // recreated; hiding it also clears that flag.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // An info lookup still running is cancelled, and the pending item is forgotten.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        // The service reference is dropped only here, so it outlives onStop's unbinding until the
        // activity is destroyed.
        audioService = null;

        // The blink timer holds this activity until it is stopped.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Answered by the shared static helper for this activity with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Don't check intent for parent activity for non-details activities
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item is kept and remembered only when the playlist is expandable; a spinner
        // requested before the menu existed starts now through showRefreshItem.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater with a false flag to the base class's three-argument version of this
        // method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored mode each time the menu opens; the
        // default label sits before SHUFFLE, so an unlisted shuffle mode checks the "on" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode != null) {
                    int shuffleModeItem;
                    switch (mode) {
                        default:
                        case SHUFFLE:
                            shuffleModeItem = R.id.shuffle_mode_on;
                            break;

                        case SEQUENTIAL:
                            shuffleModeItem = R.id.shuffle_mode_off;
                            break;
                    }

                    MenuItem item = submenu.findItem(shuffleModeItem);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }

        // Repeat works the same way, with OFF as the default entry.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                if (mode != null) {
                    int repeatModeItem;
                    switch (mode) {
                        case OFF:
                        default:
                            repeatModeItem = R.id.repeat_mode_off;
                            break;

                        case ONE_TRACK:
                            repeatModeItem = R.id.repeat_mode_single;
                            break;

                        case ALL_TRACKS:
                            repeatModeItem = R.id.repeat_mode_all;
                            break;
                    }

                    MenuItem item = submenu.findItem(repeatModeItem);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for handled items; the shuffle items set it false after acting, so the base
        // class also sees them.
        boolean handled = true;

        switch (item.getItemId()) {
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is expanded again.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes to the service's stop action; without a service
                    // nothing happens.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only when a playlist exists; otherwise the item falls
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // While the service has a track, the share text is its now-playing text, skipped
                // when that equals "no track", followed by the uri of a remote item. Without a
                // service track, the selected playlist item supplies the text, and as a last
                // resort the app name does.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String uri = currentItem.uri;

                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // message should be a listening-to string
                    text = getListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // The menu item id carries the list position and the group id picks the action, matching
        // what onCreateItemContextMenu adds; an id of -1 is passed to the base class.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Deletes a track's cached file, directly when the cache service is bound and by a
                // DELETE intent to the cache service when it is not.
                case 19: {
                    if (playlist != null) {
                        AudioItem record = playlist.getItem(index);
                        if (record != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(record.uri);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", record.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-live track; the intent path marks it for AUTOPLAY,
                // and the direct call passes true as its last argument.
                case 11: {
                    if (playlist != null) {
                        AudioItem record = playlist.getItem(index);
                        if (record != null && record.isDownloadable() && !record.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(record.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", record.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Both groups play the track at the position held in the item id.
                case 14:
                case 15: {
                    // the item id contains the position in the list
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Groups 1, 2 and 3 set a ringtone, notification or alarm sound. The group number
                // doubles as the permission request code that onRequestPermissionsResult maps back
                // to a RingtoneManager type, and the position travels in pendingTrackIndex.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Shares the chosen track's listening text through ACTION_SEND; a missing playlist
                // or item shows a toast instead of a chooser.
                case 4: {
                    if (shareEnabled) {
                        String text;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                text = getListeningText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                }
                // Downloads like the group above but without autoplay, both in the direct call and
                // in the intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem record = playlist.getItem(index);
                        if (record != null && record.isDownloadable() && !record.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(record.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", record.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; with it unbound the request is
                    // dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem record = playlist.getItem(index);
                        if (record != null) {
                            cacheService.cancelDownload(record.uri);
                        }
                    }
                    break;
                }
                case 16: {
                    // Pauses only when this row is the current track of the playlist the service
                    // is playing; any other row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        if (same) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    // Stops under the same condition as the pause branch above.
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        if (same) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // Rewinds a track: the current track of the playing playlist is sought to 0
                    // and its cached progress is reset, while any other row only has its cached
                    // progress reset. With no cache service for another row nothing changes and no
                    // rebind happens.
                    if (audioService != null && playlist != null) {
                        boolean changed = true;
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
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
                }
                case 6: {
                    // Remembers the track and shows the progress dialog (id 3); onPrepareDialog
                    // for that dialog starts the actual lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Every entry uses the list position as its item id and a group id that
        // onContextItemSelected maps back to an action; an invalid position yields an empty menu.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs a telephony radio as well as the flag; the
                // notification, alarm and share entries need only their flags.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled each time it is shown from the trackInfo fields; nothing is
        // filled unless showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView;
                View line;
                View heading;

                // A title is always shown, falling back to a "no title" string.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream statistics and description each follow the same
                // pattern: heading, divider and text show together when the value is non-empty and
                // hide together otherwise.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the description text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The progress dialog starts the lookup each time it is shown, choosing the source by
            // item kind; the result comes back through showTrackInfo or the Audio292433 callback
            // classes.
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    // stream
                    boolean newHtml = isNewHtml(audioItem.uri);
                    // A live stream's metadata is fetched over the network unless its uri equals
                    // lastBadHtml, in which case the dialog shows at once with empty stream info.
                    if (newHtml) {
                        pendingInfoItem = audioItem;

                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio292433_StreamInfoListener(this, audioItem));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    // not a stream
                    pendingInfoItem = audioItem;

                    // Assets and other non-stream files report through the same callback object.
                    TrackInfoCallback assetInfoListener = new Audio292433_TrackInfoCallback(this, audioItem);

                    boolean isAsset = audioItem.isAsset();
                    if (isAsset) {
                        AssetInfoTask assetTask = new AssetInfoTask(assetInfoListener);
                        infoTask = assetTask;

                        // Assets are opened as file descriptors from the APK; for example, a
                        // folder "music" and file "intro.mp3" give the path "music/intro.mp3", and
                        // an empty or missing folder uses the file name alone.
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + filename;
                            } else {
                                assetPath = filename;
                            }

                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the pending task and item are cleared before the dialog,
                            // with the item's own fields and no tags, is posted.
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio292433_TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Any other track is read from its uri by StreamMetadataTask.
                        StreamMetadataTask metadataTask = new StreamMetadataTask(assetInfoListener);
                        infoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item to look up, the dialog is removed through the handler rather than
                // while it is being prepared, with the toast.
                if (handler != null) {
                    handler.post(new Audio292433_TrackInfoErrorToast(this));
                }
            }
        }
    }

    private void savePlaylistPosition()
    {
        // Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
        // player state and current index, all in the activity's private preferences.
        if (layoutManager != null) {
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newIndex == RecyclerView.NO_POSITION) {
                newIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", newIndex);
                    if (playlist != null) {
                        if (playlist.playerState != null) {
                            edit.putString("playerState", playlist.playerState.name());
                        }
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and pick the ringtone type;
     * pendingTrackIndex holds the list position. The pending fields are reset after any
     * result, including other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        // An empty result array counts as a denial, as does any value other than
        // PERMISSION_GRANTED.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing both fields ends the pending request whatever the outcome.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The permission is re-checked on return: if now granted and a request is still pending,
        // the flow moves on to the storage permission; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int theme)
    {
        // A swatch of -1 leaves the controls bar color unchanged; the theme value is always passed
        // on to applyThemeColors.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(theme);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio292433_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        // The layout holds the RecyclerView, the controls stub and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292433_activity_title);

        // The transport controls are inflated from a ViewStub. setInflatedId(-1) passes
        // View.NO_ID, so the inflated layout keeps the id it declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();

            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once here and given this activity as click handler; onClick tells
        // them apart by view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout when the
        // adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // With a saved state the dialog fields, status text and menu flags are restored from the
        // keys written in onSaveInstanceState.
        boolean stateSet = savedInstanceState != null;
        boolean serviceStateSet = false;
        if (stateSet) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a track info lookup was running when the activity was
            // destroyed.
            serviceStateSet = pendingInfoItem != null;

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

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(("NeedRefreshAction"));
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The refresh request never survives recreation.
        pendingRefresh = false;
        // The playlist source depends on the manager. When it is idle, an expandable playlist is
        // loaded from its saved file, with the answer arriving through PlaylistManagerReceiver,
        // which onStart registers; a fixed playlist is built from the resource arrays here. When
        // it is still loading or expanding, its broadcast will deliver the playlist instead.
        boolean expanding = Audio292433_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio292433_track_types, R.array.Audio292433_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;

                // With the info dialog up or a lookup pending, a max age of zero is passed;
                // otherwise a saved file up to one day old is accepted.
                if (showingTrackInfo || serviceStateSet) {
                    // forces load of existing if any
                    maxAge = 0;
                } else {
                    maxAge = TimeUnit.DAYS.toMillis(1);
                }

                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built at once from the resource arrays, with the stored
                // modes and this class name, and is shown without any service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio292433/playlist_775021_703316_292433";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio292433_track_files,
                        R.array.Audio292433_track_titles,
                        R.array.Audio292433_track_descriptions,
                        R.array.Audio292433_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // A restored instance already has these flags from its saved state; a fresh one works
            // them out from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292433_track_types,
                        R.array.Audio292433_track_files);
                needRefreshAction = playlistExpandable;
            }

            // still expanding/saving
            if (Audio292433_PlaylistManager.isExpanding(this)) {
                // The spinner shows while an expansion from an earlier instance is still running.
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load an ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // so we can tell whether the display is rotated or not
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is stored in displayRotation, which keeps -1 when no display is returned.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme rather than from a
        // palette swatch.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int toolbarTheme)
    {
        // With -1 the primary color is the text color of the toolbar theme, and it stays unchanged
        // when that theme attribute does not resolve; any other value is used as the color
        // directly.
        if (toolbarTheme == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            primaryColor = toolbarTheme;
        }
        // The indicator color starts equal to the primary color and becomes its inactive variant
        // when the toolbar theme resolves.
        iconColor = primaryColor;

        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), primaryColor);
        }

        // Play, pause, previous, next and the time labels use the primary color; the shuffle and
        // repeat indicators use the inactive color until their mode turns them on.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // make sure the service has the latest playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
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
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the playlist's selection moves and the list rebinds, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // update preference-based playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // update preference-based playlist
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // False for a null uri or for one equal to lastBadHtml; callers pass a track uri.
        return html != null && !html.equals(lastBadHtml);

    }

    private boolean cacheFileExists(AudioCacheService service, String uri)
    {
        // False for a missing service or an empty uri; otherwise checks the file at the path the
        // cache service gives for that uri.
        return service != null && uri != null && uri.length() > 0
                && new File(service.getPath(uri)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched; other ids go
        // to the base class.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Both OK and cancel clear the flag and remove the dialog, so a closed dialog
                    // is not restored on recreation.
                    showingTrackInfo = false;
                    // The next track's info gets a fresh dialog.
                    removeDialog(2);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                    removeDialog(2);
                }
            }).create();
        } else if (id == 3) {
            ProgressDialog progressDialog;
            dialog = progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the lookup and forgets its item; the
                    // dialog is removed only when a lookup was still running.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;

                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * even when a lookup result arrives from a worker thread.
     */
    private final Handler handler = new Handler();

    /**
     * Gives the display name of a RingtoneManager type for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String text;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for the ringtone type the device has telephony. The first
     * failed check shows a matching toast; when all pass, SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * request is the action group (1 ringtone, 2 notification, 3 alarm) and trackIndex is the list
     * position. Both stay pending while the storage permission is asked for. When the permission
     * is already granted, the sound is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int request, int trackIndex)
    {
        // Both values are stored first, since the rationale dialog and the permission result read
        // them back later.
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, a confirm dialog explains the
            // storage need first; its OK requests the permission with the pending group as request
            // code, and cancel or dismissal drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        ActivityCompat.requestPermissions(Audio292433.this,
                                                permissions, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation is needed, we can request the permission
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The request code is the group number, which onRequestPermissionsResult maps to a
                // ringtone type.
                ActivityCompat.requestPermissions(this, permissions, request);
            }
        } else {
            // With the permission already granted, the sound is set at once from the pending
            // fields; any group other than 1, 2 or 3 does nothing.
            switch (pendingPermissionRequest) {
                case 1: {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then explains why the settings permission is needed; OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the request from there. Cancel or dismissal clears both pending fields.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex)
    {
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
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
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; the toast is created once with empty text and then
        // re-texted for each message.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so it tells them apart by the which argument:
        // BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for cancel.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences plprefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (plprefs != null) {
            // Reads "PLAYLIST_MODE" with SEQUENTIAL as default. valueOf throws rather than
            // returning null, so the fallbacks below apply only when no preferences object is
            // returned.
            String modeStr = plprefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeStr);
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

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE tints the current icon with the primary color; any other mode restores the
            // plain shuffle icon in the inactive color.
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    Drawable disabledIcon = getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(disabledIcon);
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The activity's playlist takes the mode and is reshuffled when shuffle turns on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's copy takes the same mode; it is reshuffled only when hasSameOrder does not
        // already report the activity playlist's order, so a shared or matching playlist is not
        // shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean duplicate;
                if (playlist != null) {
                    duplicate = servicePlaylist.hasSameOrder(playlist);
                } else {
                    duplicate = false;
                }
                if (!duplicate) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored so getShuffleMode, and later sessions, see it.
        SharedPreferences plprefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (plprefs != null) {
            SharedPreferences.Editor edit = plprefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences plprefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (plprefs != null) {
            // Reads "REPEAT_MODE" with OFF as default; as with shuffle, the fallbacks apply only
            // when no preferences object is returned.
            result = Playlist.RepeatMode.valueOf(plprefs.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            Drawable disabledDrawable;
            // OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
            // in the primary color, and ALL_TRACKS the plain repeat icon in the primary color.
            switch (mode) {
                case OFF:
                default:
                    disabledDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(disabledDrawable);
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    disabledDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatView.setImageDrawable(disabledDrawable);
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    disabledDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(disabledDrawable);
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode reaches the service, the activity's playlist, the indicator and preferences, in
        // that order; a toast follows when a message is given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences plprefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (plprefs != null) {
            SharedPreferences.Editor edit = plprefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returns false for the custom window color setting of the base class.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Returns true, so the base class sets up the toolbar for this screen.
        return true;
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the dialog's progress ends.)
     */
    void clearTrackInfoTask()
    {
        infoTask = null;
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
        pendingInfoItem = null;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
    {
        // The task and pending item are cleared at once on the calling thread; the dialog work is
        // posted to the UI thread.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is filled and shown.
                    removeDialog(3);

                    final String sep = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by reference. An empty result shows only the
                    // item title and blank stream statistics.
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {

                        String title = trackInfo.getSongTitle();
                        if (title.length() > 0) {
                            // A non-empty song title goes below the item title after a blank line;
                            // for example "Station" and "Tune" give "Station", the line separator
                            // twice, then "Tune".
                            Audio292433.this.trackInfoTitle = audioItem.title + sep + sep + title;
                        } else {
                            Audio292433.this.trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero online value counts as online.
                        boolean online = trackInfo.online != 0;
                        String onlineStatus;
                        if (online) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }

                        int currentListeners = trackInfo.currentListeners;
                        int uniqueListeners = trackInfo.uniqueListeners;
                        int peakListeners = trackInfo.peakListeners;
                        int maxListeners = trackInfo.maxListeners;
                        int bitrate = trackInfo.bitrate;

                        // The stream statistics become one line each: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        StringBuilder sb = new StringBuilder();
                        sb.append(onlineStatus).append(sep);
                        sb.append(getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners)).
                                append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners, peakListeners)).append(sep);
                        sb.append(getString(R.string.metadata_max_listeners, maxListeners)).
                                append(sep);
                        sb.append(getString(R.string.metadata_bitrate, bitrate));

                        Audio292433.this.trackInfoShoutcast = sb.toString();
                    } else {
                        Audio292433.this.trackInfoTitle = audioItem.title;
                        Audio292433.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blank for this result, the description comes from
                    // the item, and the dialog opens scrolled to the top.
                    Audio292433.this.trackInfoArtist = "";
                    Audio292433.this.trackInfoAlbum = "";
                    Audio292433.this.trackInfoYear = "";
                    Audio292433.this.trackInfoDescription = audioItem.description;
                    Audio292433.this.trackInfoScrollY = 0;
                    Audio292433.this.showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
}
