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
import com.jalrizo.bngjtdgjjdnme.Playlist.ExpandMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistExpander;
import com.jalrizo.bngjtdgjjdnme.Playlist.RepeatMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls onItemClick and onCreateItemContextMenu on this
 * activity directly.
 */
public class Audio292465 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    private static boolean firstLaunch = true;

    /**
     * Preference file for the repeat and shuffle modes under the two keys below; it is separate
     * from getPreferences, which savePlaylistState uses for the list position and player state.
     */
    private static final String PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Extra names used on intents sent to, and broadcast by, the player, cache, ringtone and
     * playlist-manager services; each side of an exchange has to use the same string for a value
     * to arrive.
     */
    private static final String NOW_PLAYING_TEXT = "com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT";
    private static final String STATE_EXTRA = "com.jalrizo.bngjtdgjjdnme.extra.STATE";
    private static final String ERROR_MESSAGE_EXTRA = "com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE";
    private static final String TRACK_INDEX_EXTRA = "com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE";
    private static final String SEEK_POSITION_EXTRA = "com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION";
    private static final String FROM_URI_EXTRA = "com.jalrizo.bngjtdgjjdnme.extra.FROM_URI";
    private static final String AUTOPLAY_EXTRA = "com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY";
    private static final String AUDIO_ITEM_EXTRA = "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM";
    private static final String PLAYLIST_FOLDER_EXTRA = "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE_EXTRA = "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE";
    private static final String FILENAME_EXTRA = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME";
    private static final String STATUS_EXTRA = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS";
    private static final String FILES_RES_ID_EXTRA = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent actions that start the player and ask the cache service to download or delete a file
     * when it is not bound.
     */
    private static final String AUDIO_ACTION_START = "com.jalrizo.bngjtdgjjdnme.audio.action.START";
    private static final String CACHE_ACTION_DOWNLOAD = "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE";
    /**
     * Passed to AudioCacheService.queueLoad each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio292465_cache.dat";

    /**
     * Player broadcasts; all five go into the filter that onStart builds for AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR";

    private static final String BROADCAST_RINGTONE_SET = "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR";

    /**
     * Broadcasts that the playlist manager answers with, and the actions sent to it by
     * startPlaylistLoad, expandPlaylist and startPlaylistSave.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.jalrizo.bngjtdgjjdnme.Audio292465.PlaylistManager.action.SAVE";

    /**
     * File name given to the playlist manager on every load, expand and save, so all three work on
     * the same stored copy.
     */
    private static final String currentPlaylistFileName = "Audio292465_playlist.json";
    /**
     * Path set on every PlaylistExpander built here, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio292465/playlist_775021_703316_292465";

    private static final String MAX_AGE_EXTRA = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, passed as the maximum age of a
     * saved playlist in startPlaylistLoad.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUSTEXT = "StatusText";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings system screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_CODE_ANDROID_O_WRITE_SETTINGS = 50;

    // Context menu group ids; the item id is the track index.
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids are also used as runtime permission request
     * codes: requestSetRingtone passes them to requestPermissions, and onRequestPermissionsResult
     * switches on them.
     */
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD_AND_CACHE = 12;
    private static final int CONTEXT_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_NOW = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_CACHE_RESET = 18;
    private static final int CONTEXT_DELETE_FILE = 19;

    /**
     * Each receiver is null while the screen is stopped; onStart creates and registers it only
     * when null, and onStop unregisters it and sets it back to null, so no receiver is registered
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Inflated once per dialog in onCreateDialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * a recreated screen can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up; it is stored in the bundle, so a recreated screen
     * that finds it sets startInfoRead and onPrepareDialog can look it up again.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's uri in isNewBadHtml to decide whether to fetch its metadata;
     * volatile so that a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist goes through the playlist manager; it decides between startPlaylistLoad
     * and building in place in onCreate, and whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or player connection starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean refreshPending;

    private boolean retainingInstance;

    private int toolbarColor;

    /**
     * Receives the playlist manager's answers and installs the resulting playlist on the screen
     * and, when appropriate, in the player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean trackChanged;
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the playlist shown until now: true when the service holds none or
                // holds that same playlist, which is when the service is moved over to the newly
                // loaded one.
                trackChanged = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Get the repeat and shuffle modes saved in the preferences.
                RepeatMode repeatMode = getSavedRepeatMode();
                // Preferences override the modes stored with the loaded playlist, so a mode picked
                // since the last save is kept.
                ShuffleMode shuffleMode = getSavedShuffleMode();

                // Add the repeat and shuffle modes to the Playlist.
                Playlist currentPlaylist = Audio292465_PlaylistManager.getCurrentPlaylist();
                // The manager hands the playlist over through a static current playlist; when it
                // is null this screen keeps its existing playlist and UI.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the list is redrawn so the new playlist already carries the
                    // service's current track index and player state when its rows are drawn.
                    matchServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the playlist back through the manager, now carrying the preference
                    // modes.
                    startPlaylistSave();
                    // The service gets the new playlist again here and its start index is reset to
                    // 0, after matchServicePlaylist may already have handed it over.
                    if (trackChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // When the service is paused on this playlist the time display stops blinking
                    // and stays as it is.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.stop();
                    }
                }
            } else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // The manager could not load a stored copy, so the playlist is rebuilt from the
                // resource arrays; that request also shows the refresh spinner.
                expandPlaylist();
            } else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Handles an expanded playlist the same way as a loaded one, except that no save
                // is started from here and the refresh spinner is stopped afterwards.
                trackChanged = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Get the repeat and shuffle modes saved in the preferences.
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                // Add the repeat and shuffle modes to the Playlist.
                Playlist currentPlaylist = Audio292465_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    matchServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (trackChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager supplied no playlist.
                stopRefreshSpinner();
            } else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
                // The status extra must hold a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other non-null string.
                String statusName = intent.getStringExtra(STATUS_EXTRA);
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    // Only a failed expansion affects this screen: it ends the refresh spinner
                    // that expandPlaylist started.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {

            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Any cache status change, finished download or deleted file redraws every row, since the rows
     * show each track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it.
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the controls, seek bar and title in step with the player service while it plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore updates while this playlist is not the one in the service.
            if (!isPlaylistActive()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(STATE_EXTRA);
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // A missing or unknown state extra is ignored.
                PlaybackState playbackState;
                // PlaybackState.valueOf(null) throws NullPointerException and an unknown name
                // throws IllegalArgumentException; both are RuntimeExceptions, which is how a
                // missing or unknown state ends up ignored.
                try {
                    playbackState = PlaybackState.valueOf(stateName);
                } catch (RuntimeException e) {
                    return;
                }
                switch (playbackState) {
                // A new track is starting: the title comes from the service, the pause button
                // shows, the position goes back to 0 and the current time blinks.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Passing true shows the pause button only because the playlist is active,
                    // which the early return above already ensured.
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // updateSeekBar reads the duration and position and, while the service plays,
                // schedules progressUpdater to move the bar every second.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // The current time stops blinking while paused and stays visible at the paused
                // position.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) blinkTimer.stop();
                    break;
                case Stopped:
                    // The seek bar reference may have been dropped in onStop, so it is looked up
                    // again before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // A track title is cleared on stop, but a missing title or the "no track" text
                    // is left as it is.
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn so the current track's row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The current track's row follows the player's state.
                startCacheSyncTask();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Positions arrive in the same unit as the duration that updateSeekBar gives to
                // setMax, so the progress value needs no scaling; with no seek bar cached the
                // update is dropped.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty or missing text becomes the "no track" message; while stopped, any
                // other incoming text is blanked if a real title is already showing. For example,
                // stopped with "Song A" shown and "Song B" arriving, the title becomes empty.
                String nowPlayingText = intent.getStringExtra(NOW_PLAYING_TEXT);
                boolean isStopped = (audioService != null) && (audioService.getState() == PlaybackState.Stopped);
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (isStopped) {
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // The service's error message replaces the track title; an error without a message
                // changes nothing.
                String messageText = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Created when the activity is constructed, so its posts run on the main thread; the dialog
     * code uses it to defer UI work.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Overwritten from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Sequential mode uses the dimmer tint color and shuffle the full text color, so the button
     * looks lit only while shuffling; an unknown mode is drawn as sequential.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist. The service's copy
     * is shuffled only when its order differs from the screen playlist's, so when both are already
     * in the same order after the shuffle above the service's order is left alone; the mode is
     * then stored with commit, which writes synchronously.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String confirmMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE
            );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // The shuffle indicator passes a message to show; the options menu passes null and shows
        // none.
        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * Off uses the dim tint and the repeat icon; all tracks uses the repeat icon and one track the
     * repeat-one icon, both in the full text color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                imageView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                );
                imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                );
                imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the service, the screen's playlist, the indicator and the preferences, in
     * that order; either object may be absent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String confirmMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE
            );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * The same listener gets both buttons and tells them apart by its which argument; dismissing
     * with back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String dialogMessage,
            DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(dialogMessage)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Records the action and track in fields before anything else, because the permission answer
     * arrives later in a dialog callback or in onRequestPermissionsResult, which read them; the
     * option id doubles as the permission request code.
     */
    private void requestSetRingtone(int optionId, int trackItemId) {
        permissionRequestCode = optionId;
        permissionRequestTrack = trackItemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio292465.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, any other button and dismissal all reset both fields
                                    // to -1, meaning no request is pending.
                                    permissionRequestCode = permissionRequestTrack = -1;
                                    break;
                                default:
                                    permissionRequestCode = permissionRequestTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = permissionRequestTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        optionId);
            }
        } else {
            // Permission has already been granted
            switch (optionId) {
            // With the storage permission already held the sound is set at once and the pending
            // request is cleared.
            case CONTEXT_RINGTONE:
                startSetRingtoneService(trackItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_NOTIFICATION_SOUND:
                startSetRingtoneService(trackItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_ALARM_SOUND:
                startSetRingtoneService(trackItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            permissionRequestCode = permissionRequestTrack = -1;
        }
    }

    /**
     * The context action awaiting a permission, or -1 when none is pending.
     */
    private int permissionRequestCode = -1;

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer systems ask
     * Settings.System.canWrite, which reflects the user's switch in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The track index awaiting a permission, or -1 when none is pending.
     */
    private int permissionRequestTrack = -1;

    /**
     * On OK opens the system write-settings screen for this app's package; onActivityResult then
     * checks the permission again and continues with requestSetRingtone if it is now granted.
     */
    private void requestWriteSettings(int optionId, int trackItemId) {
        // Open android.settings.action.MANAGE_WRITE_SETTINGS
        permissionRequestCode = optionId;
        permissionRequestTrack = trackItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionsIntent;
                            permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionsIntent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                            startActivityForResult(permissionsIntent, REQUEST_CODE_ANDROID_O_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = permissionRequestTrack = -1;
                            break;
                        default:
                            permissionRequestCode = permissionRequestTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = permissionRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * Looked up lazily and kept, since several paths toggle their visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing and this playlist
     * is active: if the service is playing a different playlist, isPlaying is true but play still
     * shows here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True for a non-null value that differs from lastBadHtml; a null value gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False for a missing service or an empty or null url without touching storage; otherwise
     * checks the file at the path the cache service gives for the url.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String url) {
        return cacheService != null
            && url != null && url.length() > 0
            && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Empty or null text shows nothing; the Toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(final String toastText) {
        // No point in showing an empty Toast!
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
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Replaced by applyThemeColors, which onCreate calls at its end and onToolbarSwatchReady calls
     * again once the toolbar color is known.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * A swatch text color of -1 means it is unknown, so the text color comes from the toolbar
     * theme when that attribute resolves to a non-zero id. The tint is the theme's inactive
     * variant of the text color, or the text color itself when no theme resolves; buttons, titles
     * and times take the text color and both mode indicators the tint.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId)
                );
            }
        } else {
            textColor = swatchTextColor;
        }
        tintColor = textColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId), textColor
            );
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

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

    /**
     * Fixed type and title strings for the base class's analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292465_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Resource id of the app name, resolved once in onCreate and used by the share texts when
     * nothing else can be shared.
     */
    int appNameRes = -1;

    /**
     * Builds the controls, restores saved dialog and refresh state, then either asks the playlist
     * manager for the playlist or builds it directly; theme colors are applied last, once all
     * controls exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio292465_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout and the stub leaves the
        // view tree, so later lookups of R.id.music_controls find whatever view carries that id in
        // the inflated layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // UI components:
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

        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, as it is used without a null check here and
        // in many handlers; fixed size means item changes do not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager:
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // True when the restored state had the info dialog open or a lookup pending; it makes the
        // playlist load below pass a maximum age of 0 instead of one day.
        boolean startInfoRead;

        // Restores the dialog contents, status text and refresh flags that onSaveInstanceState
        // stored.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = bundle.getString(LAST_BAD7_HTML);
            pendingItem = bundle.getParcelable(GETTING_TRACK_INFO);
            startInfoRead = showingTrackInfo || (pendingItem != null);

            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = bundle.getString(STATUSTEXT);
            if (statusText != null) setTrackTitle(statusText);
            // refreshProgress is restored here and acted on in onCreateOptionsMenu, since the
            // refresh menu item does not exist yet.
            refreshProgress = bundle.getBoolean(REFRESH_PROGRESS);
            needRefresh = bundle.getBoolean(NEED_REFRESH);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            startInfoRead = false;
        }
        refreshPending = false;

        // When the manager is not already loading or expanding, this screen starts the work;
        // otherwise it waits for the running job's broadcast.
        if (!Audio292465_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio292465_track_types,
                    R.array.Audio292465_track_files
                );
            // An expandable playlist keeps the refresh menu item and starts from the saved copy:
            // for example, with no dialog state restored the maximum age passed is ONE_DAY,
            // 86,400,000 ms.
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !startInfoRead ? ONE_DAY : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the saved modes, without the manager.
                PlaylistExpander pe = new PlaylistExpander(this);
                pe.path = PLAYLIST_NAME;

                // withResources returns the expander to use, so its result is kept.
                pe = pe.withResources(this, R.array.Audio292465_track_files,
                        R.array.Audio292465_track_titles, R.array.Audio292465_track_descriptions, R.array.Audio292465_track_types);
                pe.expandMode = ExpandMode.AUTOMATIC;
                pe.shuffleMode = getSavedShuffleMode();
                pe.repeatMode = getSavedRepeatMode();
                pe.className = getClass().getName();
                playlist = pe.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running manager job the flags are computed here, since no
            // bundle supplied them.
            if (bundle == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(
                    this,
                    R.array.Audio292465_track_types,
                    R.array.Audio292465_track_files
                );
            }
            // Shows the spinner, or if the menu does not exist yet marks it to be shown once it
            // does.
            if (Audio292465_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // use volume keys to adjust media volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display comes from the WindowManager system service.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1); // swatch text color not yet known
    }

    /**
     * Saves the lookup item only when one is pending. The scroll offset is read from the open
     * dialog's scroll view so the restored dialog reopens at the same place; every other field is
     * written unconditionally.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean(REFRESH_PROGRESS, refreshProgress);
        savedInstanceState.putBoolean(NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUSTEXT, statusText);
    }


    /**
     * The info dialog's view is inflated once and kept in trackInfoView so onPrepareDialog can
     * fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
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

        case DIALOG_GETTING_TRACK_INFO:
            // An indeterminate progress dialog stays up while the info lookup runs; cancelling it
            // stops the task and clears the pending item, so a recreated screen does not restart
            // the lookup.
            ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.getting_track_info));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            return loadingDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each field; for the progress dialog
     * it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A track with no title still gets a line in the dialog.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section is hidden with its heading and divider when its text is
                // empty; the same pattern repeats for album, year, stream statistics and
                // description.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; before
                        // layout the content has no height and the saved offset could not be
                        // reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // A local copy, because the fields it came from are cleared by the lookup callbacks
            // and the fallback.
            final AudioItem requestedItem = pendingItem;
            if (requestedItem != null) {
                // A live stream is queried only when its uri differs from lastBadHtml; for the
                // same uri the dialog shows the item's own title and description with empty stream
                // info.
                if (requestedItem.type.isLiveStream()) {
                    if (isNewBadHtml(requestedItem.uri)) {
                        pendingItem = requestedItem;
                        // The field is typed as TrackInfoTask, so the cast reaches the concrete
                        // task's execute method.
                        trackInfoTask = new MetadataFetchTask(new Audio292465_StreamInfoListener(this, requestedItem));
                        ((MetadataFetchTask)trackInfoTask).execute(requestedItem.uri);
                    } else {
                        showTrackInfo(requestedItem, StreamInfo.empty());
                    }
                } else {
                    // Bundled tracks are read through an asset file descriptor, with the playlist
                    // folder put in front: folder "music" and uri "a.mp3" open "music/a.mp3",
                    // while an empty or null folder opens the uri unchanged.
                    pendingItem = requestedItem;
                    TrackInfoCallback infoResult = new Audio292465_TrackInfoCallback(this, requestedItem);
                    if (requestedItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(infoResult);
                        try {
                            String fileName = requestedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            ((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // With the asset unreadable there is no task and no pending item left,
                            // so nothing is waiting on a result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Posted so it happens after showDialog has finished preparing
                                // this dialog: the item is shown with its own title and
                                // description.
                                handler.post(new Audio292465_TrackInfoFallback(this, requestedItem));
                            }
                        }
                    } else {
                        // Any other track has its metadata read from its uri.
                        trackInfoTask = new StreamMetadataTask(infoResult);
                        ((StreamMetadataTask)trackInfoTask).execute(requestedItem.uri);
                    }
                }
            } else {
                // With no item to look up, an error toast is posted instead.
                if (handler != null) {
                    handler.post(new Audio292465_TrackInfoErrorToast(this));
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Called when a lookup ends. Both fields are cleared at once, and the dialog work is posted to
     * the handler so it runs on the main thread. An empty or null result shows just the item's
     * title; otherwise the song title follows two line breaks, as "Radio X" and "Song Y" giving
     * "Radio X", a blank line, then "Song Y", and a block of online, listener and bitrate lines is
     * built.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison is by reference, so only the very object StreamInfo.empty()
                    // returns counts as empty.
                    if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (trackInfo.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                        + lineSeparator
                        + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)
                        + lineSeparator
                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                        + lineSeparator
                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                        + lineSeparator
                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are blanked and the scroll reset, so fields from an
                    // earlier track do not carry over.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup: the task is done. (The stream info listener, track info callback
     * and fallback call it.)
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
     * Forgets the item whose info was asked for, so a recreation does not ask again.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The share item is shown as an action or removed according to shareActionEnabled; the refresh
     * item exists only while needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Set from savedInstanceState.
        if (needRefresh) {
            // The item is kept so showRefreshSpinner and stopRefreshSpinner can swap its action
            // view, and a spinner requested before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the Shuffle mode and check the appropriate radio button.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // The radio buttons show the modes from preferences, not the playlist's fields: sequential
        // checks the off item and any other mode the on item.
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem shuffleMenuItemOption = shuffleSubmenu.findItem(
                    shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                );
                if (shuffleMenuItemOption != null) {
                    shuffleMenuItemOption.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                int itemId;
                RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeOption = repeatModeSubmenu.findItem(itemId);
                if (repeatModeOption != null) {
                    repeatModeOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unhandled items, including the repeat items when there is no playlist, go on to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position and player state are saved before the playlist is expanded again
            // from the resource arrays.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        // Prefers the service's current track: its title, unless it is the "no track" text, plus
        // the uri for a remote item. Without a service track it uses the screen playlist's current
        // item, and with no text at all it falls back to the app name.
        case R.id.share: {
            String sharedText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    sharedText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (sharedText.length() > 0) {
                        sharedText = sharedText + " ";
                    }
                    sharedText = sharedText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                sharedText = buildListeningText(playlist.getCurrentItem());
            }
            if (sharedText.length() == 0) {
                sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        // The stop intent uses the action and class the service reports, so it goes to the same
        // service instance that is bound.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
     * Each context item's id is a track index and its group id the action, as set in
     * onCreateItemContextMenu; an index of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if (!(trackIndex == -1)) {
            switch (item.getGroupId()) {
            case CONTEXT_PLAY_NOW:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PLAY:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the clicked track when it is the current track of the
            // active playlist; otherwise nothing happens.
            case CONTEXT_PAUSE:
                if (audioService != null
                        && playlist != null
                        && isPlaylistActive()
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
                    );
                }
                break;
            case CONTEXT_STOP:
                if (audioService != null
                        && playlist != null
                        && isPlaylistActive()
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                    );
                }
                break;
            // Live streams and non-downloadable items are skipped. The bound cache service is
            // called directly; without it an intent starts the service with the uri and autoplay
            // set.
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                            downloadIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                            downloadIntent.putExtra(AUTOPLAY_EXTRA, true);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as download-and-play, with autoplay false so the file is only cached.
            case CONTEXT_DOWNLOAD_AND_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                            downloadIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                            downloadIntent.putExtra(AUTOPLAY_EXTRA, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Stopping a download needs the bound cache service; without it nothing happens.
            case CONTEXT_STOP_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteCacheItemIntent = new Intent(CACHE_ACTION_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            deleteCacheItemIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                            startService(deleteCacheItemIntent);
                        }
                    }
                }
                break;
            // Each sound type first needs write-settings access, then the storage permission; the
            // group id goes along as the option id that both permission flows report back.
            case CONTEXT_RINGTONE: // Set as ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(item.getGroupId(), trackIndex);
                    } else {
                        requestWriteSettings(item.getGroupId(), trackIndex);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION_SOUND: // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(item.getGroupId(), trackIndex);
                    } else {
                        requestWriteSettings(item.getGroupId(), trackIndex);
                    }
                }
                break;
            case CONTEXT_ALARM_SOUND: // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(item.getGroupId(), trackIndex);
                    } else {
                        requestWriteSettings(item.getGroupId(), trackIndex);
                    }
                }
                break;
            // Shares the long-pressed track rather than the playing one, falling back to the app
            // name when the text is empty.
            case CONTEXT_SHARE: // Share...
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String sharedText = buildListeningText(audioItem);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_CACHE_RESET:
                // Stop playing (if playing) and set progress to 0.
                if (audioService != null && playlist != null) {
                    // For the current track of the active playlist the player also seeks to 0; for
                    // any other track only the stored progress is reset, which needs the bound
                    // cache service. The list is redrawn only when something changed.
                    boolean changed;
                    if (isPlaylistActive() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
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
            // The item is stored first because showing the progress dialog runs onPrepareDialog,
            // which starts the lookup for pendingItem.
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Binds the player once, registers each receiver once, binds the cache service, and refreshes
     * the seek bar, which stays disabled until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first connection is still being set
        // up.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(AUDIO_ACTION_START, null,
                    this, AudioService.class
                );
            serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The cache service keeps each track's cache state. The flag is set before binding, as
        // serviceBindRequested is for the player; onStop clears it after unbinding.
        if (!cacheServiceBound) {
            // cacheServiceBound is also set again when the connection comes up.
            cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // If the player is not yet connected the seek bar is disabled here and updated again from
        // onServiceConnected.
        updateSeekBar();
    }

    /**
     * Set only while the cache service is connected; the handlers fall back to intents when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;

    /**
     * The binder carries a reference to the service through serviceRef; once connected, the cache
     * file is queued to load and the rows are synced with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueLoad(CACHE_FILENAME);
            startCacheSyncTask();
        }

        // Called when the connection with the service is lost.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service reference and pending binding are dropped so handlers use intents
            // until it reconnects.
            audioCacheService = null;
            pendingTask = null;
        }
    };

    // Toggled by blinkTimer to flash the current time.
    private boolean blinkOn = false;

    /**
     * Each tick flips blinkOn after applying it: starting from false the view goes INVISIBLE and
     * the flag becomes true, so the next tick makes it VISIBLE again.
     */
    private BlinkTimer blinkTimer =
        new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn ? true : false;
                    }
                }
            }
        );

    /**
     * On connect the service adopts this screen's playlist when its own is missing or empty. When
     * it holds the same playlist, the screen switches to the service's object so both share one
     * current index and state. A different non-empty playlist in the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection with the service is established.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            // A paused service keeps a steady time display.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.stop();
            }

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
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh starts the first track once the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Called when the connection with the service is lost.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Builds the "listening to" text: a title with artist, album and year in brackets, leaving out
     * empty parts, then the uri for a remote item. For example, "Song" with artist "A", no album
     * and year "1999" gives "Song (A, 1999)". Without a title the uri alone is used, or an empty
     * string if that is empty too.
     */
    private String buildListeningText(AudioItem item) {
        String result;
        String artist;
        String album;
        String yearString;
        boolean artistSet;
        boolean albumSet;
        boolean yearSet;

        if (item != null) {
            String trackTitle = item.title;
            if (!(trackTitle == null || trackTitle.length() <= 0)) {
                artist = item.artist;
                album = item.album;
                yearString = item.year;
                artistSet = !(artist == null || artist.length() <= 0);
                albumSet = !(album == null || album.length() <= 0);
                yearSet = !(yearString == null || yearString.length() <= 0);

                result = trackTitle;

                if (artistSet || albumSet || yearSet) {
                    result += " (";
                    if (artistSet) {
                        result += artist;
                        if (albumSet) {
                            result += ", " + album;
                        }
                        if (yearSet) {
                            result += ", " + yearString;
                        }
                    } else if (albumSet) {
                        result += album;
                        if (yearSet) {
                            result += ", " + yearString;
                        }
                    } else if (yearSet) {
                        result += yearString;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String itemUrl = item.uri;
                if (!(itemUrl == null || itemUrl.length() <= 0)) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Preferences come first, defaulting to OFF; the playlist, the service and OFF are tried in
     * that order only if no mode was read.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE
            );
        if (settings != null) {
            repeatMode = RepeatMode.valueOf
                (settings.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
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
     * The same order as getSavedRepeatMode, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE
            );
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf
                (settings.getString(PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services and unregisters every receiver; broadcasts sent while
     * stopped are not received, and onStart refreshes the seek bar and the cache sync reruns once
     * the cache service connects again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio292465_PlaylistManager.isSavingOrExpanding(this)) {
            startPlaylistSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service:
        if (serviceBound) {
            // serviceBindRequested is cleared with the binding so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Drop view references so they are looked up again.
        trackTitleView = null;
        // The refresh spinner is cleared and refreshProgress set to false.
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * On return from the background an expanded playlist is expanded again and a saved one is
     * reloaded if it is no more than one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio292465_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY);
            }
        }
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
     * Stores the list position and player state each time the screen loses focus, so
     * refreshPlaylistView can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Stops any running info lookup and the blink timer; pendingItem was already written to the
     * bundle if the state was saved.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
    }

    /**
     * The text last set as the title, even when no view was found; it is saved in the bundle and
     * compared with the "no track" text.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * The text is recorded before the view lookup so the title survives a missing view and a
     * recreation.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * True while the info dialog is on screen: set in showTrackInfo and cleared by the dialog's OK
     * and cancel.
     */
    boolean showingTrackInfo;

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            switch (v.getId()) {
            // With this playlist active the service moves back; otherwise only the screen
            // playlist's cursor moves and the rows are redrawn.
            case R.id.prev:
                if (isPlaylistActive()) {
                    startService(
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())
                        );
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each.
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            // Toggles between sequential and shuffle, starting from the saved mode.
            case R.id.indicator_shuffle:
                ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.next:
                if (isPlaylistActive()) {
                    startService(
                                new Intent(audioService.getNextAction(), null, this, audioService.getClass())
                            );
                } else if (playlist != null) {
                    // MANUAL tells the playlist the move came from the user.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
                    );
                }
                break;
            // Hands this playlist to the service, replacing whatever it held, and plays the
            // playlist's current index, or 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(TRACK_INDEX_EXTRA, currentIndex);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item while it exists; refreshProgress marks a spinner wanted before the menu was
     * built, and needRefresh keeps the refresh item in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgress;
    private boolean needRefresh;

    /**
     * A swatch color of -1 leaves the background alone; the controls container takes the toolbar
     * color, then every control is recolored for the swatch's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout topContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (topContainer != null) {
                topContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * Cached views; seekBar and trackTitleView are dropped in onStop so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar on each call and enables it only while the service plays this
     * playlist. Max and total time come from the duration, and a position or duration of -1 shows
     * "0:00". The change listener forwards user seeks only while this playlist is active, but
     * updates the time text either way.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title view is cached; playTrackAt
                    // clears the cache to force this.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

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
                        // Starts the once-a-second updates, which progressUpdater keeps going
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlaylistActive()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * Each run moves the bar to the service position and posts itself again 1000 ms later while
     * the service plays; once playback stops, or the seek bar reference is gone, no further run is
     * posted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating once a second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter the first time, with this activity as both listeners, and later swaps in
     * the new playlist. It then scrolls to the row savePlaylistState stored, index 0 if none, and
     * resyncs cache states.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter mAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292465);
                recyclerView.setAdapter(mAdapter);
            } else {
                PlaylistAdapter mAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (mAdapter != null) {
                    mAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int currentIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentIndex);
                }
            }

            // The new playlist's rows get their cache states.
            startCacheSyncTask();

            // A pending refresh plays track 0 when the service is stopped, or paused on a
            // different playlist; a service paused on this playlist is left paused.
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    // Matches the service's current track to the refreshed playlist and hands it to the service.
    private void matchServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist neither matches the screen playlist nor is the same as the new
        // one, the service keeps its own. Otherwise the service's current index is kept when its
        // item is the playing item; if not, the playing item is searched for by item, then by uri.
        // For example, a track playing at index 1 that sits at index 3 of the new list makes 3
        // current. The service's state is copied over before handing the new playlist to it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    if (targetIndex == -1
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            targetIndex = newPlaylist.indexOf(currentTrack);
                            if (targetIndex == -1) {
                                targetIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the player state and current track
     * index, with a synchronous commit.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) currentIndex = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        // playerState is null until the player has reported a state.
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

    // The list adapter calls this when an item is clicked.
    @Override
    public final void onItemClick(int pos) {
        // A negative position, as RecyclerView reports when an item has no position, is ignored.
        if (pos >= 0) {
            playTrackAt(pos);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Playback broadcasts and controls act on the service only while it holds this same playlist.
     */
    private boolean isPlaylistActive() {
        return (audioService != null)
            && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The current index is set even when nothing plays; playback needs both an adapter item at
     * that index and a connected service. When the service is not bound, the play intent is also
     * used to bind it; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
            startService(intent);

            trackTitleView = null; // Forces updateSeekBar to look up the title view again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * pendingTask is cleared when the cache service disconnects.
     */
    private Playlist playlist;
    private CacheBinding pendingTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask() {
        // Does nothing without a playlist or a connected cache service.
        if ((playlist == null) || (audioCacheService == null)) {
            return;
        }
        // The old task's loop checks isCancelled, and a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so it neither keeps looping nor redraws.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Walks the playlist on a background thread and brings each track's cache entry in line with
     * the files on storage and the player state; onPostExecute redraws the rows on the main thread
     * if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio292465 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if ((activity.playlist != null) && (cacheService != null)) {
                String url;
                AudioItem item;
                // autoDelete comes from NetworkUtils.isCacheEnabled and autoDownload from
                // NetworkUtils.isDownloadAllowed; both are read once per run.
                boolean autoDelete = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // Decided once per run; when the playlist is not active, each item is compared
                    // with AudioItem.empty() instead of the service's item.
                    boolean playlistActive = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = playlistActive
                        ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrentTrack = AudioItem.areSame(item, currentTrack);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A finished entry stays finished only when autoDelete is true and
                                // its file exists. For example, a finished entry whose file is
                                // gone has setFinished(url, false) called and marks the run as
                                // changed.
                                if (cacheItem.finished && !(autoDelete && activity.cachedFileExists(cacheService, url))) {
                                    cacheService.setFinished(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued entry starts downloading when downloads are allowed and
                                // the item is a downloadable non-stream; otherwise a playing or
                                // streaming entry that is not the current track of the active
                                // playlist is set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrentTrack)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: streaming or playing
                            // while it plays, paused while paused; other player states leave it as
                            // it is.
                            if (playlistActive && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the finished flags are checked.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (cacheService.contains(url)
                                    && cacheService.getItem(url).finished
                                    && !(autoDelete && activity.cachedFileExists(cacheService, url))) {
                                cacheService.setFinished(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a run that changed something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adds one entry per enabled action, with the action as group id and the row position as item
     * id; the ringtone entry also needs telephony, and track info is offered only when the item
     * exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing telephony service counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Switches for the context-menu actions and the share action; both the menu building and the
     * handlers check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Asks the manager to load the stored playlist if it is no older than maxAge milliseconds; the
     * answer arrives as one of the broadcasts handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent =
            new Intent(
                PLAYLIST_MANAGER_ACTION_LOAD,
                null, this, Audio292465_PlaylistManager.class
        );
        intent.putExtra(FILENAME_EXTRA, currentPlaylistFileName);
        intent.putExtra(MAX_AGE_EXTRA, maxAge);
        startService(intent);
    }

    // Asks the playlist manager to build the playlist from the track resources.
    private void expandPlaylist() {
        // A fresh playlist with the saved modes is set as the manager's current playlist before
        // the service starts; the intent carries the resource array ids, the file name and a flag
        // asking the manager to save after expanding.
        Intent intent =
            new Intent(
                PLAYLIST_MANAGER_ACTION_EXPAND,
                null, getApplicationContext(), Audio292465_PlaylistManager.class
            );
        PlaylistExpander pe = new PlaylistExpander(this);
        pe.path = PLAYLIST_NAME;
        pe.expandMode = ExpandMode.AUTOMATIC;
        pe.shuffleMode = getSavedShuffleMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.className = getClass().getName();
        Audio292465_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra(FILES_RES_ID_EXTRA, R.array.Audio292465_track_files);
        intent.putExtra(TITLES_RES_ID_EXTRA, R.array.Audio292465_track_titles);
        intent.putExtra(DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio292465_track_descriptions);
        intent.putExtra(TRACK_TYPES_RES_ID_EXTRA, R.array.Audio292465_track_types);
        intent.putExtra(FILENAME_EXTRA, currentPlaylistFileName);
        intent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * The manager saves whatever is its static current playlist, so this screen's playlist is set
     * there before the intent is sent.
     */
    private void startPlaylistSave() {
        Intent intent =
            new Intent(
                PLAYLIST_MANAGER_ACTION_SAVE,
                null, this, Audio292465_PlaylistManager.class
            );
        intent.putExtra(FILENAME_EXTRA, currentPlaylistFileName);
        Audio292465_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshSpinner() {
        // start refresh spinner in Options menu, or remember to once the menu exists
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Removes the spinner if the menu exists and, in either case, clears the wish to show it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgress = false;
    }

    /**
     * The permission is checked again instead of reading resultCode, and the pending ringtone
     * request goes on to the storage permission only when both stored values are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_ANDROID_O_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    requestSetRingtone(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                // Permission was not granted
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The request code is the context action stored by requestSetRingtone; an empty grantResults
     * array, which Android delivers when the request was interrupted, counts as denied. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case CONTEXT_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case CONTEXT_NOTIFICATION_SOUND:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case CONTEXT_ALARM_SOUND:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Needs mounted external storage and a valid track index. Live streams cannot be set, and a
     * ringtone cannot be set without telephony; otherwise SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void startSetRingtoneService(int trackItemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem item;

            if (playlist != null) {
                if (playlist.isValidIndex(trackItemId)) {
                    item = playlist.getItem(trackItemId);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    } else {
                        // Start SetRingtoneService to set the sound.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(AUDIO_ITEM_EXTRA, item);
                        setRingtoneIntent.putExtra(PLAYLIST_FOLDER_EXTRA, playlist.folder);
                        setRingtoneIntent.putExtra(RINGTONE_TYPE_EXTRA, ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
}
