/*
 * Shows one audio playlist as a list with player controls, and drives two bound services: one
 * plays the tracks and one keeps each track's cache state. The playlist comes either straight from
 * resource arrays or, when it is expandable, from a playlist manager service that loads, expands
 * and saves it. Each result from the manager replaces the local playlist, is handed to the player
 * and is redrawn. Player state reaches the screen through broadcasts, a once-a-second position
 * poll and a background task that reconciles each row's cache record. Services and receivers are
 * set up in onStart and released in onStop.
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the control buttons and as the PlaylistAdapter's listener for row
 * taps and row long-press menus. Almost all of its state is read and written on the main thread.
 * The exception is CacheSyncTask, which reads the playlist and both service fields from a
 * background thread.
 */
public class Audio292522 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The file name under which the playlist manager loads and saves this playlist; loadPlaylist,
     * expandPlaylist and savePlaylist all pass it in their intents.
     */
    private static final String PLAYLIST_FILENAME = "Audio292522_playlist.json";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. It is passed as the maximum age when a saved
     * playlist is loaded. The exception is onCreate while track info is shown or being restored,
     * which passes 0 instead.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // A day
    /**
     * Handed to the cache service's queueLoad each time that service connects.
     */
    private static final String CACHE_FILENAME = "Audio292522_cache.dat";

    /**
     * These three values serve both as the pending ringtone type and as the request code of the
     * storage-permission request, so onRequestPermissionsResult can tell which sound to set. They
     * are not the same as the *_CODE values below.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSIONS_REQUEST_CODE = 3;

    /**
     * getTypeLabel matches these against the RingtoneManager type that setRingtone passes in; they
     * equal TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4).
     */
    private static final int RINGTONE_CODE = 1;
    private static final int NOTIFICATION_SOUND_CODE = 2;
    private static final int ALARM_SOUND_CODE = 4;

    /**
     * Request code of the system write-settings screen. When that screen returns with this code,
     * onActivityResult resumes the pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed showDialog / onCreateDialog / onPrepareDialog cycle: the filled-in track
     * info dialog, and the indeterminate progress dialog shown while the info is fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // Context menu groups
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The group id selects the action in onContextItemSelected, and the item id carries the
     * track's playlist position. Several of these groups are handled there as well as added in
     * onCreateItemContextMenu.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_STREAM = 11;
    private static final int CONTEXT_GROUP_CACHE = 12;
    private static final int CONTEXT_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int CACHE_GROUP_SHOW_CONTROLS = 14;
    private static final int CACHE_GROUP_SHOW_STATUS = 15;
    private static final int CACHE_GROUP_PAUSE = 16;
    private static final int CACHE_GROUP_STOP = 17;
    private static final int CACHE_GROUP_RESET = 18;
    private static final int CACHE_GROUP_DELETE = 19;

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String TRACK_INFO_SCROLL_Y_BUNDLE_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_BUNDLE_KEY = "LastBad7Html";
    private static final String TRACK_INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";

    /**
     * A named preferences file that holds the repeat and shuffle modes. The list scroll position,
     * player state and current track go to the activity's own getPreferences file instead, under
     * the keys that follow.
     */
    private static final String PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Bundle keys for the refresh-spinner state, the expandable flag and the title text, so these
     * survive recreation.
     */
    private static final String START_PROGRESS_WHEN_READY_BUNDLE_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED_BUNDLE_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";

    /**
     * Stays -1 until onCreate looks up the app name resource id. The share actions use it to name
     * the app when there is no track text.
     */
    private int appKey = -1;
    /**
     * The last text put into the title view by setTrackTitle. It is saved across recreation and
     * compared with the no-track string to decide whether a stopped player's title should be
     * blanked.
     */
    private String statusText;

    // Ringtone setting
    private int pendingRingtoneType = -1;
    /**
     * A value of -1 in both fields means no request is in flight. requestWriteSettings and
     * requestRingtone set them, and they are cleared whenever a request is granted, refused or
     * cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist on screen. Manager broadcasts replace it, and it can become the player
     * service's own instance when both hold the same tracks.
     */
    private Playlist playlist;

    // Services
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Null whenever the receiver is not registered; onStart creates it and onStop unregisters and
     * clears it.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Shared by all instances; isParentReachable is its only user here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false on every onPause.
     */
    private boolean retainingConfig;
    private Toast toast = null;
    /**
     * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu can
     * start the spinner once it has found the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * True when the track list comes through the playlist manager (load, expand, save) rather than
     * being built directly from resource arrays.
     */
    private boolean playlistExpandable;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * All of these start true and are checked both when the row menu is built and again when its
     * items are handled.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the share item in the options menu, as opposed to the per-track share entry.
     */
    private boolean shareMenuEnabled = true;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    // Playback control
    private CacheBinding cacheBinding;
    private AudioCacheService cacheService;
    /**
     * Set before bindService is called in onStart, not when the connection arrives, so a second
     * onStart does not bind again. onStop unbinds the service and clears the flag.
     */
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceStarting marks a bind that has
     * already been requested, so onStart does not request another before the connection arrives.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private SeekBar seekBar;
    private int swatchColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tints of the control icons. applyColorTheme replaces them from the toolbar theme or
     * the swatch foreground colour. Shuffle and repeat use inactiveColor while they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Track info
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is kept so that cancelling the progress dialog, or destroying the
     * activity, can cancel it.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    String trackInfoTitle;
    int trackInfoScrollY;
    /**
     * Written by TrackResultListener when a metadata fetch fails. volatile makes a write from any
     * thread visible to the main thread's reads in isNotLastBad.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up. It is saved so the dialog's contents and scroll position
     * come back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Registered in onStart for the cache service's status-change, downloaded and deleted
     * broadcasts, and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the one on screen, is
     * synced with the player and is drawn. A failed load starts an expansion instead, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decided before the local playlist is replaced. The player is repointed only if it
            // has no playlist or holds the same tracks as the old local one, so a different
            // playlist it is playing is left alone.
            boolean needsSync = false;
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        needsSync = true;
                    }
                }

                // Read while this.playlist is still the old instance, so any fallback inside these
                // getters uses the old playlist's modes.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands its result over through a static holder rather than the
                // intent. A null result leaves the screen as it was.
                Playlist playlist = Audio292522_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio292522.this.playlist = playlist;

                    // Apply the user's saved repeat and shuffle modes before showing the playlist.
                    Audio292522.this.playlist.repeatMode = repeatMode;
                    Audio292522.this.playlist.shuffleMode = shuffleMode;

                    // syncPlaylist may already have pointed the player at the new playlist. The
                    // needsSync step below does so again and also resets the start index.
                    syncPlaylist(Audio292522.this.playlist);

                    updatePlaylistView();
                    refreshIndicators();

                    // Hands the playlist, now carrying the saved modes, back to the manager to be
                    // saved.
                    savePlaylist();

                    if (needsSync) {
                        audioService.setPlaylist(Audio292522.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the player was already paused on this playlist, the elapsed time starts
                    // blinking, as it does on a Paused state broadcast.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so a new one is built by expansion.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        needsSync = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist playlist = Audio292522_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio292522.this.playlist = playlist;

                    // Apply the user's saved repeat and shuffle modes before showing the playlist.
                    Audio292522.this.playlist.repeatMode = repeatMode;
                    Audio292522.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Audio292522.this.playlist);

                    updatePlaylistView();
                    refreshIndicators();

                    if (needsSync) {
                        audioService.setPlaylist(Audio292522.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist came back, since the expansion
                // has ended either way.
                hideRefreshItem();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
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
     * Handles the player service's broadcasts, but only while that service holds this activity's
     * playlist. Broadcasts about another playlist change nothing on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // A missing state extra or an unknown name is ignored.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateValue);
                    } catch (RuntimeException e) {
                        return;
                    }
                    switch (state) {
                        // A new track is starting: show its title, show the pause button, stop
                        // blinking, and put the bar and elapsed time back at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // The title is blanked unless it already reads the no-track text. A
                        // stopped player therefore does not keep showing the last title, and the
                        // no-track message stays.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change. playlistView is set in onCreate,
                    // which runs before the receiver is registered in onStart.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheSyncTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // The position uses the same units as the seek bar's maximum, which
                        // updateSeekBar takes from getDuration. TimeFormatter formats the same
                        // value for the label.
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track string. Non-empty text is also
                    // blanked when the player is stopped and the title is not the no-track text,
                    // which matches the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            // Don't show the last-playing title while stopped.
                            if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title. An error broadcast without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's "set" and "error" broadcasts; both branches currently
     * do nothing.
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
     * Reconciles every row's cache record with the disk and with the player on a background
     * thread. It returns whether anything changed, and onPostExecute redraws the list only in that
     * case. The activity field must be set before execute; startCacheSyncTask does that.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio292522 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Copied to locals at the start, so the whole walk uses the same instances even if
            // onStop or onDestroy clears the fields in the meantime.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (activity.playlist != null && cacheService != null) {
                boolean canUseCache = NetworkUtils.isCacheEnabled();
                boolean canAutoDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // The current item is taken from the player only when this playlist is the one
                    // it holds. Otherwise AudioItem.empty() is used, so no track counts as
                    // current.
                    boolean isActivePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked for each track, so that cancel(true) from startCacheSyncTask or
                        // onStop ends the walk early.
                        if (this.isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = AudioItem.areSame(item, currentTrack);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    // Clear the cached flag if the cached file can't be used.
                                    boolean isCached = canUseCache && isCachedOnDisk(cacheService, uri);
                                    // When caching is disabled, every finished record is cleared,
                                    // even if its file is still there.
                                    if (!isCached) {
                                        cacheService.setFinished(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are downloaded only when auto-download is allowed.
                                // Live streams and non-downloadable items stay queued.
                                if (canAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download queued tracks.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                           cacheState == CacheItem.CacheState.STREAMING) {
                                    // Example: track 3 was streaming, then the user played track
                                    // 5. Track 3's record still says STREAMING, so it is set to
                                    // STOPPED here.
                                    if (!isActivePlaylist || !isCurrentTrack) {
                                        // Marked as playing or streaming but not the current track.
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record is set from the player on every pass.
                            // Each such write counts as a change, so the list redraws whenever the
                            // current track is playing or paused.
                            if (isActivePlaylist && isCurrentTrack) {
                                // Set the cache to correspond to the player's state.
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
                    // With no player bound, only the on-disk check runs, and play states are left
                    // unchanged.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    // Clear the cached flag if the cached file can't be used.
                                    boolean isCached = canUseCache && isCachedOnDisk(cacheService, uri);
                                    if (!isCached) {
                                        cacheService.setFinished(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is handed to onPostExecute, which runs on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, leaves the list untouched.
            if (!this.isCancelled() && result.booleanValue()) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Connects the player service, adopts or seeds its playlist, and brings the controls up to
     * date with it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // Takes the service instance out of the binder's serviceRef; from here on the activity
            // calls it directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Starts blinking immediately if the service was already paused when the activity
            // bound to it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // If the service hasn't been initialized w/a playlist, do so now.
                    audioService.setPlaylist(Audio292522.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio292522.this.playlist.isSameAs(playlist)) {
                    // The service already has these tracks; use its playlist.
                    Audio292522.this.playlist = playlist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter may still show the old instance, so it is pointed at the
                    // service's copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // When a sync is pending, playing track 0 hands the playlist over; the flag is
                // then cleared.
                if (pendingPlaylistSync) {
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }

            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, loads its saved records and reconciles the rows with them.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // On each connection the service is asked to queue a load of the saved cache records,
            // then the rows are reconciled.
            cacheService.queueLoad(CACHE_FILENAME);
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Cleared so that startCacheSyncTask does nothing and the row menu actions fall back
            // to sending intents while the service is away.
            cacheService = null;
            cacheBinding = null;
        }
    };

    /**
     * Toggles the elapsed-time view on each tick while paused. The first tick hides it (blinkOn
     * starts false), the next shows it, and so on. stopBlink stops the timer and forces the view
     * visible, so the time is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        private boolean blinkOn = false;
        @Override
        public final void run() {

            if (currentTimeView != null) {
                if (this.blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                this.blinkOn = !this.blinkOn;
            }
        }
    });

    /**
     * Created along with the activity on the main thread, so runnables posted to it touch views
     * and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Names the sound type for toasts. Any value other than RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RINGTONE_CODE:
                return getString(R.string.ringtone);
            case NOTIFICATION_SOUND_CODE:
                return getString(R.string.notification_sound);
            case ALARM_SOUND_CODE:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Forces the view back to visible, so stopping in the middle of a cycle cannot leave it
     * hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at zero and the label at 0:00, looking the bar up first if onStop cleared it.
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

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays this
     * playlist. It takes the maximum, position and both time labels from the service. While the
     * service is playing it schedules positionUpdater one second ahead, and every call installs a
     * listener that seeks the service when the user drags the bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null title view means onStop or playTrack cleared it, so the title is
                    // filled in again as the view is looked up.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00, with the bar at the
                    // start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The duration is read again for the total-time label; -1 shows as 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. setProgress calls made by this code also fire the
                        // listener, but with fromUser false, so they are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag; updatePlayPauseButtons checks the
                // playlist again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When there is no service, or another playlist is playing, the bar is still shown
                // but cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the position once a second and reposts itself only while the service reports that it
     * is playing. The loop therefore ends by itself after a pause or stop, and updateSeekBar
     * starts it again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static and given the cache service explicitly so CacheSyncTask can call it from its
     * background thread. Returns false for a null or empty URI or an unbound cache service. Only
     * the file's existence is checked, not its contents.
     */
    static boolean isCachedOnDisk(AudioCacheService cacheService, String uri) {
        boolean isCached = false;
        if (cacheService != null && uri != null && uri.length() > 0) {
            File file = new File(cacheService.getPath(uri));
            if (file.exists()) {
                isCached = true;
            }
        }

        return isCached;
    }

    /**
     * Looks the view up on first use and keeps it; if the view is missing, the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * True only with a bound service and a local playlist whose tracks match the service's under
     * isSameAs. Most control handling and all broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when the player is playing
        // and holds this playlist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays the track at trackIndex: selects it in the playlist, hands the playlist to the service
     * and sends the play action with the index.
     */
    private void playTrack(int trackIndex) {
        // Set up the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        boolean hasTrack = false;

        // The index is checked through the adapter. For an index with no item, only the playlist's
        // current index changes and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            hasTrack = true;
        }

        // Without a bound service nothing is sent, although the playlist's current index has still
        // moved.
        if (hasTrack && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action comes from the service, and TRACK_INDEX selects the track; for
            // example, a tap on row 4 sends 4.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Forces the title view to be looked up again.
            titleView = null;

            // If the activity is not bound yet, the same play intent is used to bind it. Once
            // connected, onServiceConnected updates the seek bar and the buttons.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * First step of setting a sound when the app may not write system settings. It records the
     * request, explains it in a dialog and, on OK, opens the system screen. onActivityResult then
     * continues with requestRingtone.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens this package's modify-system-settings page; the result comes
                            // back to onActivityResult with code 50.
                            intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            // Declining clears the pending request, so a later onActivityResult
                            // will not resume it.
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Step that sets a sound once writing settings is allowed. Without storage permission it asks
     * for it, using type as the request code, and onRequestPermissionsResult finishes the job.
     * With the permission, the sound is set immediately.
     */
    private void requestRingtone(final int type, final int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, a confirm dialog comes first,
            // and OK makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingRingtoneType still holds type here, so the request
                                    // code is the same one the direct branch below uses.
                                    ActivityCompat.requestPermissions(Audio292522.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {

                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            // Maps the request code to the RingtoneManager type; for example,
            // NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE (2) becomes TYPE_NOTIFICATION.
            switch (type) {
                case RINGTONE_PERMISSIONS_REQUEST_CODE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_SOUND_PERMISSIONS_REQUEST_CODE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Setting the sound was started synchronously, so the pending pair can be cleared
            // right away.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Builds the controls and the list, restores saved state and obtains a playlist in one of
     * three ways. An expandable playlist is loaded through the manager, a fixed one is built from
     * resources, and if the manager is already busy the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292522_activity_title);

        // Inflate the music controls from their stub; hide the stub if that fails.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of being
            // given a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set up controls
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the view containing the list
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get the app key
        if (appKey == -1) {
            appKey = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_BUNDLE_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
            // Either a pending lookup (a saved item) or an open info dialog counts as track info
            // to restore.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, 0);

            // The restored title is shown at once, before any broadcast arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_BUNDLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED_BUNDLE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_BUNDLE_KEY);
        }

        // Each new instance starts with no deferred sync.
        this.pendingPlaylistSync = false;
        // Skipped while the manager is busy with this playlist; the result then arrives through
        // PlaylistManagerReceiver.
        if (!Audio292522_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                                    R.array.Audio292522_track_types,
                                    R.array.Audio292522_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // maxAge is one day on a normal start, but 0 while track info is shown or being
                // restored. For example, rotating the screen with the info dialog open passes 0.
                long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the saved modes, and shown; the manager is not involved.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.path = "Audio292522/playlist_775021_703316_292522";
                Playlist.PlaylistExpander resourceBuilder =
                    builder.withResources(this,
                               R.array.Audio292522_track_files,
                               R.array.Audio292522_track_titles,
                               R.array.Audio292522_track_descriptions,
                               R.array.Audio292522_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = this.getClass().getName();

                this.playlist = resourceBuilder.build();

                updatePlaylistView();
            }
        } else {
            // The playlist manager is already loading the playlist.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these. After recreation, the values restored from
                // the bundle above are kept.
                playlistExpandable =
                    Playlist.isExpandable(this,
                                        R.array.Audio292522_track_types,
                                        R.array.Audio292522_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh spinner, held back until the menu exists if
            // necessary.
            if (Audio292522_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set volume controls to affect streaming audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // Remember the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take the colour from the toolbar theme. onToolbarSwatchReady
        // later passes an actual foreground colour.
        applyColorTheme(-1);
    }

    /**
     * Reuses one Toast instance and only replaces its text. Null or empty text shows nothing.
     */
    private void showToast(CharSequence text) {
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
     * Runs on each showDialog. For the info dialog it fills the view inflated in onCreateDialog
     * from the trackInfo* fields. For the progress dialog it starts the lookup, whose result later
     * replaces this dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Skipped when the dialog has been closed or its view was never inflated.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                View heading;
                View line;
                TextView textView;
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider line and text) is shown only when its
                // value is non-empty. Artist, album, year, stream status and description all
                // follow this rule.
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

                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out.
                            // trackInfoScrollY is 0 for a new lookup, or the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Taken from the field set by the row menu or restored from the bundle.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams query the stream's status page, unless this URI matches
                // lastBadHtml. In that case the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (this.isNotLastBad(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackResultListener(this, item));
                        trackInfoTask = fetchTask;

                        String[] vals = { item.uri };
                        fetchTask.execute(vals);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoCallback metadataReceiver = new TrackInfoLoadListener(this, item);

                    // Asset
                    if (item.isAsset()) {
                        // For assets, the file is opened from the app's assets under the playlist
                        // folder; for example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        AssetInfoTask task = new AssetInfoTask(metadataReceiver);
                        trackInfoTask = task;

                        String fileName = null;
                        try {
                            fileName = item.uri;
                            String audioFolderPath = playlist != null ? playlist.folder : null;
                            if (audioFolderPath != null && !"".equals(audioFolderPath)) {
                                fileName = audioFolderPath + "/" + fileName;
                            }

                            AssetManager assets = this.getAssets();
                            AssetFileDescriptor fd = assets.openFd(fileName);

                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // An asset that cannot be opened still gets a dialog, showing just the
                            // item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Stream
                        StreamMetadataTask streamTask =
                            new StreamMetadataTask(metadataReceiver);
                        // Kept so cancelling the dialog can stop this task too.
                        trackInfoTask = streamTask;
                        String[] vals = { item.uri };
                        streamTask.execute(vals);
                    }
                }
            } else {
                // No item to look up, which can happen after recreation; close the progress
                // dialog, with a toast.
                if (handler != null) {
                    handler.post(new ErrorToastRunnable(this));
                }
            }
        }
    }

    // Set while the playlist still has to be handed to the service.
    private boolean pendingPlaylistSync;
    /**
     * Asks the playlist manager service to load the saved file, limited by maxAgeMilliseconds.
     * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts; on not-loaded it
     * expands the playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent =
            new Intent("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.action.LOAD",
                                  null,
                                  this,
                                  Audio292522_PlaylistManager.class);

        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                            PLAYLIST_FILENAME);
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNotLastBad(String url) {
        boolean isNotLastBad = false;
        if (url != null && !url.equals(lastBadHtml)) {
            isNotLastBad = true;
        }
        return isNotLastBad;
    }

    /**
     * Fills the info dialog's fields. With real stream info, the title gets the current song two
     * line breaks below it, and the status becomes five lines: online state, current and unique
     * listeners, peak, max, and bitrate. Without it, only the title and description are set.
     * Artist, album and year are always blank here.
     */
    private void setTrackInfo(AudioItem item, StreamInfo trackInfo) {
        // Compared by reference, so only the exact instance returned by StreamInfo.empty() counts
        // as no info.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item "Radio One" with current song "Tune" gives "Radio One", a blank line,
            // then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast =
                (trackInfo.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                          trackInfo.currentListeners,
                          trackInfo.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners,
                          trackInfo.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners,
                          trackInfo.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate,
                          trackInfo.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Hands a fetched live stream result to showTrackInfo (TrackResultListener calls it).
     */
    static void showTrackInfo(Audio292522 audio, AudioItem item, StreamInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    /**
     * Ends the track info lookup: the task is done. (The track info helpers call it as the
     * progress dialog goes.)
     */
    static void clearTrackInfoTask(Audio292522 audio) {
        audio.trackInfoTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    static void resetTrackInfoScroll(Audio292522 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    static void clearPendingItem(Audio292522 audio) {
        audio.trackInfoItem = null;
    }

    /**
     * Clears the pending lookup at once. Then, on the main thread, it replaces the progress dialog
     * with the info dialog, filled from item and trackInfo and scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {

        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // removeDialog discards the managed dialog, so the next lookup builds a
                        // new progress dialog through onCreateDialog.
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        setTrackInfo(item, trackInfo);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                        isNotLastBad(item.uri);
                    }
                });
        }
    }

    /**
     * Builds the two managed dialogs. Both remove themselves when closed, so each showDialog call
     * gets a dialog created from the current state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState read the
                // dialog's views through it.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // Both closing paths clear the flag so the dialog is not restored
                                // after recreation, and remove it so the next track's info gets
                                // a fresh one.
                                showingTrackInfo = false;
                                removeDialog(TRACK_INFO_DIALOG_ID);
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                                removeDialog(TRACK_INFO_DIALOG_ID);
                            }
                        })
                    .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling stops a running lookup and discards the dialog; the
                            // lookup's own result handling is not reached after cancel(true).
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins share as a toolbar action or removes it, and keeps the refresh item
     * only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make sure the share action enabled.
        if (this.shareMenuEnabled) {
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

        // If a spinner was requested before the menu existed, it is started now.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service binding and receivers are released in onStop; this only drops the in-flight
        // fetch and the service reference, and stops the blinking.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Saves the scroll position, player state and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Each time the menu opens, it checks the shuffle and repeat submenu entries from the saved
     * preferences. An unrecognised repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleMode = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem shuffleModeItemToCheck =
                    shuffleModeSubMenu.findItem(shuffleMode);
                if (shuffleModeItemToCheck != null) {
                    shuffleModeItemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatMode = 0;
                Playlist.RepeatMode savedMode = getSavedRepeatMode();
                switch (savedMode) {
                    case OFF:
                        repeatMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMode = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItemToCheck = repeatModeSubMenu.findItem(repeatMode);
                if (repeatModeItemToCheck != null) {
                    repeatModeItemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Acts only for expandable playlists. An EXPANDED status starts expansion again, SAVED reloads
     * the file with the one-day age limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio292522_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * All restoring happens in onCreate; this override only calls the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending lookup, the dialog state and its text, the
     * refresh state and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending, so onCreate can tell a pending lookup apart from
        // one that has finished.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_BUNDLE_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        // The scroll offset is read from the dialog while it is showing; otherwise no offset is
        // written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_BUNDLE_KEY, startProgressWhenReady);
        outState.putBoolean(REFRESH_ACTION_NEEDED_BUNDLE_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    /**
     * Binds both services, registers the four receivers and refreshes the seek bar. Everything set
     * up here is undone in onStop.
     */
    @Override
    protected void onStart() {

        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind between this call and onServiceConnected; onStop
        // clears both flags.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent startIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters it and
        // clears the field, so registrations stay paired across start and stop cycles.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Bind the cache service, which keeps each track's cache state. Set before binding, as
        // for the player; onStop clears it after unbinding.
        if (!this.cacheBound) {
            this.cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.cacheReceiver, filter);
        }

        // Shows the state of any service that is already bound; after a new bind,
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * A device with no TelephonyManager is treated as a phone; only PHONE_TYPE_NONE says
     * otherwise. This gates the ringtone menu entry and setRingtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needed no runtime grant, so the answer
     * is true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Handles the return from the write-settings screen: it continues the pending ringtone request
     * if the permission was given, and drops it otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resumes with the saved type and track; requestRingtone then checks the storage
                // permission.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles refresh, share, shuffle, repeat and stop. Items it does not fully handle fall
     * through to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                // Builds the share text from the player's now-playing text plus the remote URI, or
                // else from the selected track, or else from the app name. Example: now playing
                // "Tune" from a remote item at uri U gives the listening_to text for "Tune", a
                // space, then U.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // If there's track info, use it.
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null &&
                        currentText.length() > 0 &&
                        !currentText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    // Show the name of the selected track.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            String currentText = buildNowPlayingText(playlist.getCurrentItem());
                            shareText = currentText;
                        }
                    }
                }

                // If we don't have a share string yet,
                // show the right message without the track.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appKey));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items report unhandled, so once the mode is set the item also
                // reaches super.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items change nothing when there is no playlist, and then fall through
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Always just reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Unhandled items go to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves an expandable playlist, cancels the cache walk, unbinds both services, unregisters
     * every receiver and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable) {
            if (!Audio292522_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled first, because the task reads cacheService, which is cleared at the end of
        // this method.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        // Cleared so that the next start looks them up again in the current view hierarchy.
        this.titleView = null;
        this.seekBar = null;

        hideRefreshItem();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents; prev and
     * next go either to the service or to the local playlist; shuffle and repeat step through
     * their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {

                    // Play always hands this playlist to the service first, taking over from any
                    // other playlist. The track is the playlist's current index, or 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next control the player only when it holds this playlist. Otherwise
                // they just move the highlighted current track without playing it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
           } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode savedMode = getSavedRepeatMode();
                switch (savedMode) {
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
     * Completes requestRingtone. The request code is the ringtone type recorded earlier, and the
     * track comes from pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST_CODE: {
                // Only a grant sets the sound; a denial simply ends the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_PERMISSIONS_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, including codes passed on to super.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks the storage, playlist, item and device, then hands the work to SetRingtoneService.
     * Every failure ends in a toast instead.
     */
    private void setRingtone(int index, int type) {

        String storageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state ends in a
        // toast naming the sound type.
        boolean isMounted = "mounted".equals(storageState);
        if (isMounted) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams have no file to set, so they are refused with a toast naming
                    // the sound type.
                    if (item.type.isLiveStream()) {
                        CharSequence text =
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhone();
                        // Without telephony only the ringtone is refused; notification and alarm
                        // sounds still go ahead.
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist folder its file is
                            // under and the RingtoneManager type.
                            Intent setRingtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM",
                                                       item);
                            setRingtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
                                                       this.playlist.folder);
                            setRingtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
                                                       type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence text =
                getString(R.string.unable_to_set_no_external_storage,
                          getTypeLabel(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or a tap outside goes to cancelListener.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Runs the row menu action chosen by group id on the track whose position is the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        // An item id of -1 has no track, so it goes to super.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_RINGTONE: {
                    if (this.ringtoneEnabled) {
                        // The sound actions first need write-settings access. canWriteSettings
                        // decides whether to ask for it or go straight to the storage-permission
                        // step.
                        if (canWriteSettings()) {
                            requestRingtone(RINGTONE_PERMISSIONS_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSIONS_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_NOTIFICATION: {
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtone(NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettings(NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_ALARM: {
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtone(ALARM_SOUND_PERMISSIONS_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettings(ALARM_SOUND_PERMISSIONS_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                }
                case CACHE_GROUP_SHOW_CONTROLS: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CACHE_GROUP_SHOW_STATUS: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Recording the track and showing the progress dialog is enough, because
                // onPrepareDialog starts the lookup.
                case CONTEXT_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            this.trackInfoItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_SHARE: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String shareText = buildNowPlayingText(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appKey));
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
                    break;
                }
                // Downloads the track, either directly through the bound cache service or, when it
                // is not bound, through a DOWNLOAD intent whose AUTOPLAY extra is true, matching
                // the third argument.
                case CONTEXT_GROUP_STREAM: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                                                       null,
                                                                       getApplicationContext(),
                                                                       AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
                                                track.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // The same as the stream action, but with the third argument and AUTOPLAY both
                // false.
                case CONTEXT_GROUP_CACHE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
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
                // Needs the bound cache service; without it nothing happens.
                case CONTEXT_GROUP_REMOVE_FROM_CACHE: {
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                case CACHE_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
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
                }
                // Pause and stop act only on the track the service is currently on, and only in
                // this playlist.
                case CACHE_GROUP_PAUSE: {
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case CACHE_GROUP_STOP: {
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Reset sets the saved progress back to 0. For the track currently playing from
                // this playlist, it also seeks the player to 0. Rows are redrawn only if something
                // was reset.
                case CACHE_GROUP_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean saveValue = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // Rewind the player and the cached position.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            saveValue = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            saveValue = true;
                        }
                        if (saveValue) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups return super's answer directly.
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the long-press menu for a row. Every entry uses the row position as its item id, so
     * onContextItemSelected can find the track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag.
            if (this.ringtoneEnabled && hasPhone()) {
                menu.add(CONTEXT_GROUP_RINGTONE,
                             position,
                             0,
                             R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION,
                             position,
                             0,
                             R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM,
                             position,
                             0,
                             R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE,
                             position,
                             0,
                             R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A tap plays the tapped row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent activities' class names, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                   getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * -1 means there is no swatch. The control bar keeps its background, but the foreground colour
     * is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controlsLayout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);

            }
        }

        applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Works out the active and inactive tints and applies them to every control. A foregroundColor
     * of -1 means the colour is taken from the toolbar theme's text colour.
     */
    private void applyColorTheme(int foregroundColor) {
        int color;
        if (foregroundColor == -1) {
            color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (color != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color));
            }
        } else {
            this.activeColor = foregroundColor;
        }

        // Inactive starts equal to active and is dimmed from the toolbar theme when that theme
        // resolves. The shuffle and repeat icons use it until their indicator methods tint them
        // again.
        this.inactiveColor = this.activeColor;
        color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (color != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, color),
                                                         this.activeColor);
        }

        ImageView playImage =
            (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage =
            (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prev =
            (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts a new expansion: it builds an empty playlist with the saved modes, puts it in the
     * manager's static holder and sends EXPAND.
     */
    private void expandPlaylist() {

        Intent expandIntent =
            new Intent("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.action.EXPAND",
                                  null,
                                  this.getApplicationContext(),
                                  Audio292522_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.path = "Audio292522/playlist_775021_703316_292522";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = this.getClass().getName();

        // Hand the playlist to be expanded to the manager.
        Playlist playlist = builder.build();
        Audio292522_PlaylistManager.setCurrentPlaylist(playlist);

        // Passes the resource array ids for files, titles, descriptions and types, the file name
        // to save under and the save-after-expanding flag.
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio292522_track_files);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio292522_track_titles);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio292522_track_descriptions);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio292522_track_types);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                              PLAYLIST_FILENAME);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);

        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING broadcast, hides it.
        showRefreshItem();
    }

    /**
     * Puts this.playlist in the manager's static holder before sending SAVE, so the save works on
     * the current playlist.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.jalrizo.bngjtdgjjdnme.Audio292522.PlaylistManager.action.SAVE",
                                  null,
                                  this,
                                  Audio292522_PlaylistManager.class);

        saveIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                            PLAYLIST_FILENAME);
        Audio292522_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the
     * mode. commit writes synchronously. Non-empty text is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());

                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and the service's playlist, shuffling each
     * when the mode is SHUFFLE, then updates the icon and stores the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when hasSameOrder says it does not already
                // match the local order; with no local playlist, it is always shuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reads the saved name, defaulting to OFF; valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode. The fallback chain (playlist, then service, then OFF)
     * is used only when the preferences come back null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString(REPEAT_MODE_KEY, defaultValue);
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same as getSavedRepeatMode, with SEQUENTIAL as the default and the final fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName =
                prefs.getString(PLAYLIST_MODE_KEY, defaultValue);
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Redraws both mode icons from the saved preferences, not from the playlist.
     */
    private void refreshIndicators() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * SHUFFLE tints the icon with the active colour; any other mode puts the shuffle icon back
     * with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable
                        (getResources().getDrawable
                             (R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable
                        (getResources().getDrawable
                             (R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active tint,
     * and OFF uses the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable
                        (getResources().getDrawable
                             (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable
                        (getResources().getDrawable
                             (R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable
                        (getResources().getDrawable
                             (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter
                        (ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable
                        (getResources().getDrawable
                             (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the adapter the first time, or points the existing adapter at the new playlist. Then
     * it restores the scroll position, runs any deferred sync and reconciles the rows' cache
     * states.
     */
    private void updatePlaylistView() {

        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter =
                    new PlaylistAdapter(this,
                                        this,
                                        this,
                                        this.playlist,
                                        R.layout.audio_list_row_audio292522);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restores the scroll position that saveListState put in the activity's own
            // preferences; 0 if there is none.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                     layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingPlaylistSync &&
                this.playlist != null &&
                this.audioService != null) {
                boolean isCurrentPlaylist =
                    playlist.isSameAs(this.audioService.getPlaylist());
                // Plays track 0 when the player is stopped, or is paused on another playlist; it
                // reads as isStopped() || (isPaused() && !isCurrentPlaylist). Example: paused on
                // this playlist → nothing is played.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrack(0);
                }
                this.pendingPlaylistSync = false;
            }

            // The new playlist's rows get their cache states
            startCacheSyncTask();
        }
    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask() {
        // Needs both a playlist and a bound cache service.
        if (this.playlist == null || this.cacheService == null) {
            return;
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Points the player at newPlaylist while keeping its position. The current index is carried
     * over from the player when possible, and the playlist takes the player's state.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                // When the player's playlist does not match the local one, the service is left
                // alone unless it has the same tracks as newPlaylist. In that case the current
                // index is taken from the player.
                if (!currentPlaylist.matches(this.playlist)) {
                    // Don't alter the service's playlist settings
                    // if the playlists contain different tracks.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();
                    // The player's own index is used only while its item there is the item
                    // actually playing. Otherwise the playing item is looked up in newPlaylist,
                    // first by item and then by URI. Example: the playing track sits at position 7
                    // in newPlaylist → index 7.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                                                         audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        // Find the current item in the new playlist, first by item, then by URI.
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

                // Keep the service's player state.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Point the service to the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Writes the first fully visible row, the player state and the current track to the activity's
     * own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no row fully visible, for example an empty list) is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Selected track, player settings
                    editor.putInt(LIST_INDEX_KEY,
                                  listIndex);
                    if (this.playlist != null) {
                        if (this.playlist.playerState != null) {
                            editor.putString(PLAYER_STATE_KEY,
                                             this.playlist.playerState.name());
                        }
                        editor.putInt(CURRENT_TRACK_KEY,
                                      this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Stores the text in statusText before showing it, so the text is saved even when the view
     * cannot be found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts the spinner on the refresh item. If the menu does not exist yet, it sets
     * startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshItem() {
        if(refreshItem != null) {
             MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
             this.startProgressWhenReady = false;
        } else {
             this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Builds the listening_to text for a track. The title is followed by any of artist, album and
     * year in parentheses, and a remote item's URI is appended. Example: "Tune", artist "Band",
     * year "1999", local file → "Tune (Band, 1999)". With no title, the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                // Add the other metadata
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasAlbum = (album != null) && album.length() > 0;
                boolean hasYear = (year != null) && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if(hasArtist) {
                        trackText += artist;
                        if(hasAlbum) {
                            trackText += ", " + album;
                        }
                        if(hasYear) {
                            trackText += ", " + year;
                        }
                    } else if(hasAlbum) {
                        trackText += album;
                        if(hasYear) {
                            trackText += ", " + year;
                        }
                    } else if(hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }

                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                // Just show the URL.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                } else {
                    trackText = "";
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        CharSequence text = "Audio".toLowerCase();

        return text + "_event";
    }

/**
 * Passes one item's MetadataFetchTask results back to the activity: a result opens the info
 * dialog, and an error ends the lookup.
 */
final class TrackResultListener
implements MetadataFetchTask.Listener
{
	final Audio292522 audio;
	final AudioItem item;
	
	TrackResultListener(Audio292522 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo trackInfo)
	{
		Audio292522.showTrackInfo(
			audio,
			item,
			trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only the bad-values and not-a-status-page errors record html as lastBadHtml; every error
		// then ends the lookup.
		switch (errorCode)
		{
		default:
			break;
		case MetadataFetchTask.ERROR_BAD_VALUES:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			audio.lastBadHtml = html;
			break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		Audio292522.clearTrackInfoTask(audio);
		Audio292522.clearPendingItem(audio);
		new ErrorToastRunnable(audio).run();
	}
}

/**
 * Shows the info dialog with just the item's own title and description. It is posted through the
 * handler when an asset cannot be opened.
 */
final class ShowTrackInfoRunnable
implements Runnable
{
	final Audio292522 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio292522 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
		Audio292522.clearTrackInfoTask(audio);
		Audio292522.clearPendingItem(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio292522.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(TRACK_INFO_DIALOG_ID);
	}
}
}
