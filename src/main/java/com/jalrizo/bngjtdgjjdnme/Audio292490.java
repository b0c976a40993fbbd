/*
 * Runs a screen that lists an audio playlist and controls its playback through a bound player
 * service. It keeps the rows, seek bar, buttons and mode icons in step with the service's
 * broadcasts. onCreate either builds a fixed playlist from resource arrays, or asks the playlist
 * manager service to load a stored copy and falls back to expanding it. The manager's broadcasts
 * then put the result in the playlist field, sync it into the player and refresh the adapter.
 * onStart binds the player and cache services and registers four receivers, and onStop undoes each
 * of these, so the two must stay paired. A background CacheSyncTask reconciles each row's cache
 * record with the player and the disk, while context menu actions set sounds through a permission
 * chain, share, download or delete files, and open a track info dialog filled by background
 * lookups.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrizo.bngjtdgjjdnme.Playlist.PlaylistExpander;

import java.io.File;
import java.io.IOException;

public class Audio292490 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean pendingInit = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be reached
     * in the "material" flavor.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Context menu group ids
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * Each group id names an action, and the item id of the same menu entry carries the playlist
     * index; onContextItemSelected switches on the group and uses the item id as the row.
     */
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_CACHE = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_PREROLL = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_MARK_UNPLAYED = 18;
    private static final int GROUP_ID_DELETE = 19;

    // Permission request codes
    private static final int PLAYER_SAVE_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Codes 1 to 3 are stored in pendingRequestCode and mapped back to a ringtone type by
     * setSoundWithPermission and onRequestPermissionsResult, so each code must stay paired with
     * its RingtoneManager type.
     */
    private static final int PLAYER_SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int PLAYER_SAVE_ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Kept apart from codes 1 to 3 because it goes to startActivityForResult, not to the
     * permission prompt; onActivityResult recognizes the return from the settings screen by this
     * value.
     */
    private static final int PLAYER_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Maximum age of a stored playlist (one day)
    private static final long REFRESH_PLAYLIST_EXPIRY_PERIOD = 86400000L;

    // Theme settings
    int appTheme = -1;
    /**
     * Set by onToolbarSwatchReady, and used there as the background of the player controls.
     */
    private int toolbarColor;

    // Playlist and now playing info
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is stored even when no title view exists, saved in the
     * instance state, and compared with the no_track string to decide whether a stop or a new
     * now-playing text blanks the title.
     */
    private String statusText;

    // User interface objects
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * updateSeekBar looks this view up again on every call; onStop nulls it, and progressUpdater
     * then does nothing because it checks for null first.
     */
    private SeekBar seekBar;
    /**
     * Null means not looked up yet. playTrackAt and onStop reset it, so the next updateSeekBar
     * call fetches the now-playing text from the service again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast is created lazily and reused by showToast, which only replaces its text before
     * showing it again.
     */
    private Toast toast = null;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper;
     * runnables posted from the track info lookups run there.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    // Colors
    private int accentColor = -536870913;
    /**
     * Both colors start at the same initial value until applyThemeColors replaces them.
     * accentColor tints the active controls and icons, and iconColor tints the shuffle and repeat
     * icons in their inactive state.
     */
    private int iconColor = -536870913;

    // Stuff for audio service
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindService is called with serviceStarting set, and serviceBound is set once the connection
     * arrives. onStart binds only when both are false, so a second start during a pending bind
     * does not bind twice; onStop clears both.
     */
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;

    // Stuff for audio cache service
    private boolean cacheBound;
    private CacheBinding cacheIndex;
    /**
     * Non-null only between cacheConnection's onServiceConnected and either onStop or a
     * disconnect. startCacheTask returns without it, and the download and delete actions then send
     * intents to the service instead.
     */
    private AudioCacheService audioCacheService;

    // Stuff for ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;

    // Stuff for playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Expand mode
    private boolean playlistExpandable;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found. The value survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * is expandable, and is restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * When set, refreshAdapter or the player connection starts track 0 once both a playlist and
     * the service exist, and then clears it; onCreate resets it to false.
     */
    private boolean refreshPending;

    // Configuration change support
    private boolean retainingInstance;

    // Stuff for permission management
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no request is pending. pendingItemIndex holds the playlist index of
     * the chosen item, and setAsRingtone later reads it as that index.
     */
    private int pendingItemIndex = -1;

    // Default player type
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu configuration
    private boolean contextRingtoneEnabled = true;
    /**
     * Like contextRingtoneEnabled, each of these flags gates adding its item in
     * onCreateItemContextMenu and is checked again when that item is chosen in
     * onContextItemSelected.
     */
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * Read by onCreateOptionsMenu to keep the share action always shown, or to remove it.
     */
    private boolean shareMenuEnabled = true;

    // Track info dialog support
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog: 3 is the progress dialog while a lookup
     * runs, and 2 is the result dialog that shows the collected fields.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Inflated by onCreateDialog for the result dialog. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the result dialog should be showing. onPrepareDialog fills the view only then,
     * onSaveInstanceState saves the scroll offset only then, and onCreate uses it to load the
     * playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the dialog's ScrollView. It is saved across recreation and applied by a
     * posted scrollTo in onPrepareDialog; new results reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The strings shown by the result dialog. They are saved and restored with the instance state,
     * so a recreated dialog shows the same text; an empty or null string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info was asked for. It is set from the context menu, read by onPrepareDialog to
     * start the lookup, parceled into the saved state, and cleared when the lookup ends or fails.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup, kept so that the progress dialog's cancel listener and onDestroy can cancel
     * it; every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Error text kept by TrackInfoResultListener for two error codes. differsFromLastBadHtml
     * compares a stream URI with it and skips the metadata fetch on a match, and the value is
     * saved in the instance state.
     */
    volatile String lastBadHtml;

    // Stuff for the blinking time display
    private boolean blinkOn = false;
    /**
     * Ticks while the player is paused. Every caller that stops it also sets the time view back to
     * VISIBLE, because stopping can leave the view hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Toggle visibility of the indicator
        @Override
        public void run() {
            // The time view is looked up lazily and nulled nowhere, so before its first lookup a
            // tick does nothing and blinkOn keeps its value.
            if (timeCurrentView != null) {
                if (blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                // blinkOn is flipped after it is used. The first tick, with blinkOn false, hides
                // the time, the next shows it, and so on.
                blinkOn = !blinkOn;
            }
        }
    });

    // Stuff for cache sync task
    private CacheSyncTask cacheTask;

    /**
     * Reads the stored preferences rather than the playlist's fields, so the icons match what
     * loadShuffleMode and loadRepeatMode return everywhere else.
     */
    private void showPlaybackIndicators() {

        // Update shuffle and repeat icons
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * The playlist itself goes to the manager through its static setCurrentPlaylist, and the
     * intent carries only the file name, so the static hand-off must happen before startService.
     */
    private void savePlaylist() {

        // Save playlist in background
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.action.SAVE", null, this, Audio292490_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292490_playlist.json");
        Audio292490_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as telephony present, and only PHONE_TYPE_NONE reports
     * false. Both the context menu and setAsRingtone use this to withhold the ringtone choice.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true; from API 23 on,
     * Settings.System.canWrite reports the special grant that the ringtone service needs.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton. The cancel
     * listener covers dismissal by back or by touching outside, so every way out of the dialog
     * reaches one of the two.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request before showing anything, because the settings screen returns through
     * onActivityResult, which needs both values to resume with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page for this package's write-settings grant.
                                // The data URI must name this application's package, or the page
                                // does not open on this app.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                                startActivityForResult(intent, PLAYER_WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the stored request, so a later onActivityResult
                                // cannot resume a request the user turned down.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * There are three outcomes. Storage permission granted: the sound is set at once and the
     * request is cleared. Not granted, with a rationale due: a dialog is shown first. Not granted,
     * no rationale: the system prompt opens directly. In both prompt cases
     * onRequestPermissionsResult finishes the job using pendingItemIndex.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // The storage grant is checked only after the write-settings step has passed, so both
        // permissions are in place before the ringtone service runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passing pendingRequestCode ties the system prompt's
                                        // result to the same ringtone type;
                                        // onRequestPermissionsResult switches on it and reads
                                        // pendingItemIndex.
                                        ActivityCompat.requestPermissions(Audio292490.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(
                        Audio292490.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        }
        else {
            // With the grant already present the sound is set at once. For example, code 2 maps to
            // TYPE_NOTIFICATION; an unknown code sets nothing but still clears the pending fields
            // below.
            switch (requestCode) {
                case PLAYER_SAVE_RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PLAYER_SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PLAYER_SAVE_ALARM_SOUND_PERMISSION_REQUEST:
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, so the
     * click and context menu listeners are attached once. It then restores the scroll row, may
     * start playback, and resyncs the cache states.
     */
    private void refreshAdapter() {

        // Update list adapter
        if (recyclerView != null) {
            // The activity passes itself as both listeners, routing row clicks to onItemClick and
            // long presses to onCreateItemContextMenu.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this, // onItemClickListener
                                this, // onItemContextMenuListener
                                playlist,
                                R.layout.audio_list_row_audio292490));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is the first fully visible row, saved by savePlaybackState on every
                // pause; it is 0 when nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Restore player state
            if (refreshPending && playlist != null && audioService != null) {

                // Check if playlist is same as service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // For example, when the player is paused on a different playlist, playlistMatch is
                // false and track 0 of this one starts; when it is paused on this playlist, the
                // pause is left as it is.
                boolean playlistMatch = playlist.isSameAs(servicePlaylist);

                // Start playback at beginning if the player is stopped, or paused on another playlist
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch)
                    playTrackAt(0);

                // Reset flag
                refreshPending = false;
            }

            // The new playlist's rows get their cache states
            startCacheTask();
        }
    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheTask() {
        // The task needs both a playlist and the cache service. Each arrives at its own time, and
        // both refreshAdapter and cacheConnection call here, so whichever comes second starts the
        // pass.
        if (playlist == null || audioCacheService == null)
            return;
        // A newer pass replaces an older one so that two tasks never write cache states at once;
        // the cancelled task does not refresh the list.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        // The task reads the activity's fields directly, so the reference must be set before
        // execute starts the background work.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * True only when the service holds the same playlist as this screen, by isSameAs. Seeking,
     * prev and next, the pause button and every player broadcast depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up afresh. When the service plays this playlist it sets the maximum,
     * position, time labels and title, starts the one-second progressUpdater loop if playing, and
     * installs the drag listener; otherwise the bar is only disabled.
     */
    private void updateSeekBar() {

        // Update the progress bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // No seek bar in the layout means none of the playback indicators here are updated,
        // including the play and pause buttons.
        if (seekBar != null) {

            // Check if playlist is playing from the player service
            if (audioService != null && isPlayingPlaylist()) {

                // Enable seek bar
                seekBar.setEnabled(true);

                // Check if player has loaded a track
                if (audioService.hasTrack()) {

                    // Initialize seek bar
                    seekBar.setMax(audioService.getDuration());

                    // Show track title
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Get elapsed time in the track
                    int position = audioService.getPosition();

                    // Set the progress to the current position
                    if (position != -1) {
                        // getPosition returns -1 when no position is known; the bar and the label
                        // then show zero rather than a negative time.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update total time
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00" as well, while the bar's maximum was
                    // already set from the same call above.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Update progress every second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Create listener for seek bar
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // setProgress calls from progressUpdater and from the broadcasts
                                // also fire this listener with fromUser false, and those must not
                                // seek, so only user drags reach the service.
                                if (fromUser) {
                                    // The label follows the drag even when the service holds
                                    // another playlist; only the seek itself requires this
                                    // playlist to be playing.
                                    if (audioService != null) {

                                        // Seek to the selected position
                                        if (isPlayingPlaylist())
                                            audioService.seekTo(progress);

                                        // Show the position that the user selected
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // Update the play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disable seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reached after bindService from onStart or playTrackAt. It reads the service out of the
     * binder, refreshes the indicators, and attaches this screen's playlist when the service is
     * idle or already on a matching one.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            // Get a reference to the service
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // Casting to ServiceBinder works only because the service runs in this process; the
            // binder's serviceRef hands over the service object itself.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Manually refresh indicators
            updateSeekBar();

            // Blink the time display if the player is paused
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinker != null)
                    blinker.start();

            // Attach our playlist to the service if it has none yet
            if (playlist != null && audioService != null) {

                // Check if the player is running a playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, takes this screen's playlist
                // with auto-play off, so binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {

                    // Still attached to the same playlist, so use the service's copy
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // When the service already holds a matching playlist, this screen adopts the
                    // service's object and points the adapter at it, so the rows show the
                    // service's current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Start playing the first track if a refresh was pending
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Manually refresh indicator buttons
            showPlaybackIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service that keeps each track's cache record; once connected, the sync pass
     * can run.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Names this screen's cache file for the service to load, before the sync pass reads
            // records from it.
            audioCacheService.queueLoad("Audio292490_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference makes startCacheTask return early, makes download and delete
            // send intents instead, and makes cancel do nothing until the service reconnects.
            audioCacheService = null;
            cacheIndex = null;
        }
    };

    /**
     * Takes the service's playing state, but pause is shown only when the service is also playing
     * this playlist; in every other case play is shown. The two buttons are always toggled
     * opposite to each other.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingPlaylist();

        // Update play button state
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        // Update pause button state
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    // Checks whether the cached file for the given URI exists
    private boolean cachedFileExists(AudioCacheService cacheService, String uri) {
        // Null or empty URIs count as not cached without touching the file system; otherwise the
        // service maps the URI to a file path and the file must exist.
        return cacheService != null
                && uri != null
                && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Background pass over the playlist that reconciles each row's cache record with the files on
     * disk and with the player's current item. It returns whether anything changed, so the list is
     * redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Set by startCacheTask before execute; the pass reads the playlist, the services and
         * cachedFileExists through it.
         */
        Audio292490 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread. With no playlist or cache service it reports no change and
         * does nothing.
         */
        @Override
        protected Boolean doInBackground(Object... params) {

            // Start by assuming there are no changes in the cache
            // This is used to eliminate unnecessary UI updates
            boolean hasChanges = false;

            // The services are copied to locals once, so a disconnect that nulls the activity's
            // fields during the pass does not affect it.
            final AudioCacheService cacheService = activity.audioCacheService;
            final AudioService audioService = activity.audioService;
            if (activity.playlist == null || cacheService == null)
                return new Boolean(hasChanges);

            // Check if cached files may be kept
            boolean cacheEnabled = NetworkUtils.isCacheEnabled();

            // Check if we're allowed to cache files in the background
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

            // With a player, the pass also aligns PLAYING, STREAMING and PAUSED states with it;
            // without one, only the finished-flag check in the else branch runs.
            if (audioService != null) {

                // Get the current item if this playlist is loaded in the player
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistLoadedInPlayer = activity.playlist.matches(servicePlaylist);
                // When the player holds another playlist, AudioItem.empty() is used as the current
                // item, so every row is compared with it.
                AudioItem currentItem = playlistLoadedInPlayer ? audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // isCancelled is checked before each row, so onStop or a newer pass ends the loop
                // without visiting the remaining rows.
                for (int i = 0; i < count && !isCancelled(); i++) {

                    // Get the current item
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {

                        // Get the item URI
                        String itemUri = item.uri;

                        // Check if this is the current item in the player
                        boolean isCurrentPlayerItem = AudioItem.areSame(item, currentItem);

                        // Rows without a cache record skip the two checks below, but they still
                        // reach the current-item update further down.
                        if (cacheService.contains(itemUri)) {

                            // Get a reference to the cache item
                            CacheItem cacheItem = cacheService.getItem(itemUri);

                            // If the file's finished flag is set but the file is no longer present,
                            // clear the finished flag
                            if (cacheItem.finished) {
                                // With caching disabled a finished file counts as gone, so its
                                // flag is cleared even if the file is still on disk.
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheService, itemUri);
                                if (!fileExists) {
                                    cacheService.setFinished(itemUri, false);
                                    hasChanges = true;
                                }
                            }

                            // Start queued prefetch tasks if prefetch is now allowed
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Rows queued earlier start downloading once downloads are allowed,
                            // but only downloadable, non-live items, and without playing them.
                            if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())

                                    // Queue up the download (but don't play)
                                    cacheService.download(
                                            item.uri, // fromUri
                                            false, // checkFinished
                                            false); // andPlay
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!playlistLoadedInPlayer || !isCurrentPlayerItem)) {
                                // For example, a row left in PLAYING from an earlier track while
                                // the player now plays another row is reset to STOPPED.
                                cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }

                        // Make sure that if this is the current player item, the playing or
                        // paused state is up to date.
                        if (playlistLoadedInPlayer && isCurrentPlayerItem) {
                            // Runs for the player's current row whether or not it had a cache
                            // record, and writes its status on every pass while it plays or
                            // pauses, so each such pass reports a change.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    hasChanges = true;
                                }
                                else {
                                    cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    hasChanges = true;
                                }
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            else {

                // Just do cache cleanup
                int count = activity.playlist.size();
                // Without a player, no row can be current, so only the missing-file check runs.
                for (int i = 0; i < count && !isCancelled(); i++) {

                    // Get the current item
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemUri = item.uri;
                        if (cacheService.contains(itemUri)) {

                            // Get a reference to the cache item
                            CacheItem cacheItem = cacheService.getItem(itemUri);

                            // If the file's finished flag is set but the file is no longer present, clear the finished flag
                            if (cacheItem.finished) {
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheService, itemUri);
                                if (!fileExists) {
                                    cacheService.setFinished(itemUri, false);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            // Return changed flag
            return new Boolean(hasChanges);
        }

        /**
         * Runs on the main thread and redraws all rows only when the pass changed something and
         * the list still exists.
         */
        @Override
        protected void onPostExecute(Boolean hasChanges) {

            // Don't refresh list if the task was cancelled
            if (isCancelled() || !hasChanges || activity.recyclerView == null)
                return;

            // Refresh list
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the index as current in the local playlist, then hands the playlist to the service and
     * sends a play intent carrying the index. Nothing is sent when the adapter has no item there
     * or the service is not yet known.
     */
    private void playTrackAt(int index) {

        // Show the selected track
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView is set in onCreate and never cleared, so it is used here without a null
        // check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {

            // Load the playlist into the player service
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The intent is built from the running service's own class and play action, so it
                // reaches the same service that is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
                startService(intent);

                // Reset the track title so we can refresh it when the service is bound
                trackTitleView = null;

                // Make sure the service is bound again
                if (!serviceBound) {
                    // serviceStarting keeps onStart from binding a second time while this bind is
                    // pending; when the bind completes, playerConnection refreshes the indicators.
                    serviceStarting = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else

                    // Make sure the playback indicators are up to date
                    updateSeekBar();
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives into onSaveInstanceState
     * even when the layout has no title view.
     */
    private void setTrackTitle(String status) {

        // Set UI status text
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    /**
     * Like setTrackTitle, this looks the view up once and keeps it; the blink runnable also uses
     * the same cached view.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Reposts itself every second: each run reads the position, updates the bar and label, and
     * posts again only while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater
            = new Runnable() {
        @Override
        public void run() {
            // After onStop nulls the seek bar, a run already posted does nothing and does not
            // repost.
            if (audioService != null && seekBar != null) {

                // Get current seek position
                int currentPosition = audioService.getPosition();

                // Update progress bar
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Keep updating while the player is playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * SEQUENTIAL, and any other mode through the default label, gets the shuffle drawable tinted
     * with iconColor; SHUFFLE keeps the current drawable and switches it to accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * The local playlist is shuffled whenever SHUFFLE is chosen. The service copy is shuffled only
     * when servicePlaylist.hasSameOrder(playlist) is false. The mode is stored as its enum name, so
     * renaming a constant makes the stored value fail in valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Update playlist objects in memory
        if (playlist != null) {

            // Store selection
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {

            // Store setting
            servicePlaylist.shuffleMode = shuffleMode;

            // If we're switching to shuffle mode, make sure the service playlist is shuffled
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist the comparison counts as false and the service copy is
                // shuffled; with one, a service copy already in the same order is not shuffled a
                // second time.
                boolean isSameAsLocalPlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;

                // Shuffle the underlying playlist
                if (!isSameAsLocalPlaylist)
                    servicePlaylist.shuffle();
            }
        }

        // Update indicator icon
        updateShuffleIcon(shuffleMode);

        // Save mode
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the value before returning, so later loadShuffleMode calls, such
                // as onPrepareOptionsMenu and the indicator toggle, read the new mode.
                preferenceEditor.commit();
            }
        }

        // Show toast message
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the repeat drawable in iconColor, ONE_TRACK the repeat-one drawable in
     * accentColor, and ALL_TRACKS the repeat drawable in accentColor, so ALL differs from OFF only
     * by color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
            switch (repeatMode) {
                default:
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The later SRC_IN filter replaces the one set on the line before it, so the
                // accent color is what shows.
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Unlike shuffle, the service receives the mode even when it holds another playlist. The local
     * playlist field and the REPEAT_MODE preference are updated as well, and a toast shows only
     * when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Update player service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update playlist object
        if (playlist != null)

            // Store selection
            playlist.repeatMode = repeatMode;

        // Update icon
        updateRepeatIcon(repeatMode);

        // Save mode
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("REPEAT_MODE", repeatMode.name());
                preferenceEditor.commit();
            }
        }

        // Show toast message
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Always yields "audio_event": the fixed word is lowercased and the suffix appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Null or empty text shows nothing; otherwise the single reused toast gets the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {

            // Create toast
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            // Show the toast
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was given: the accent then comes from the toolbar theme's text color, or
     * keeps its previous value when the theme attribute resolves to 0. iconColor is then derived
     * from the accent, and every control and label is tinted.
     */
    private void applyThemeColors(int primaryColor) {

        // Get the accent color from the toolbar theme if none was given
        if (primaryColor == -1) {
            // The toolbar theme resource is resolved from an attribute; 0 means the current theme
            // does not define it.
            int themeRes = ThemeUtils.resolveResourceId(Audio292490.this, R.attr.toolbar_theme);
            if (themeRes != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
        }
        else
            accentColor = primaryColor;

        // Set the icon color
        iconColor = accentColor;
        // When no toolbar theme resolves, iconColor stays equal to accentColor, so the shuffle and
        // repeat icons look the same whether active or not.
        int themeRes = ThemeUtils.resolveResourceId(Audio292490.this, R.attr.toolbar_theme);
        if (themeRes != 0)
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio292490.this, themeRes), accentColor);

        // Update text and button colors
        ImageView playImageView = (ImageView) Audio292490.this.findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) Audio292490.this.findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleTextView = (TextView) Audio292490.this.findViewById(R.id.track_title);
        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(accentColor);
        TextView currentTimeTextView = (TextView) Audio292490.this.findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(accentColor);
        ImageView prevImageView = (ImageView) Audio292490.this.findViewById(R.id.prev);
        if (prevImageView != null)
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImageView = (ImageView) Audio292490.this.findViewById(R.id.next);
        if (nextImageView != null)
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImageView = (ImageView) Audio292490.this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
            shuffleImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImageView = (ImageView) Audio292490.this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
            repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = (TextView) Audio292490.this.findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(accentColor);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and telephony exists for ringtones; each failure shows its own long
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {

        // Check if external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Get the selected track
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                // An out-of-range index leaves the item null and falls through to the
                // could-not-get-item toast.
                if (item != null) {

                    // Check if ringtone is a live stream (can't do this)
                    if (item.type.isLiveStream())
                        Toast.makeText(
                                Audio292490.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();

                        // Check if we're connected to telephony services if the file is a ringtone
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                        // Start background service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the whole item and the playlist's folder along with the
                        // RingtoneManager type, since the item alone is not located relative to
                        // that folder.
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        // Reached only for TYPE_RINGTONE on a device with no phone; notification
                        // and alarm sounds do not need telephony.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                    Toast.makeText(Audio292490.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio292490.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(
                    Audio292490.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * Maps the three RingtoneManager types to their label strings for the toasts. Any other value
     * throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Registered in onStart and removed in onStop for the ringtone service's RINGTONE_SET and
     * ERROR broadcasts.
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
     * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes, with OFF's name
     * as the default when nothing is stored. A stored name must match a RepeatMode constant, or
     * valueOf throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        // Get the current repeat mode
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)

            // Check the playlist object
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)

                // Check the player service
                repeatMode = audioService.getRepeatMode();
            else

                // Default to repeat off
                repeatMode = Playlist.RepeatMode.OFF;

        // Return repeat mode
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from the same preferences file that setShuffleMode writes, with
     * SEQUENTIAL's name as the default when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        // Get the current playlist mode
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)

            // Check the playlist object
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)

                // Check the player service
                shuffleMode = audioService.getShuffleMode();
            else

                // Default to sequential
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // Return shuffle mode
        return shuffleMode;
    }

    /**
     * Describes the playlist with its path, automatic expand mode, stored modes and this class's
     * name, and hands that to the manager through setCurrentPlaylist. It then starts EXPAND with
     * the four track resource arrays; the manager answers with PLAYLIST_EXPANDED or ERROR, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {

        // Send expand playlist message to PlaylistManager
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292490_PlaylistManager.class);

        // Describe the playlist to expand
        PlaylistExpander expander = new PlaylistExpander(this);
        // The same path is used when onCreate builds the fixed list, so both ways of building
        // produce a playlist for the same place.
        expander.path = "Audio292490/playlist_775021_703316_292490";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // Reload last playback modes
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();

        // Set player preferences
        expander.className = getClass().getName();

        // Hand the playlist over to the playlist manager
        Audio292490_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add playlist resource information
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292490_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292490_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292490_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292490_track_types);

        // Specify the location of the expanded playlist.
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292490_playlist.json");
        // Saving after expanding lets later starts read the stored file through loadPlaylist
        // instead of expanding again.
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expand
        startService(intent);

        // Manually start animating the Refresh action
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the stored playlist file, passing how old it may be. The manager
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver turns into
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        // Load the playlist in the background (so we don't block the UI)
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.action.LOAD", null, this, Audio292490_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292490_playlist.json");
        // onCreate passes one day normally and 0 while a track info dialog or request is being
        // restored; onRestart passes one day.
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Negative row indexes are ignored; any other index starts that track through playTrackAt.
     */
    @Override
    public void onItemClick(int index) {

        // Play the selected track
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as intents; prev and next
     * go to the service only while it plays this playlist and otherwise move the local index;
     * shuffle and repeat cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {

                // Tell player service to play
                if (audioService != null) {
                    // Play always reattaches this playlist to the service and starts at the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                // For example, with the service on another playlist the local current index moves
                // back one and the rows redraw, but playback does not change.
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, each direction with
                // its own toast.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF, each
                // step with its own toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Handles the player's broadcasts only while the service holds this playlist; while it holds
     * another one, every action is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check if we have a playlist to update
            String action = intent.getAction();
            // The if has no braces, so the entire action chain below belongs to this check.
            if (isPlayingPlaylist())

                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {

                    // Get the new playback state
                    String intentState = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    int intentPlayerType = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state string is ignored.
                    AudioService.PlaybackState state;
                    try {
                        // valueOf throws on a null or unknown name; the catch ends the handler, so
                        // an unreadable state neither redraws the rows nor resyncs the cache.
                        state = AudioService.PlaybackState.valueOf(intentState);
                    }
                    catch (RuntimeException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the new title and the pause button at once and resets
                        // the bar and label to zero, before any position arrives.
                        case Preparing: {

                            // Show the track title
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            // Update buttons
                            updatePlayPauseButtons(true);

                            // Don't blink anymore
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Reset timer values
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            break;
                        }

                        case Playing: {

                            // Manually refresh indicators
                            updateSeekBar();

                            // Update buttons
                            updatePlayPauseButtons(true);

                            // Don't blink anymore
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        // Paused leaves the bar where it is and blinks the time until another
                        // state arrives.
                        case Paused: {

                            // Update buttons
                            updatePlayPauseButtons(false);

                            // Blink while paused
                            if (blinker != null)
                                blinker.start();
                            break;
                        }

                        // Stopped looks the seek bar up again, because onStop may have nulled it,
                        // and resets the bar and label to zero.
                        case Stopped: {

                            // Remove the current progress
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            // Update playback buttons
                            updatePlayPauseButtons(false);

                            // Don't blink anymore
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Remove error message from previous track
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        }
                    }
                    // Every handled state redraws the rows and resyncs the cache states, which
                    // moves the current row's PLAYING, PAUSED or STREAMING status.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                    // The current track's row follows the player's state
                    startCacheTask();
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the seek bar found earlier by updateSeekBar; until
                    // then they are dropped.
                    if (seekBar != null) {

                        // Show current position
                        int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While stopped, non-empty text is
                    // blanked when the title shows anything other than no_track, so a stopped
                    // player does not bring back an old title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch. Its message replaces the title, and a
                    // missing message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
        }
    }

    /**
     * Any of the three cache actions (status change, download finished, file deleted) redraws all
     * rows, which read their cache state when bound.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A track's cache state changed: the rows show it
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Receives the manager's outcomes: LOADED installs the stored playlist and saves it again;
     * NOT_LOADED starts an expand; EXPANDED installs the new playlist and stops the animation;
     * ERROR stops the animation for ERROR_EXPANDING only; SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action to determine what happened in the playlist manager
            String action = intent.getAction();

            // Check if service is running this playlist
            boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Playlist loaded from storage
            if ("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Set a flag indicating if the service should get the playlist
                boolean shouldStartPlaying = serviceUsesPlaylist;

                // Reload the last-used playlist modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes its result through its static current playlist, not through
                // the intent, which carries only the action.
                Playlist cachedPlaylist = Audio292490_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {

                    // Set the playlist
                    playlist = cachedPlaylist;

                    // Set the playlist modes
                    playlist.repeatMode = repeatMode;
                    // The modes come from the preferences and replace whatever the loaded object
                    // held, so a reload keeps the user's last choice.
                    playlist.shuffleMode = shuffleMode;

                    // Update player service playlist, keeping its current track
                    syncServicePlaylist(playlist);

                    // Refresh the list adapter if it exists
                    refreshAdapter();

                    // Manually refresh indicator buttons
                    showPlaybackIndicators();

                    // Re-save the playlist
                    savePlaylist();

                    // When the service was idle or on the old list, it is also handed the new
                    // object here, with startIndex reset to 0.
                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Manually refresh indicators
                    updateSeekBar();

                    // Blink the time display if the player is paused on this playlist
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinker != null)
                            blinker.start();
                }
            }

            // Playlist not loaded - expand it
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))

                // Trigger the expand
                expandPlaylist();

            // Playlist expanded
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Set a flag indicating if the service should get the playlist
                boolean shouldStartPlaying = serviceUsesPlaylist;

                // Reload the last-used playlist modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Same steps as for a loaded playlist, except that the result is not saved again
                // here, because the expand request asked the manager to save it.
                Playlist expandedPlaylist = Audio292490_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    // Set the playlist
                    playlist = expandedPlaylist;

                    // Set the playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update player service playlist, keeping its current track
                    syncServicePlaylist(playlist);

                    // Refresh the list adapter if it exists
                    refreshAdapter();

                    // Manually refresh indicator buttons
                    showPlaybackIndicators();

                    if (shouldStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Reset progress indicator
                stopRefreshAnimation();
            }
            else if (!"com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // status holds a PlaylistStatus constant name; valueOf throws on any other
                    // string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Hide animation of refresh action item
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
     * Moves the service onto newPlaylist while keeping its place. No index is remapped when the
     * service's playlist matches the playlist field. The method returns without switching when the
     * service's playlist matches neither that nor newPlaylist. The player state is copied onto
     * newPlaylist before the switch.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // Reset the playlist cache before overlaying the new playlist
                Playlist.reset();
                // Playlist.reset runs before the comparisons whenever the service has a playlist,
                // even if the method then returns without switching.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Find the index of the item the player is on
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index is 3 but the player is on another item,
                    // that item is looked up in newPlaylist, first with indexOf and then by URI. A
                    // result of -1 leaves newPlaylist's index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        // Try to find the player's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // Set the playlist index
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Set the state to match the active playlist
                newPlaylist.playerState = audioService.getState();
            }

            // Change to the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Item ids carry the playlist index and group ids the action; onContextItemSelected reads
     * both. An invalid index adds nothing, and the track info item needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Get a reference to the selected item
        if (playlist != null && playlist.isValidIndex(index)) {

            // Show info item (only works for items that have titles)
            AudioItem item = playlist.getItem(index);
            // Without an item the header falls back to the generic title, but the sound and share
            // items are still added.
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add track info menu item
                menu.add(GROUP_ID_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add ringtone context menu item (if telephony is enabled)
            if (contextRingtoneEnabled)
                if (hasTelephony())
                    menu.add(GROUP_ID_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);

            // Add notification sound context menu item
            if (contextNotificationEnabled)
                menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

            // Add alarm sound context menu item
            if (contextAlarmEnabled)
                menu.add(GROUP_ID_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            // Add share menu item
            if (contextShareEnabled)
                menu.add(GROUP_ID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URI for
     * remote items, and uses the URI alone when there is no title; the result goes into the
     * listening_to string. For example, title T, album B, year Y and no artist give "T (B, Y)". A
     * null item yields listening_to with empty text.
     */
    private String describeItem(AudioItem item) {

        // Get the now-playing text
        String nowPlayingText = "";
        if (item != null)
            if (item.title != null && item.title.length() > 0) {

                // Get individual metadata components
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Put them all together
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is present, so a bare title has no brackets.
                nowPlayingText = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasYear)
                        nowPlayingText += year;
                    nowPlayingText += ")";
                }

                // Add URI if it should be shown
                if (item.isRemote()) {
                    // The space is added only when some text precedes the URI.
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
                nowPlayingText = item.uri;

        // Set sharing text
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Check if a parent activity exists in this flavor
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292490_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * audio_main must hold the views onCreate looks up: the recycler, which is used without a null
     * check, the controls stub and the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters: the controls stub is inflated before any control is looked up, the list
     * and layout manager exist before any playlist reaches refreshAdapter, and the saved flags are
     * restored before deciding how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call parent onCreate() to create toolbar
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292490_activity_title);

        // Make sure the music controls are present
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Without the stub, the controls are looked up in the main layout itself; when inflation
        // returns null the stub is hidden.
        if (controlsStub != null) {

            // Inflate player controls
            controlsStub.setLayoutResource(R.layout.music_controls);

            // Make sure the view ID is not set before inflate()
            controlsStub.setInflatedId(View.NO_ID);

            // Inflate the controls
            View stubView = controlsStub.inflate();
            if (stubView == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Initialize player controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Shuffle and repeat indicators
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler is required; it is dereferenced without a check and stays set for the
        // activity's life.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unset. The resolved value is later passed to AppInfo.getAppName for the share
        // text.
        if (appTheme == -1)
            appTheme = AppInfo.getAppNameResId(this);

        // Whether a track info request was in progress
        boolean doNotShowTrackInfo = false;

        // Restores what onSaveInstanceState wrote. The keys must match exactly, and missing ones
        // read as false, null or 0.
        if (savedInstanceState != null) {

            // Get saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a request in progress, sets the flag that makes the
            // playlist load use a zero maximum age.
            doNotShowTrackInfo |= showingTrackInfo;
            // The key "LastBad7Html" must be spelled the same as in onSaveInstanceState, or the
            // value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            doNotShowTrackInfo |= pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)

                // Set the track title
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so a recreated screen does not start track 0 by itself.
        refreshPending = false;

        // If the manager is still loading or expanding, for example after a rotation, no new
        // request is sent; only the menu flags and the animation are restored.
        if (!Audio292490_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check whether we need to generate the list at run time
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292490_track_types, R.array.Audio292490_track_files);

            // If the list needs to be generated, load it from the PlaylistManager
            if (playlistExpandable) {

                // Display the Refresh action item
                needRefreshAction = true;

                // For example, a normal start allows a stored playlist up to one day old (86400000
                // ms), while restoring a track info dialog or request passes 0.
                long maxExpiryAge = !showingTrackInfo && !doNotShowTrackInfo ? REFRESH_PLAYLIST_EXPIRY_PERIOD : 0L;
                loadPlaylist(maxExpiryAge);
            }
            else {

                // Create the playlist
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio292490/playlist_775021_703316_292490";
                // A fixed list is built synchronously from the four resource arrays, so the
                // adapter is filled at once without the manager.
                expander = expander.withResources(
                        this,
                        R.array.Audio292490_track_files,
                        R.array.Audio292490_track_titles,
                        R.array.Audio292490_track_descriptions,
                        R.array.Audio292490_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();

                // Set player preferences
                expander.className = getClass().getName();

                // Set the playlist field
                playlist = expander.build();

                // Create the list adapter
                refreshAdapter();
            }
        }
        else {

            // On first startup, check whether the playlist can be expanded
            if (savedInstanceState == null) {
                // On a first start while the manager is busy, expandability is worked out here;
                // after recreation it was restored from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292490_track_types, R.array.Audio292490_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The animation request is remembered through startProgressWhenReady if the menu is
            // not built yet.
            if (Audio292490_PlaylistManager.isExpanding(this))

                // Manually start animating the Refresh action
                startRefreshAnimation();
        }

        // Let the volume up/down buttons adjust the music volume instead of the ringtone volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Save display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Before the menu exists, refreshMenuItem is null, so the request is only remembered and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the remembered request even when no menu item exists, so a later menu build does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Builds the menu and captures refreshMenuItem for the animation methods. It stays null for a
     * fixed list, so they then only change the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the Share action item
        MenuItem shareMenuItem;
        if (shareMenuEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Show the Refresh action item only if the list can be expanded
        if (needRefreshAction) {
            // Replaying here covers refreshes started before the menu existed, for example from
            // onCreate while the manager is expanding.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so changes
     * made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks "off"; any other mode checks "on".
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubMenu.findItem(checkedItemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        // Set the current repeat mode
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedItemId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = shuffleSubMenu.findItem(checkedItemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true and the rest go to the base class. The shuffle items, and the
     * repeat items when there is no playlist, leave returnValue false, so the base class also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:

                // Scrolling to the current track is not supported
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            // The scroll row and player state are saved before the expand replaces the playlist,
            // so refreshAdapter can scroll back to the same row.
            case R.id.refresh:

                // Save prior state
                savePlaybackState();

                // Reload and expand the playlist
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            case R.id.stop:

                // Stop playback
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                returnValue = true;
                break;
            case R.id.shuffle_mode_off: {

                // Turn off shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {

                // Turn shuffle mode on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {

                // Turn repeat mode off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {

                // Restart song when it ends
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {

                // Repeat all songs
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            }
            // Prefers the service's now-playing text, skipping the no_track string, plus the URI
            // for remote items. Without a loaded track it describes the playlist's current item;
            // with nothing at all it names the app.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {

                    // Get the track title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);

                    // Add the URI if necessary
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlayingText = describeItem(playlist.getCurrentItem());

                // Set sharing text
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                returnValue = true;
                break;
        }

        return returnValue || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the playlist index set in onCreateItemContextMenu, and the group picks the
     * action. Unknown groups and INVALID_POSITION go to the base class, and every known group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Get the selected menu item
        boolean returnValue;
        int itemId = item.getItemId();
        // INVALID_POSITION is -1; playlist indexes are never negative, so it marks entries that
        // carry no row.
        if (itemId != AdapterView.INVALID_POSITION) {

            // Get a reference to the item's group
            switch (item.getGroupId()) {
                case GROUP_ID_TRACK_INFO: {

                    // Show track info dialog
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Get the information on the selected track
                            pendingTrackInfoItem = audioItem;
                            // The progress dialog's onPrepareDialog starts the lookup for
                            // pendingTrackInfoItem, so the item must be set first.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Sound items go through write-settings first and storage second. For example, on
                // API 23 or later without the grant: settings screen, then onActivityResult, then
                // setSoundWithPermission.
                case GROUP_ID_SET_RINGTONE: {

                    // Assign ringtone entry to selected item
                    if (contextRingtoneEnabled)
                        if (canWriteSettings())
                            setSoundWithPermission(PLAYER_SAVE_RINGTONE_PERMISSION_REQUEST, itemId);
                        else
                            requestWriteSettingsPermission(PLAYER_SAVE_RINGTONE_PERMISSION_REQUEST, itemId);
                    break;
                }

                case GROUP_ID_SET_NOTIFICATION_SOUND: {

                    // Assign notification sound entry to selected item
                    if (contextNotificationEnabled)
                        if (canWriteSettings())
                            setSoundWithPermission(PLAYER_SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
                        else
                            requestWriteSettingsPermission(PLAYER_SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
                    break;
                }

                case GROUP_ID_SET_ALARM_SOUND: {

                    // Assign alarm entry to selected item
                    if (contextAlarmEnabled)
                        if (canWriteSettings())
                            setSoundWithPermission(PLAYER_SAVE_ALARM_SOUND_PERMISSION_REQUEST, itemId);
                        else
                            requestWriteSettingsPermission(PLAYER_SAVE_ALARM_SOUND_PERMISSION_REQUEST, itemId);
                    break;
                }
                // Both play groups do the same thing: start the row through playTrackAt.
                case GROUP_ID_PLAY: {

                    // Play entry
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case GROUP_ID_PLAY_PREROLL: {

                    // Play entry
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only on the row that is current in the service's own
                // playlist; any other row is ignored.
                case GROUP_ID_PAUSE: {

                    // Pause the entry if it is the one playing
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Send pause message to audio service
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case GROUP_ID_STOP: {

                    // Stop the entry if it is the one playing
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Send stop message to audio service
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // The share intent is built only when an item exists; each failure shows its own
                // toast and sends nothing.
                case GROUP_ID_SHARE: {

                    // Share entry
                    if (contextShareEnabled) {
                        String nowPlayingText;
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {

                                // Set sharing text
                                nowPlayingText = describeItem(audioItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (sharingIntent != null)
                            startActivity(sharingIntent);
                    }
                    break;
                }

                // With the cache service bound it downloads directly; otherwise the same request
                // goes out as a DOWNLOAD intent, which starts the service. AUTOPLAY is true here
                // and false for GROUP_ID_DOWNLOAD.
                case GROUP_ID_CACHE: {

                    // Select the corresponding AudioItem
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Tell service to download this file and start playing it
                            if (audioCacheService != null)
                                audioCacheService.download(
                                        audioItem.uri,
                                        false, // checkFinished
                                        true); // andPlay
                            else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Same checks as the cache action, but the download does not play when it
                // finishes.
                case GROUP_ID_DOWNLOAD: {

                    // Get the corresponding AudioItem
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())

                            // Tell service to download this file
                            if (audioCacheService != null)
                                audioCacheService.download(
                                        audioItem.uri,
                                        false, // checkFinished
                                        false); // andPlay
                            else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing is sent.
                case GROUP_ID_CANCEL: {

                    // Cancel the download of a file
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                // For the row now in the player, the service seeks to 0 and the cached progress is
                // cleared. For any other row only the cached progress is cleared, which needs the
                // cache service.
                case GROUP_ID_MARK_UNPLAYED: {

                    // Mark this track as unplayed
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // startIndex 0 and auto-play off keep the service from resuming mid-track
                        // after the seek.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                            // Don't resume from middle of file
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Reset timer
                            audioService.seekTo(0);

                            // Update cached playback position
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null) {

                            // Clear the progress value in the audio cache
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                            changed = false;

                        // Refresh the screen
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deleting works with or without the bound cache service; without it the request
                // goes out as a DELETE intent.
                case GROUP_ID_DELETE: {

                    // Delete the file
                    if (playlist != null) {

                        // Get the corresponding AudioItem
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)

                            // Tell service to delete this file
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            returnValue = true;
        }
        else
            returnValue = super.onContextItemSelected(item);
        return returnValue;
    }

    /**
     * Binds the player with a START intent, registers each receiver once (the null checks skip any
     * still registered), binds the cache service, then refreshes the seek bar from whatever
     * service state exists.
     */
    @Override
    protected void onStart() {

        // Inherit default behavior
        super.onStart();

        // Load the current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service, if it's not already bound
        // This lets us get commands from the player to update the UI
        if (!serviceBound && !serviceStarting) {
            // BIND_AUTO_CREATE creates the service if it is not running, so the first start of the
            // screen brings the player up.
            serviceStarting = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Create audio broadcast receiver
        if (audioServiceReceiver == null) {
            // The category must match what the player's broadcasts carry, or this filter does not
            // receive them.
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Create the receiver for the ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Create playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292490.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Bind the cache service, which keeps each track's cache state. Set before binding, as
        // for the player; onStop clears it after unbinding.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Cache state changes, finished downloads and deletions all redraw the list through
        // AudioCacheServiceReceiver.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Manually refresh indicators
        updateSeekBar();
    }

    @Override
    protected void onResume() {

        // Inherit default behavior
        super.onResume();
    }

    /**
     * Saves the scroll row and player state on every pause, so refreshAdapter can return the list
     * to the same row.
     */
    @Override
    protected void onPause() {

        // Inherit default behavior
        super.onPause();

        // Save last-visible index
        savePlaybackState();

        // Reset retainingInstance variable
        retainingInstance = false;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed: EXPANDED status
     * expands again, SAVED reloads with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand an expandable playlist
        if (playlistExpandable) {
            AdHelper.refresh();

            // The status reflects what the manager last did for this playlist.
            PlaylistStatus playlistStatus = Audio292490_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(REFRESH_PLAYLIST_EXPIRY_PERIOD);
        }
    }

    /**
     * Writes listIndex, the player state name and the current track to the activity's private
     * preferences. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {

        // Save last-visible index
        if (layoutManager != null) {

            // Get the first fully visible row
            int rowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty or unlaid list, is saved as row 0.
            if (rowIndex == RecyclerView.NO_POSITION)
                rowIndex = 0;

            // Save the current position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", rowIndex);

                    // Save playback state
                    if (playlist != null) {
                        if (playlist.playerState != null)
                            editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * The keys here must match those read in onCreate. The scroll offset is saved only while the
     * result dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base class runs first, so the keys written below must differ from any it uses.
        super.onSaveInstanceState(outState);

        // Store the pending track info request
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        // Saved even when null, which restores as null and lets differsFromLastBadHtml fetch any
        // stream again.
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the "show dialog" flag
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get the track info scroll position
        if (showingTrackInfo && trackInfoView != null) {

            // Get a reference to the ScrollView that holds the text
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the raw dialog text
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save action bar information
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save playlist state
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Call parent to restore state
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs, and onPrepareDialog fills them on each showDialog. The
     * result dialog inflates trackInfoView, which onPrepareDialog and onSaveInstanceState then
     * read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent, since the dialog's setView attaches it.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GET_TRACK_INFO:
                // Indeterminate, because the lookups report no progress; only cancel or completion
                // ends it.
                final ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the running lookup and
                        // forgets the requested item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the result dialog, each metadata section (artist, album, year, stream status,
     * description) has a heading view, a line view and a text view, shown or hidden together
     * depending on whether its string is empty. For the progress dialog, it starts the lookup that
     * suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The result dialog is filled only while showingTrackInfo is set, so a dismissed dialog is
        // not refilled.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                // Set track title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title string instead.
                if (titleTextView != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));

                // Set artist information
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Set album information
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                // Set year information
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                // Set SHOUTcast information
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                // Set description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the ScrollView that holds the text
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so that the scroll runs after the new description text has been
                        // laid out.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Three lookups: live streams fetch metadata through MetadataFetchTask, assets read
            // their tags from the packaged file, and other items are read by StreamMetadataTask
            // from their URI. With no pending item an error toast is posted instead.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // A stream whose URI matches lastBadHtml is not fetched again; its dialog opens at
                // once with empty stream info.
                if (audioItem.type.isLiveStream()) {

                    // Fetch stream metadata unless this stream previously gave bad HTML
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(
                                new TrackInfoResultListener(this, audioItem)
                        );
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    }
                    else
                        showTrackInfo(audioItem, StreamInfo.empty());
                }
                else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoReadyListener(this, audioItem);

                    // Both non-stream lookups report through TrackInfoReadyListener; only the data
                    // source differs.
                    if (audioItem.isAsset()) {

                        // Read the track info from the asset file
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {

                            // Get the desired file path
                            String path = audioItem.uri;
                            // Asset paths are relative to the playlist folder: folder "f" and uri
                            // "a.mp3" give "f/a.mp3", while an empty or null folder leaves the uri
                            // unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            // Ask the asynctask to extract the track info
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task is never run, and the
                            // fallback dialog shows just the title and description.
                            e.printStackTrace();

                            // Forget the task and the pending request
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Posted rather than run here, so the fallback's removeDialog does not
                            // run inside this onPrepareDialog call for the same dialog.
                            if (uiHandler != null)
                                uiHandler.post(new TrackInfoFallback(this, audioItem));
                        }
                    }
                    else {

                        // Read the track info from the remote file
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if (uiHandler != null)
                uiHandler.post(new TrackInfoErrorToast(this));
        }
    }

    /**
     * Ends the track info lookup: the task is done. (The track info helpers call it as the
     * progress dialog goes.)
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
        pendingTrackInfoItem = null;
    }

    /**
     * False for a null URI or for one equal to lastBadHtml, and true otherwise, including while
     * lastBadHtml is null.
     */
    private boolean differsFromLastBadHtml(String currentUri) {
        return currentUri != null && !currentUri.equals(lastBadHtml);
    }

    /**
     * May be called from the lookup's listener. The task and pending-item fields are cleared at
     * once, and every other field is set on the main thread through uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {

        // The track info request has finished
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(
                    new Runnable() {

                        // On the main thread, the progress dialog is swapped for the result
                        // dialog. With a real result the title becomes, for example, "T", two line
                        // separators, then "S" for song title S, and the stream text lists status,
                        // listeners, peak, maximum and bitrate. Otherwise only the item's title is
                        // used. Artist, album and year are always cleared.
                        @Override
                        public void run() {

                            // Remove the progress dialog
                            removeDialog(DIALOG_GET_TRACK_INFO);

                            // Copy the track information
                            if (result != null && result != StreamInfo.empty()) {
                                // The result is compared with StreamInfo.empty() by reference,
                                // and only a real result fills the stream text. A nonzero
                                // online shows online, zero shows offline.
                                String lineBreak = System.getProperty("line.separator");

                                // Set the track title, followed by the description if there is one
                                if (result.getSongTitle().length() > 0)
                                    trackInfoTitle = audioItem.title + lineBreak + lineBreak + result.getSongTitle();
                                else
                                    trackInfoTitle = audioItem.title;

                                // Show Shoutcast status
                                trackInfoShoutcast =
                                        (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak
                                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak
                                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak
                                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak
                                                + getString(R.string.metadata_bitrate, result.bitrate);
                            }
                            else {
                                // An empty result is compared by reference, so only the shared
                                // empty instance takes this path.
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            // Show the dialog
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            differsFromLastBadHtml(audioItem.uri);
                        }
                    }
            );
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy with it, stops
     * the cache pass, unbinds both services and unregisters all four receivers, nulling each so
     * the next onStart creates them again.
     */
    @Override
    protected void onStop() {

        // Inherit default behavior
        super.onStop();

        // Save the playlist if it was expanded and the playlist manager has not saved it
        if (playlistExpandable && !Audio292490_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel threads if they're running
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from audio service
        if (serviceBound) {
            // serviceStarting is cleared too, so the next onStart binds again.
            unbindService(playerConnection);

            // Indicate that the service needs to be rebound
            serviceBound = false;
            serviceStarting = false;
        }

        // Remove audio broadcast receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove the receiver for the ringtone service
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Unbinding does not call onServiceDisconnected, so the reference is dropped here;
            // startCacheTask then waits for the next connection.
            audioCacheService = null;
        }

        // Forget views that are looked up again later
        trackTitleView = null;
        seekBar = null;

        // Update action bar
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a lookup still running and stops the blink; the service was already unbound in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel the track info task if it is still running
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        // Stop blinking
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set the retaining flag
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Continues setSoundWithPermission after the system prompt. A grant for codes 1 to 3 sets the
     * sound for pendingItemIndex, while a denial or an empty result from a cancelled prompt sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case PLAYER_SAVE_RINGTONE_PERMISSION_REQUEST: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                    // Permission granted - go ahead and save the file
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PLAYER_SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                    // Permission granted - go ahead and save the file
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PLAYER_SAVE_ALARM_SOUND_PERMISSION_REQUEST: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                    // Permission granted - go ahead and save the file
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every code, including those passed to the base class, so a finished prompt
        // never leaves a request behind.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the write-settings screen, the grant is read again with canWriteSettings
     * rather than from resultCode, and then the storage step runs with the stored request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the write settings permission screen
        if (requestCode == PLAYER_WRITE_SETTINGS_PERMISSION_REQUEST) {

            // Check if permission was granted
            if (canWriteSettings()) {

                // Recheck storage permission before saving the file
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
            }
            else {
                // Clear out pending job
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A toolbar color of -1 leaves the controls' background alone. textColor goes to
     * applyThemeColors, where -1 means the accent comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {

        // Use the toolbar color as the player controls background
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsLayout != null)
                playerControlsLayout.setBackgroundColor(this.toolbarColor);
        }

        // Apply chosen accent color to the player controls
        applyThemeColors(textColor);
    }

/**
 * Callback for a track lookup started for loadItem: shows the result,
 * or keeps the error text for some error codes.
 */
final class TrackInfoResultListener implements MetadataFetchTask.Listener {
	/**
	 * The activity whose fields the lookup result fills.
	 */
	final Audio292490 owner;
	final AudioItem loadItem;
	TrackInfoResultListener(Audio292490 owner, AudioItem loadItem) { this.owner = owner; this.loadItem = loadItem; }
	/** Called with the {@link StreamInfo} of the lookup */
	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showTrackInfo(loadItem, streamInfo);
	}
	/** Called when the lookup fails; the error text is kept for codes -3 and -1 */
	@Override
	public final void onError(String errorContents, int statusCode) {
		// Only codes -3 and -1 keep errorContents in lastBadHtml. Other errors are dropped.
		switch (statusCode) {
			case MetadataFetchTask.ERROR_BAD_VALUES:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: {
				owner.lastBadHtml = errorContents;
				break;
			}
			default: {
				break;
			}
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		// run is called directly rather than posted through uiHandler, so the dialog removal and
		// the toast happen on whichever thread delivers onError.
		new TrackInfoErrorToast(owner).run();
	}
}

/**
 * Fallback showing the track information dialog with only the title and
 * description of the track specified by loadItem.
 */
final class TrackInfoFallback implements Runnable {
	final Audio292490 owner;
	final AudioItem loadItem;
	TrackInfoFallback(Audio292490 owner, AudioItem loadItem) { this.owner = owner; this.loadItem = loadItem; }
	@Override
	public final void run() {
		// Ends in the same state as showTrackInfo without a result: the task and pending item are
		// cleared, the scroll is reset and the result dialog is shown.
		owner.removeDialog(DIALOG_GET_TRACK_INFO);
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		owner.trackInfoTitle = loadItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = loadItem.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(DIALOG_TRACK_INFO);
	}
}

/**
 * Removes the track information progress dialog and displays a toast
 * saying that the information on the track could not be obtained.
 */
final class TrackInfoErrorToast implements Runnable {
	final Audio292490 owner;
	TrackInfoErrorToast(Audio292490 owner) { this.owner = owner; }
	@Override
	public final void run() {
		owner.removeDialog(DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
