/*
 * Runs a playlist screen: a RecyclerView of tracks above a bar of play, pause, previous, next,
 * shuffle and repeat controls, backed by a bound AudioService for playback and a bound
 * AudioCacheService for each track's cache record. The list is built either straight from resource
 * arrays or by the Audio292521_PlaylistManager service, which gets LOAD, EXPAND or SAVE intents,
 * replies by broadcast, and hands the list over through its static current playlist rather than in
 * the intent. Player and cache broadcasts are received only between onStart and onStop, and
 * broadcasts, seeks, previous and next act on the player only while it holds this same list.
 * Repeat and shuffle choices persist in shared preferences and override what a loaded list
 * carries. Long-press menus set ringtones through SetRingtoneService after a write-settings and
 * storage permission chain, share text, manage cached downloads and open a track info dialog
 * filled by background metadata tasks.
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so row taps reach playTrackAt and long presses reach
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio292521 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sShowTrackInfoEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Tints for the control icons and time texts. applyThemeColors overwrites both at the end of
     * onCreate and again from onToolbarSwatchReady, so these starting values only hold until the
     * first of those calls.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * Background of the controls bar, set only through setToolbarColor when the toolbar swatch
     * arrives.
     */
    private int toolbarColor;
    /**
     * -1 marks it unset; onCreate fills it once from AppInfo.getAppNameResId, and both share paths
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int defaultColor = -1;

    /**
     * Gates for the context-menu ringtone, notification and alarm entries: onCreateItemContextMenu
     * adds an entry only when its gate is true, and onContextItemSelected acts on it only under
     * the same gate.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    /**
     * shareEnabled gates the share entry of the long-press menu; showShareAction decides whether
     * onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean shareEnabled = true, showShareAction = true;

    /**
     * The list this screen shows and edits. It is null until it is built in onCreate or delivered
     * by a playlist manager broadcast, so most methods check it, and it is replaced by the
     * player's own instance when both hold the same list.
     */
    private Playlist playlist;
    /**
     * isServiceBinding keeps onStart from issuing a second bindService while one is pending;
     * isServiceBound is set on connection. onStop clears both after unbinding. isCacheServiceBound
     * is set before the cache bind and cleared in onStop.
     */
    private boolean isServiceBound = false, isServiceBinding = false, isCacheServiceBound;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder when the player connects, so it is null before that and after
     * onDestroy; callers test it before use.
     */
    private AudioService audioService;

    /**
     * Cached lazily by setTrackTitle, setCurrentTimeText and setTotalTimeText on first use, so a
     * missing view makes those setters do nothing rather than fail.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * startProgressWhenReady records a refresh spinner asked for before the options menu exists,
     * and onCreateOptionsMenu replays it; needRefreshAction decides whether the menu keeps the
     * refresh item at all. Both survive recreation through the instance state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * Looked up again by updateSeekBar on every call, because onStop drops the reference.
     */
    private SeekBar seekBar;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null
     * and onStop unregisters and nulls it, so a repeated onStart never registers one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Last text put on the title line, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a stop or empty
     * now-playing text blanks the title.
     */
    private String statusText;
    /**
     * Obtained from the cache binder on connection; nulled on disconnect and in onStop, which also
     * stops startCacheSyncTask from running.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheObserver;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built in
     * place; onRestart reloads and onStop saves the list only in that case.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the next player connection or adapter refresh starts the first track and clears
     * the flag, so the restore happens once.
     */
    private boolean pendingScrollRestore;

    /**
     * At most one sync runs at a time: startCacheSyncTask cancels the previous task before
     * starting another, and onStop cancels and forgets it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask() {
        // Without both a list and the bound cache service there is nothing to reconcile; the cache
        // connection callback and refreshPlaylistAdapter call this again once the missing part
        // arrives.
        if (playlist == null || audioCacheService == null) {
            return;
        }
        if (cacheSyncTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an outdated run
            // cannot redraw the list with stale results.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // doInBackground reads the list and both services through this reference, taking one
        // snapshot of each at the start of the run.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved while the dialog is showing and re-applied by a
     * posted scrollTo after the description is filled.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; a null or empty value hides that section's heading, line and
     * text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * restarts the fetch with a max playlist age of 0; it is cleared when the fetch finishes,
     * fails or is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * The running metadata fetch; cancelled by the progress dialog's cancel and by onDestroy, and
     * cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask currentTask;
    /**
     * A live stream whose URI equals this value skips the network fetch and shows empty stream
     * info; it is saved and restored with the instance state under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Used when a permission is requested: the request code and the position
     * of the selected item.
     */
    private int pendingRequestCode = -1, pendingItemPosition = -1;

    /**
     * Assumed present in audio_main: onCreate and several handlers call methods on it without a
     * null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Alternates on every blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the track
     * info results, run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick that arrives before setCurrentTimeText has found the view changes nothing,
            // not even the blink phase.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the first tick hides the time and the second shows it, so
                // the text is visible on every second tick.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded once in onCreate from the default display.
     */
    private int lastRotation = -1;
    /**
     * One reused Toast: showToast replaces its text, so quick successive mode changes update one
     * message instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept; while null,
     * showRefreshAction records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Turns player broadcasts into UI updates. All four actions are ignored while the player holds
     * a different list, so playback started from another playlist screen does not move this
     * screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlaying = isPlayingCurrentPlaylist();
            if (!isPlaying) {
                return;
            }

            if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

                // A STATE extra that is missing or is not a PlaybackState name is ignored.
                AudioService.PlaybackState state;
                try {
                    // valueOf throws NullPointerException for a null name and
                    // IllegalArgumentException for an unknown one; both are RuntimeExceptions and
                    // are caught by the handler below.
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (RuntimeException e) {
                    return;
                }
                switch (state) {
                // updateSeekBar also posts progressUpdater while playing, which restarts the
                // once-a-second position refresh.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);

                    if (titleBlinker != null && currentTimeView != null) {
                        titleBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // The current time keeps blinking until a Playing, Preparing or Stopped broadcast
                // stops the blinker.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;

                // A new track is being prepared: the title takes the player's now-playing text and
                // the position display resets to zero before the duration is known.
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

                case Stopped:
                    // The reference is dropped in onStop, so a stop broadcast after a restart
                    // looks the bar up again.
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
                    // The title is blanked after a stop unless it already shows the no_track
                    // placeholder, which is kept so an empty list still says so.
                    if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Rows show each track's play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The current track's row follows the player's state
                startCacheSyncTask();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra carries the position in milliseconds, the same unit as the bar's max,
                // and defaults to 0 when missing.
                if (seekBar != null) {
                    int seekPositionMillisecs = intent.getIntExtra(
                            "com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPositionMillisecs);
                    setCurrentTimeText(TimeFormatter.format(seekPositionMillisecs));
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; a title arriving while the player
                // is stopped is blanked unless the placeholder is showing, matching the Stopped
                // case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState()
                        == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                // An error without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
     * ERROR actions.
     */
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
     * Reacts to the playlist manager's results. The list itself is read from
     * Audio292521_PlaylistManager.getCurrentPlaylist rather than from the intent, and a null there
     * leaves this screen's list unchanged.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the player is given the new list only if
                // it had no list or already held this screen's old one, so a player busy with
                // another screen's list keeps it.
                boolean queueFirstTrack = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist oldPlaylist;
                // The saved modes from preferences override whatever modes the loaded list
                // carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playOrder = loadShuffleMode();
                oldPlaylist = Audio292521_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // The field is assigned first, so syncServicePlaylist sees the parameter and
                    // this.playlist as one list when it carries the player's current track over.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writing the loaded list back also publishes it again as the manager's
                    // current playlist.
                    savePlaylist();

                    if (queueFirstTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // After a reload onto a paused player the current time resumes blinking,
                    // because no Paused broadcast will arrive for the state it is already in.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager has no usable saved list, the list is built again from the
                // track resources.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as PLAYLIST_LOADED, except that the list is not saved here and the
                // refresh spinner is hidden even when no list came back.
                boolean queueFirstTrack = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist oldPlaylist;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playOrder = loadShuffleMode();
                oldPlaylist = Audio292521_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (queueFirstTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING needs
                    // handling, which stops the spinner so the refresh can be tried again.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * player's state off the main thread, returning whether any record was changed so the list is
     * redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio292521 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            // Fields are read once; changes to them during the run are not seen until the next
            // sync.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if (playlist == null || cacheService == null) {
                return false;
            }

            // The two network flags are read once per run, so every track in one pass is judged by
            // the same settings.
            final boolean cacheEnabled = NetworkUtils.isCacheEnabled();
            final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

            boolean changed = false;

            // Without a bound player only the file check runs; no record is moved to playing,
            // streaming, paused or stopped.
            if (audioService == null) {
                int size = playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String fromUri = item.uri;

                    // Drop finished entries whose cached file is missing
                    if (cacheService.contains(fromUri)
                            && cacheService.getItem(fromUri).finished
                            && !(cacheEnabled && cacheService != null &&
                                    fromUri != null && fromUri.length() > 0 &&
                                    (new File(cacheService.getPath(fromUri))
                                            .exists()))) {
                        cacheService.setFinished(fromUri, false);
                        changed = true;
                    }
                }
                return changed;
            }

            // If the player holds another list, selectedItem is an empty item that matches no row,
            // so every PLAYING or STREAMING record in this list is set to STOPPED below.
            boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
            AudioItem selectedItem = playlistsEqual
                    ? audioService.getCurrentItem() : AudioItem.empty();

            int size = playlist.size();

            for (int i = 0; i < size; ++i) {
                if (isCancelled()) {
                    break;
                }

                AudioItem item = playlist.getItem(i);
                if (item == null) {
                    continue;
                }

                String fromUri = item.uri;
                // The player's current track is matched with AudioItem.areSame, not by index, so a
                // reordered or shuffled list still finds it.
                boolean isSelected = AudioItem.areSame(item, selectedItem);

                if (cacheService.contains(fromUri)) {
                    CacheItem cacheItem = cacheService.getItem(fromUri);
                    if (cacheItem.finished) {
                        // Drop finished entries whose cached file is missing
                        if (!(cacheEnabled && cacheService != null &&
                                fromUri != null && fromUri.length() > 0 &&
                                (new File(cacheService.getPath(fromUri))
                                        .exists()))) {
                            cacheService.setFinished(fromUri, false);
                            changed = true;
                        }
                    }

                    CacheItem.CacheState cacheState = cacheItem.state;
                    // Queued downloads are started from here when downloads are allowed, except
                    // for live streams and items that are not downloadable.
                    if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            cacheService.download(item.uri, false, false);
                        }
                    } else if (cacheState == CacheItem.CacheState.PLAYING ||
                            cacheState == CacheItem.CacheState.STREAMING) {
                        // A record still marked playing or streaming for a track that is not the
                        // player's current one is left over and becomes STOPPED.
                        if (!isSelected || !playlistsEqual) {
                            cacheService.setStatus(
                                    fromUri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }

                // The current track's record follows the player: STREAMING or PLAYING while
                // playing, PAUSED when paused, untouched when stopped. Each run during playback
                // reports a change, so the list is redrawn each time.
                if (isSelected && playlistsEqual) {
                    if (audioService.isPlaying()) {
                        if (audioService.isStreaming()) {
                            cacheService.setStatus(
                                    fromUri, CacheItem.CacheState.STREAMING);
                        } else {
                            cacheService.setStatus(
                                    fromUri, CacheItem.CacheState.PLAYING);
                        }
                        changed = true;
                    } else if (audioService.isPaused()) {
                        cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The view may be gone if the activity was torn down during the run, so the redraw is
            // skipped without it.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered for the cache service's status-change, downloaded and deleted actions; any of
     * them redraws every row, since the intent's contents are not read.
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
     * Bound from onStart and playTrackAt with BIND_AUTO_CREATE. On connection the service object
     * is taken from the binder, the bar and indicators are refreshed, and this screen's list is
     * reconciled with the player's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder holding a reference to the service; another
            // IBinder type fails the cast.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // isServiceBinding is left true here; onStop clears both flags together after
            // unbinding.
            isServiceBound = true;
            updateSeekBar();

            // A player already paused when this screen binds gets the blinking time, as a Paused
            // broadcast would give it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // service has no or empty playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // The pending restart runs only once both a list and the service exist, then the
                // flag is cleared.
                if (pendingScrollRestore) {
                    playTrackAt(0);
                    pendingScrollRestore = false;
                }
            }

            // The indicators are refreshed from preferences, which loadShuffleMode and
            // loadRepeatMode read first.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            isServiceBound = false;
        }
    };

    /**
     * Bound from onStart; the service object gives direct calls for downloads, deletion and
     * progress, while the intent fallbacks in onContextItemSelected cover the time it is not
     * bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            isCacheServiceBound = true;

            // The service is told this screen's cache file name, and the sync started next
            // reconciles whatever records it holds.
            audioCacheService.queueLoad("Audio292521_cache.dat");

            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Nulled so startCacheSyncTask and the context-menu handlers fall back to intents or
            // do nothing instead of calling a dead service.
            audioCacheService = null;
            cacheObserver = null;
        }
    };

    /**
     * Builds the controls, restores saved dialog and title state, then either requests a playlist
     * load, builds the list at once, or waits on a load or expansion already under way.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setToolbarTitle(R.string.Audio292521_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated bar keep the id from its own layout instead
        // of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The same fields are filled lazily by updatePlayPauseButtons, so a miss here is retried
        // there.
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

        ImageButton backButton = (ImageButton) findViewById(R.id.prev);

        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        boolean startMetadataTask = false;

        // A recreation that was showing or fetching track info sets startMetadataTask, which makes
        // the playlist request below ask for a max age of 0.
        if (savedState != null) {
            startMetadataTask = showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            // The item comes back as a parcelable; a non-null item means onPrepareDialog for
            // dialog 3 will start its fetch again.
            trackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startMetadataTask = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");

            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");

            // The restored title is put back on the view at once, before any player broadcast can
            // arrive.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh or recreated screen never starts with a pending restart of the first track.
        pendingScrollRestore = false;

        // If the manager is already loading or expanding, for example during a rotation mid-load,
        // no new request is sent; its broadcast will deliver the list.
        if (!Audio292521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio292521_track_types,
                    R.array.Audio292521_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A fresh start asks for a saved list no older than 86,400,000 ms; a recreation
                // that shows or fetches track info passes 0.
                long maxAgeMillis = showingTrackInfo || startMetadataTask ?
                        0 : (86400 * 1000); // 86400 secs = 24 hours

                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // A list that needs no expanding is built straight from the resource arrays, so no
                // broadcast is awaited and the adapter is set at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292521/playlist_775021_703316_292521";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio292521_track_files,
                        R.array.Audio292521_track_titles,
                        R.array.Audio292521_track_descriptions,
                        R.array.Audio292521_track_types);
                // The built list carries the stored modes and this class name before build is
                // called.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start works out expandability here; a recreation keeps the flags
            // restored from the saved state.
            if (savedState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio292521_track_types,
                        R.array.Audio292521_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            // An expansion still running after recreation shows the spinner, which
            // hideRefreshAction stops when PLAYLIST_EXPANDED or its ERROR arrives.
            if (Audio292521_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust music volume on this screen rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adHolder);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        // The base activity's onCreate calls this hook to install the layout before the views
        // above are looked up.
        setContentView(R.layout.audio_main);
    }

    /**
     * The guard used throughout: true only when the player holds a list that isSameAs this one;
     * false while either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With preferences present the mode always comes from REPEAT_MODE, defaulting to OFF, because
     * valueOf never returns null; the fallbacks run only if getSharedPreferences returned null. A
     * stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.jalrizo.bngjtdgjjdnme.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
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
     * Same rule as loadRepeatMode: with preferences present the stored PLAYLIST_MODE, default
     * SEQUENTIAL, always wins and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playOrder = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.jalrizo.bngjtdgjjdnme.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            playOrder = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Reposts itself every 1000 ms while the player is playing; the chain ends on the first run
     * after playback stops, and updateSeekBar starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the player reports no position, so the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the bar up on every call, because onStop drops the reference and the controls may have
     * been inflated after the last lookup.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the player holds this list; otherwise it is greyed so
            // drags cannot seek another screen's track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max and progress are both in milliseconds, e.g. a 3:30 track gives max
                    // 210000 and the label TimeFormatter.format(210000).
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the player only when the cached view was dropped,
                    // as playTrackAt does before starting a track.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalMs = audioService.getDuration();
                    if (totalMs != -1) {
                        setTotalTimeText(TimeFormatter.format(totalMs));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while the
                // player holds this list; the time label follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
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

                // The buttons follow the player's state on every refresh, not only on broadcasts.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, then restores the scroll
     * position and starts a cache sync for the new rows.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio292521));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Get last scroll position from preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // listIndex is written by saveListState in onPause and on refresh; e.g. a first
                // fully visible row of 12 reopens scrolled to row 12, and a missing key gives 0.
                int currentIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentIndex);
                }
            }

            // The pending restart plays the first track only if the player is stopped, or paused
            // on another list, so active playback is not interrupted.
            if (pendingScrollRestore && playlist != null && audioService != null) {
                boolean serviceIsCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrackAt(0);
                }

                pendingScrollRestore = false;
            }

            // The new playlist's rows get their cache states
            startCacheSyncTask();
        }
    }

    /**
     * Applies the order to both the activity's list and the service's list and persists it. The
     * service list is not shuffled again when hasSameOrder reports it is the same as the list just
     * shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode playOrder, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
            // A switch to SHUFFLE reshuffles the local list each time it is applied, including
            // from the menu when shuffle is already on.
            if (playOrder == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = playOrder;
            if (playOrder == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    // With no local list the player's list is shuffled on its own.
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(playOrder);

        // Saved under PLAYLIST_MODE in the shared AudioActivity file, which loadShuffleMode reads,
        // so the choice survives restarts and drives the next toggle.
        SharedPreferences prefs = getSharedPreferences(
                "com.jalrizo.bngjtdgjjdnme.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit writes to disk before returning.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the primary color; every other
     * mode resets the shuffle icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playOrder) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playOrder) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon
            // in the primary tint, and ALL_TRACKS the plain icon in the primary tint.
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The player gets the mode through its setter, then the local list, the icon and the
     * REPEAT_MODE preference follow; a null or empty message shows no toast, which is how the
     * options-menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.jalrizo.bngjtdgjjdnme.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Marks the row current locally, hands the whole list to the player and starts it at that row;
     * e.g. tapping row 3 sends TRACK_INDEX 3 with startIndex 0.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter lookup doubles as a range check: an index it cannot resolve stops here after
        // only the local index has changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio292521.this, audioService.getClass());
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar fill the title from the
            // player's now-playing text.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and the connection
            // callback refreshes the bar; otherwise the bar is refreshed now.
            if (!isServiceBound) {
                isServiceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The passed flag counts only when the player holds
     * this list, so playback from another screen shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the player, registers the three broadcast receivers, binds the cache service and
     * registers its receiver; onStop undoes each step in the same order.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!isServiceBound && !isServiceBinding) {
            isServiceBinding = true;

            // The START action with player type 0 only binds; playback is started separately by
            // the play intents.
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null,
                    Audio292521.this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        // Bind the cache service, which keeps each track's cache state
        if (!isCacheServiceBound) {
            // Set before binding, as for the player; onStop clears it after unbinding.
            isCacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            // Status changes, finished downloads and deletions all redraw the rows through
            // AudioCacheServiceReceiver.
            IntentFilter receiverFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            receiverFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            receiverFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, receiverFilter);
        }

        // Runs before the player connects, so on a cold start the bar is disabled until the
        // connection callback refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: EXPANDED re-expands the resources, SAVED
        // reloads with the one-day limit, and any other status leaves the current list.
        if (playlistIsExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio292521_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L); // 86400 secs = 24 hours
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so a process restart reopens near the same
        // row.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Saves the first fully visible row and the list's player state and current track into the
     * activity's own preferences, which is a different file from the shared AudioActivity
     * preferences that hold the modes.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so 0 is stored
            // instead.
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        if (playlist.playerState != null) {
                            editor.putString("playerState",
                                    (playlist.playerState).name());
                        }
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves an expandable list, stops the cache sync, unbinds the player, unregisters the
     * receivers and unbinds the cache; the view references are dropped so the next onStart looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the playlist file do not overlap.
        if (playlistIsExpandable && !Audio292521_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (isServiceBound) {
            unbindService(playerConnection);
            isServiceBound = false;
            isServiceBinding = false;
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
        if (isCacheServiceBound) {
            unbindService(cacheConnection);
            isCacheServiceBound = false;
            audioCacheService = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running after the activity is gone is cancelled so its result is not
        // delivered to a destroyed screen.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        // Stops the blink ticks so no runnable keeps touching the dead views.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * The keys mirror the reads in onCreate; the dialog's scroll offset is read only while the
     * info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key matches the read in onCreate, LastBad7Html, so the skipped-stream URI survives
        // recreation.
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedState.putString("StatusText", statusText);
    }

    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Always returns "audio_event".
     */
    static private String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Builds share text from an item; e.g. title "Song", artist "Band", no album, year "1999" on a
     * remote item with URI u gives "Song (Band, 1999) u" inside listening_to. A missing title
     * falls back to the bare URI with no extras.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;

        if (audioItem != null) {
            text = audioItem.title;
            if (text == null || text.length() == 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
        } else {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Only the three RingtoneManager types are mapped; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * True while the info dialog is shown; saved across recreation, and cleared by the dialog's OK
     * and cancel handlers.
     */
    boolean showingTrackInfo;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dialog 2 is the info sheet, filled from the trackInfo fields each time it is shown; dialog 3
     * is the progress dialog, and preparing it is what starts the metadata fetch, so a recreated
     * progress dialog fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section below (artist, album, year, stream statistics, description) shows its
            // heading, line and text when its field is non-empty and hides all three otherwise;
            // e.g. a stream, whose artist is set to "", shows no artist block.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View dividerLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.album_heading);
                dividerLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.year_heading);
                dividerLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.description_heading);
                dividerLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 needs trackInfoItem to be set before showDialog(3); a null item posts an
            // error toast instead.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream is fetched from the network unless its URI equals lastBadHtml,
                    // in which case the dialog opens at once with empty stream info.
                    if (isNewTrackHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        Audio292521_StreamInfoListener taskCallbacks = new Audio292521_StreamInfoListener(this, audioItem);

                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(taskCallbacks);
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;

                    Audio292521_TrackInfoCallback taskCallbacks =
                            new Audio292521_TrackInfoCallback(this, audioItem);

                    // Asset paths get the list's folder prefixed when one is set, e.g. folder
                    // "tracks" and URI "a.mp3" open "tracks/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskCallbacks);
                        currentTask = assetTask;

                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // The fetch state is cleared so a recreation does not retry, and the
                            // fallback is posted to the UI thread rather than run inside dialog
                            // preparation.
                            e.printStackTrace();

                            currentTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Audio292521_TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset, non-live items are read by StreamMetadataTask from their URI.
                        StreamMetadataTask remoteTask =
                                new StreamMetadataTask(taskCallbacks);
                        currentTask = remoteTask;

                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (uiHandler != null) {
                    // Posted rather than run directly, so the toast appears after dialog
                    // preparation has finished.
                    uiHandler.post(new Audio292521_TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole list to the player and starts it at the local current
                    // index, e.g. index 4 sends TRACK_INDEX 4; with no list it sends 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio292521.this, audioService.getClass());
                    intent.putExtra(
                            "com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio292521.this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio292521.this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // Audio service is playing this list? Use its method, rather than
                    // making changes to the client playlist.

                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio292521.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Otherwise only the local selection moves and the rows redraw; nothing starts
                    // playing until play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Audio service is playing this list? Use its method, rather than
                    // making changes to the client playlist.

                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio292521.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL is passed as the advance reason, as opposed to an automatic advance
                    // at the end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference rather than the list, so it stays correct
                // before any list exists.
                Playlist.ShuffleMode playOrder = loadShuffleMode();

                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Code 50 marks the return from the write-settings screen started in
        // requestWriteSettingsAndSetRingtone; the result code is not used and canWriteSettings is
        // checked directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission granted
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemPosition);
                }
            }
            else {
                // Permission not granted, clear pending requests
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Android 6.0+ needs permission to modify system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Records the type and row, then asks the user before opening the system write-settings
     * screen; a negative button or cancel clears the pending pair.
     */
    private void requestWriteSettingsAndSetRingtone(int ringtoneType, int itemPosition) {
        pendingRequestCode = ringtoneType;
        pendingItemPosition = itemPosition;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener diListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Launch the write settings screen for this app
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings screen on this app's own entry.
                    intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        };

        showConfirmDialog(message, diListener, cancelListener);
    }

    private void setRingtoneWithPermission(int ringtoneType, int itemPosition) {
        pendingRequestCode = ringtoneType;
        pendingItemPosition = itemPosition;
        // The storage-permission request code is the ringtone type itself (1, 2 or 3).
        // onRequestPermissionsResult maps it back, and pendingItemPosition holds the row until
        // the result arrives.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the request is made only after OK in the explanation dialog;
            // a negative button or cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener diListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio292521.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        };

                showConfirmDialog(message, diListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; the pending pair is
            // cleared afterwards because the request is complete.
            case 1:
                setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneOrSound(itemPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Checks run in order: storage mounted, a list, a valid row, not a live stream, and for a
     * ringtone a phone-capable device; only then is SetRingtoneService started with the item, the
     * list's folder and the type.
     */
    private void setRingtoneOrSound(int itemPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemPosition) ?
                        playlist.getItem(itemPosition) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                } else {
                    // Unable to get selected audioItem
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone entry is kept rather
     * than hidden.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Moves the player onto the given list while keeping its current track. The index carry-over
     * runs only when the player's list does not match this.playlist but isSameAs the parameter; if
     * it is neither, the method returns without handing the list over.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // this.playlist is the field and playlist the parameter; both callers assign the
                // field from the parameter first, so here they name the same list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's own index is trusted only if it points at the player's current
                    // item; otherwise the item is searched with indexOf, then by URI, so an item
                    // re-created by a reload is still found by its URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the list's current index
                    // as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so saveListState can store it with the current
                // track.
                playlist.playerState = audioService.getState();
            }
            // A player with no list at all also receives this one here.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The list travels through the manager's static current playlist, set before the service is
     * started so the SAVE action finds it; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.action.SAVE", null,
                Audio292521.this, Audio292521_PlaylistManager.class);
        saveIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292521_playlist.json");

        Audio292521_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * The manager decides whether the saved file is recent enough against the given age: 0 from a
     * recreation with track info, 86,400,000 ms otherwise.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.action.LOAD", null,
                Audio292521.this, Audio292521_PlaylistManager.class);
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292521_playlist.json");
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Publishes an empty list skeleton with the path, modes and class name, and passes the four
     * resource arrays in the intent for the manager to fill it; the intent asks the manager to
     * save after expanding, and the EXPANDED handler here does not save.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.jalrizo.bngjtdgjjdnme.Audio292521.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio292521_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292521/playlist_775021_703316_292521";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio292521_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292521_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292521_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292521_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292521_track_types);

        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292521_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, the ERROR_EXPANDING status or onStop hides it.
        showRefreshAction();
    }

    /**
     * Before onCreateOptionsMenu has set refreshMenuItem the request is remembered in
     * startProgressWhenReady and replayed there.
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
        // Cleared in both cases so a later onCreateOptionsMenu does not restart a spinner that was
        // already hidden.
        startProgressWhenReady = false;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, as the adapter may report for a row with no position, is ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the row; e.g. a long press on row 5
     * adds group 1 and 2 entries with id 5, and onContextItemSelected reads row 5 back from
     * getItemId.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Set the context menu's Header Title
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // Set the context menu's Header Title
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices with a phone, matching the check
                // in setRingtoneOrSound.
                if (hasCellularPhone()) {
                    contextMenu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The menu item id is the row set by onCreateItemContextMenu; -1 skips every case and
        // leaves the item to the base class.
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            switch (item.getGroupId()) {
            case 1:
                // handled is set even when the gate is off, so the base class never sees these
                // groups.
                if (ringtoneEnabled) {
                    // Android 6.0+ needs to be given permission to modify system settings
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemPosition);
                    }
                    else {
                        requestWriteSettingsAndSetRingtone(1, itemPosition);
                    }
                }
                handled = true;
                break;

            case 2:
                if (notificationEnabled) {
                    // Android 6.0+ needs to be given permission to modify system settings
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemPosition);
                    }
                    else {
                        requestWriteSettingsAndSetRingtone(2, itemPosition);
                    }
                }
                handled = true;
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemPosition);
                    }
                    else {
                        requestWriteSettingsAndSetRingtone(3, itemPosition);
                    }
                }
                handled = true;
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            // An empty share text falls back to listening_to with the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            // Unable to get selected audioItem
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Showing dialog 3 is what starts the fetch, because onPrepareDialog reads
                        // trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);

                    // Groups 11 and 12 both start a download of a downloadable, non-live track,
                    // through the bound cache service or an intent when it is unbound; they differ
                    // only in the last download argument and the AUTOPLAY extra, true here and
                    // false there.
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);

                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);

                    if (audioItem != null) {
                        // Deletion works through the bound service or, when unbound, a DELETE
                        // intent with the same URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case 14:
            // Both groups start playback at the row, the same path as a tap on it.
            case 15:
                playTrackAt(itemPosition);

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case 16:
                if (audioService != null) {
                    // Pause and stop are sent only when the row is the current track of the list
                    // the player holds.
                    boolean isCurrentPlaylist = playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPosition);
                    if (isCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio292521.this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case 17:
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPosition);
                    if (isCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio292521.this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;
                    Playlist audioPlaylist = audioService.getPlaylist();

                    // For the player's current track the player seeks to 0 and the cached progress
                    // resets; for any other row only the cached progress resets, and the rows
                    // redraw in both cases.
                    if (playlist.isSameAs(audioPlaylist) &&
                            playlist.isCurrentIndex(itemPosition)) {
                        isCurrentTrack = true;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(itemPosition), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(itemPosition), 0);
                        isCurrentTrack = true;
                    }

                    if (isCurrentTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            default:
                break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the re-expansion replaces the adapter's list, so
            // the refreshed list reopens at the same row.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share: {
            String text = "";

            // The player's now-playing text is preferred when it has a track, with a remote
            // track's URI appended; otherwise the local current item's text is used, and with
            // neither the app name.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        AppInfo.getAppName(this, defaultColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // handled stays false, so the base class also receives the shuffle items after the
            // mode is applied.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio292521.this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so the marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode playOrder = loadShuffleMode();
                int checkedItemId = playOrder == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem menuItem = modeMenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedItemId;
                switch (repeatMode) {
                case OFF:
                    checkedItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedItemId = R.id.repeat_mode_all;
                    break;

                default:
                    checkedItemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem menuItem = modeMenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins the share action or removes it, and keeps the refresh item only when the list can be
     * refreshed, replaying a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // Removing the item leaves refreshMenuItem null, which turns later spinner requests into
        // no-ops apart from the flag.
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
     * Starts the track info dialog about to show at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    void clearPendingItem() {
        trackInfoItem = null;
    }

    /**
     * Clears the fetch state at once and posts the dialog work to uiHandler, so results coming
     * from a background task still touch the views only on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        currentTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog and drops it, so a later showDialog(3) creates
                    // a fresh one.
                    removeDialog(3);

                    // An empty result is recognised by reference to StreamInfo.empty(). Only a
                    // real result adds the stream's song title and server statistics.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        String infoTitle = info.getSongTitle();
                        // A song title from the stream is added below the track title, e.g.
                        // "Radio" and "Tune" become "Radio", a blank line and "Tune".
                        if (infoTitle.length() > 0) {
                            trackInfoTitle = audioItem.title +
                                    newline + newline + infoTitle;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A nonzero online value is shown as online.
                        String status = info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        // The statistics text has five lines: online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = status + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +

                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +

                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +

                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // These fields are cleared so a previous track's values do not show;
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    // The flag and a zero scroll offset make the info dialog open at its top and
                    // be saved as showing.
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A null URI never counts as new, so it is never fetched.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch; dialog 2 is the
     * info sheet built around trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only acts while a fetch runs; once results have arrived
                    // currentTask is null.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
            // scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                            // The next track's info gets a fresh dialog.
                            removeDialog(2);
                        }
                    })

                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                            removeDialog(2);
                        }
                    })

                    .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292521_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The request code is the ringtone type from setRingtoneWithPermission and the row is the
     * stored pending position; a denial does nothing, and the pending pair is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The same click listener serves OK and Cancel and switches on the button it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener diListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, diListener)
                .setNegativeButton(android.R.string.cancel, diListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the color and paints the controls bar when it exists.
     */
    private void setToolbarColor(int swatchColor) {
        toolbarColor = swatchColor;
        LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
        if (controlBar != null) {
            controlBar.setBackgroundColor(toolbarColor);
        }
    }

    /**
     * -1 derives the primary tint from the toolbar theme's text color; any other value is the
     * primary tint itself. The secondary tint is the theme's inactive variant of the primary, or
     * equal to it when the toolbar theme attribute resolves to 0.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            swatchColor = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            // When the theme attribute resolves to 0, primaryColor keeps its earlier value.
            if (swatchColor != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, swatchColor));
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playButton, pauseButton;

        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView playText = (TextView) findViewById(R.id.track_title);
        if (playText != null) {
            playText.setTextColor(primaryColor);
        }

        TextView positionText = (TextView) findViewById(R.id.time_current);
        if (positionText != null) {
            positionText.setTextColor(primaryColor);
        }

        ImageView backButton = (ImageView) findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(primaryColor);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still holds the
     * latest title.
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

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and reused, so each new message replaces the
            // one showing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // A swatch of -1 leaves the bar color unchanged, while the title color is always applied
        // as the tint.
        if (swatchColor != -1) {
            setToolbarColor(swatchColor);
        }

        applyThemeColors(swatchTitleColor);
    }
}
