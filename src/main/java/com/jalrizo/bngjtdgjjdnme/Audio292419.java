/*
 * Plays a list of audio tracks through a separately running AudioService and shows the list in a
 * RecyclerView with player controls, a seek bar and a title line. Play, pause, stop, previous and
 * next go to the service as start intents, while a binding lets the activity read the player's
 * state, position and playlist. A second binding to AudioCacheService, plus a background
 * CacheScanTask, keeps each row's download or play state in step with the player and with files on
 * disk. A playlist that needs no expanding is built from resource arrays at once; otherwise
 * Audio292419_PlaylistManager loads or expands it, and its broadcast replaces the playlist field
 * and passes it on to the service. onStart sets up both bindings and the four broadcast receivers,
 * and onStop removes them; shuffle and repeat modes are kept in shared preferences.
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

import com.jalrizo.bngjtdgjjdnme.Playlist.AdvanceReason;
import com.jalrizo.bngjtdgjjdnme.Playlist.RepeatMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks on the player buttons, plus row clicks and row context-menu requests from
 * PlaylistAdapter, which reports them by row position. Lifecycle callbacks, the service
 * connections and the receivers registered here all run on the main thread and share the fields
 * below; CacheScanTask.doInBackground reads the same fields from a worker thread.
 */
public class Audio292419 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the track
     * position from the item id. Values 1 to 3 also serve as the sound type passed to
     * requestWriteStorageAndSet and as the permission request codes that come back in
     * onRequestPermissionsResult. onCreateItemContextMenu here adds only the ringtone,
     * notification, alarm, share and track info groups; items with the other ids are still handled
     * when they arrive.
     */
    private static final int SUBITEM_TYPE_RINGTONE = 1;
    private static final int SUBITEM_TYPE_NOTIFICATION_SOUND = 2;
    private static final int SUBITEM_TYPE_ALARM_SOUND = 3;
    private static final int SUBITEM_TYPE_SHARE = 4;
    private static final int SUBITEM_TYPE_SHOW_TRACK_INFO = 6;
    private static final int SUBITEM_TYPE_DOWNLOAD_TO_INDEX = 11;
    private static final int SUBITEM_TYPE_DOWNLOAD_AT_INDEX = 12;
    private static final int SUBITEM_TYPE_CANCEL_DOWNLOAD_AT_INDEX = 13;
    private static final int SUBITEM_TYPE_PLAY_AT_INDEX = 14;
    private static final int SUBITEM_TYPE_RESUME_AT_INDEX = 15;
    private static final int SUBITEM_TYPE_PAUSE_AT_INDEX = 16;
    private static final int SUBITEM_TYPE_STOP_AT_INDEX = 17;
    private static final int SUBITEM_TYPE_RESTART_AT_INDEX = 18;
    private static final int SUBITEM_TYPE_DELETE_CACHE_AT_INDEX = 19;
    /**
     * Ids for showDialog. The progress dialog that shows while track info is fetched is removed by
     * showTrackInfo, which then shows the track info dialog.
     */
    private static final int DIALOG_TYPE_TRACK_INFO = 2;
    private static final int DIALOG_TYPE_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it before
     * going on to the storage permission step.
     */
    private static final int PERMISSION_REQUEST_ACTIVITY_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Resource id of the app label. onCreate looks it up only while this is -1, and the share text
     * uses it when no track text is available.
     */
    int appLabelResId = -1;
    /**
     * Sound type (1 to 3) and playlist position that wait on a permission step. A -1 in either
     * means nothing is pending; every outcome of the permission flow sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick second message replaces the text of the first
     * instead of queueing behind it.
     */
    private Toast toastMessage = null;
    /**
     * Tint colors for the controls. onCreate sets both through applyThemeColors(-1), and
     * onToolbarSwatchReady may set them again. Accent marks active controls and secondary marks an
     * inactive shuffle or repeat indicator.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private static boolean sShowHints = true;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceBindRequested stops onStart from binding a second time while a bind made
     * by onStart or playTrackAt is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates a context-menu entry both when the menu is built and again when the entry is
     * picked. shareMenuShown decides whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Blink phase: the blinker's runnable shows the time view when this is true and hides it when
     * false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Connection to the player service. Besides recording the binding, it reconciles the
     * activity's playlist with the one the service holds and redraws the seek bar and the mode
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder is this package's ServiceBinder; its serviceRef reference yields the
            // running AudioService.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds a nonempty list equal to ours (isSameAs), the
                // activity adopts the service's own Playlist object, so both share one current
                // index and order, and the adapter is switched to it. If the service holds a
                // different nonempty list, it keeps playing that list and ours is left as is. If
                // it holds none or an empty one, ours is handed to it. Both handover cases reset
                // startIndex to 0 and switch autoplay off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are drawn again here because getShuffleMode and getRepeatMode can
            // fall back to the service's modes once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service. On connect it asks the service to load the records kept in
     * this activity's .dat file, then scans the playlist so the rows show their cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio292419_cache.dat");

            startCacheScanTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Set by the player connection and cleared in onDestroy, not in onStop.
     */
    private AudioService audioService;
    /**
     * Set by the cache connection and cleared when onStop unbinds; CacheScanTask copies it into a
     * local when it starts.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheBinding;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one scan runs at a time: startCacheScanTask cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheScanTask cacheScanTask;

    /**
     * Runs the CacheScanTask over the playlist, replacing one that is still running.
     */
    private void startCacheScanTask() {
        // With no playlist there is nothing to scan, and without the bound cache service no record
        // can be read. The cache connection and refreshPlaylistAdapter call this again once those
        // are in place.
        if (playlist == null || audioCacheService == null) {
            return;
        }
        if (cacheScanTask != null) {
            // cancel(true) interrupts the old task. Its loop also checks isCancelled for each
            // item, and its onPostExecute skips the redraw when cancelled, so only the newest scan
            // redraws the list.
            cacheScanTask.cancel(true);
        }
        cacheScanTask = new CacheScanTask();
        // doInBackground reads the activity through outerActivity straight away, so it has to be
        // set before execute.
        cacheScanTask.outerActivity = this;
        cacheScanTask.execute();
    }
    // Toggles the current time view on each tick so it blinks while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Track info dialog state. showTrackInfo fills these fields, onPrepareDialog copies them into
     * the dialog, and onSaveInstanceState and onCreate carry them across recreation so the dialog
     * can be rebuilt with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is set the progress dialog's work is not
     * finished; onPrepareDialog reads it to pick a fetch, and it is saved with the instance state.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value. When they are equal, no metadata
     * fetch runs and the dialog shows empty stream info. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    private boolean pendingRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track arrays need expanding by the playlist manager. If so, onCreate takes the
     * load and expand route instead of building the list at once, and onStop and onRestart save or
     * reload the list.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The options menu's refresh entry, or null before the menu exists or when the entry was
     * removed. progressSpinning records a spinner request made while it was null, so
     * onCreateOptionsMenu can show the spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressSpinning;
    /**
     * Whether the refresh entry is kept in the options menu. onCreate sets it only on the
     * expandable route, and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Lower-cases the activity type and adds the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292419_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the disk and the
     * player. It clears finished flags whose file is no longer usable, starts queued downloads
     * when downloading is allowed, moves stale PLAYING or STREAMING records to STOPPED, and marks
     * the track now playing as PLAYING, STREAMING or PAUSED. It returns whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheScanTask extends AsyncTask {
        Audio292419 outerActivity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The service is read once, since onStop can clear the field while this runs.
            AudioCacheService cacheService = outerActivity.audioCacheService;
            AudioService audioService = outerActivity.audioService;
            if (outerActivity.playlist != null && cacheService != null) {
                // isCacheEnabled decides whether a finished record may stay finished.
                // isDownloadAllowed decides whether queued downloads may start.
                boolean onWifi = NetworkUtils.isCacheEnabled();
                boolean isOnline = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // An item can be the one playing only when the service plays this same
                    // playlist. Otherwise nowPlaying is AudioItem.empty(), and the state marking
                    // further down also requires playlistIsPlaying.
                    boolean playlistIsPlaying = outerActivity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem nowPlaying = playlistIsPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = outerActivity.playlist.size();
                    // The size is read once. The loop stops as soon as the task is cancelled,
                    // leaving the remaining records untouched.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = outerActivity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemIsPlaying = AudioItem.areSame(item, nowPlaying);
                            if (cacheService.contains(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                // A finished record stays finished only if caching is enabled and
                                // a file exists at the service's path for the uri. For example, a
                                // cached file deleted from disk, or caching being off, turns
                                // finished back to false and counts as a change.
                                if (cacheItem.finished && !(onWifi && outerActivity.isCachedFile(cacheService, itemUri))) {
                                    cacheService.setFinished(itemUri, false);
                                    changed = true;
                                }
                                // Queued items start downloading only when allowed and only if
                                // they are downloadable and not live streams. The arguments match
                                // the context menu's download without autoplay.
                                if (isOnline && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.PLAYING ||
                                        cacheItem.state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !itemIsPlaying)) {
                                    // Reached when a record says PLAYING or STREAMING while the
                                    // service is on another playlist or another track, for example
                                    // the previous track's row after a skip. The stale state
                                    // becomes STOPPED.
                                    cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the item had a cache record. The current
                            // track's record follows the player: STREAMING or PLAYING while it
                            // plays, PAUSED while it is paused. In any other player state the
                            // record is left as it is.
                            if (playlistIsPlaying && itemIsPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the finished-flag check runs, because there is no
                    // current track to compare play states against.
                    int playlistSize = outerActivity.playlist.size();
                    for (int j = 0; j < playlistSize && !isCancelled(); j++) {
                        AudioItem audioItem = outerActivity.playlist.getItem(j);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (cacheService.contains(itemUri) &&
                                    cacheService.getItem(itemUri).finished &&
                                    !(onWifi && outerActivity.isCachedFile(cacheService, itemUri))) {
                                cacheService.setFinished(itemUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean from doInBackground. The redraw is skipped if the
            // task was cancelled or the list view is gone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && outerActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * True only when the service object and the playlist both exist and the service's list
     * isSameAs ours. The buttons, the seek bar and the service broadcasts use this to choose
     * between talking to the service and acting on the local playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean same = false;
        if (audioService != null && playlist != null) {
            same = playlist.isSameAs(audioService.getPlaylist());
        }
        return same;
    }

    /**
     * Before API 23 (M) changing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device counts as a phone when no TelephonyManager is returned or its phone type is
     * anything but PHONE_TYPE_NONE. A device that reports PHONE_TYPE_NONE gets no ringtone entry
     * and a toast if one is asked for.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a cache service, a non-empty uri and an existing file at the service's path
     * for that uri. CacheScanTask uses it to decide whether a finished record stays finished.
     */
    private boolean isCachedFile(AudioCacheService service, String uri) {
        return service != null && uri != null && uri.length() > 0
                && new File(service.getPath(uri)).exists();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument:
     * BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2. Backing out of the dialog calls the cancel
     * listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * First permission step for setting a sound. It stores the pending type and position, asks the
     * user to confirm, and opens the system write-settings screen for this package. The answer
     * arrives in onActivityResult, which goes on to the storage step. Declining or cancelling
     * clears the pending pair.
     */
    private void requestWriteSettingsAndSet(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; any other button, such as
                            // BUTTON_NEGATIVE (-2), clears the pending request.
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                                startActivityForResult(intent, PERMISSION_REQUEST_ACTIVITY_MANAGE_WRITE_SETTINGS);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Second permission step, for WRITE_EXTERNAL_STORAGE. If it is already granted, the sound is
     * set at once and the pending pair cleared. If not and a rationale should be shown, a confirm
     * dialog comes first; otherwise the request goes straight out. The request code is the type, 1
     * to 3, so onRequestPermissionsResult knows which sound to set, and it reads the position from
     * pendingPermissionItem.
     */
    private void requestWriteStorageAndSet(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -1:
                                        // The request code comes from the pending type stored on
                                        // entry, so it matches the type the user asked for.
                                        ActivityCompat.requestPermissions(Audio292419.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        return;
                                    case -2:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Types 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        // Any other type sets nothing, but the pending pair is still cleared.
        switch (type) {
            case 1:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index with a
     * non-null item, not a live stream, and for ringtones a phone device. The first check that
     * fails shows its toast. If all pass, SetRingtoneService gets the item, the playlist folder
     * and the type, and its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setItemAsSound(int position, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for anything but the three RingtoneManager
                        // types; every caller here passes one of those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A bgColor of -1 means no color came, and the controls bar keeps its layout background. The
     * text color is passed on, where -1 makes applyThemeColors use the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Accent comes from the argument or, for -1, from the toolbar theme's text color; if there is
     * no toolbar theme it keeps its previous value. Secondary is the theme's inactive shade of
     * accent, or accent itself without a theme. Accent tints play, pause, previous, next, the
     * title and both times; secondary tints the shuffle and repeat indicators, which the update
     * methods tint again later by mode.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = themeColor;
        }
        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the track info dialog state and the menu and playlist flags so onCreate can restore
     * them. The dialog's scroll offset is read from its ScrollView only while the dialog shows;
     * otherwise the key is not written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        // A spinner asked for before the menu existed is shown again once onCreateOptionsMenu runs
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and the list, restores saved state, then picks how the playlist
     * arrives. If the playlist manager is idle, an expandable list is loaded, and a fixed list is
     * built from arrays and shown at once. If the manager is busy, only flags and the spinner are
     * set, and its broadcast delivers the list later. Volume keys, the content ad and the theme
     * colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292419_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the stub does not give the inflated root a new id and the root
            // keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still unset; updatePlayPauseButtons uses the same lazy
        // lookup.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes never change its own size, so it
        // skips the extra layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was showing at save time; the
            // playlist load below then uses a max age of 0.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects and updateSeekBar
            // may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // While the manager is loading or expanding for this activity, no second request is sent;
        // its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the list to the receiver.
        if (!Audio292419_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292419_track_types, R.array.Audio292419_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age goes out as MAX_AGE_MILLISECS: 86400000 ms is 24 hours, and 0 is used
                // when track info is being restored. If the manager answers PLAYLIST_NOT_LOADED,
                // the receiver expands the playlist instead.
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            } else {
                // A fixed playlist is built right here from the resource arrays with the saved
                // shuffle and repeat modes, then shown without waiting for any service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292419/playlist_775021_703316_292419";
                expander = expander.withResources(this,
                        R.array.Audio292419_track_files,
                        R.array.Audio292419_track_titles,
                        R.array.Audio292419_track_descriptions,
                        R.array.Audio292419_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start works the flags out again; after recreation the saved values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292419_track_types, R.array.Audio292419_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If expansion is underway the spinner is asked for. When the menu is not built yet,
            // the request is kept in progressSpinning and shown by onCreateOptionsMenu.
            if (Audio292419_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference; unbinding
     * and receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * On return from the write-settings screen, the flow goes on to the storage step only if the
     * permission is now granted and a request is still pending; otherwise the pending pair is
     * cleared. Other request codes pass straight to super, which is always called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_ACTIVITY_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (!(pendingPermissionType == -1 || pendingPermissionItem == -1)) {
                    requestWriteStorageAndSet(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestWriteStorageAndSet. When the
     * permission is granted, the pending position is set as that sound; an empty grantResults
     * counts as a denial. The pending pair is cleared after every code, including codes passed on
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the action as its group id and the row position as its item id, so
     * onContextItemSelected can recover both. The header shows the track title, and the track info
     * entry appears only when the row has an item. The ringtone entry also needs a phone device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(SUBITEM_TYPE_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(SUBITEM_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(SUBITEM_TYPE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(SUBITEM_TYPE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SUBITEM_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A branch that matches a group returns true even when it does nothing, for example for a
        // disabled entry or a missing item. Groups not listed go to super.
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case SUBITEM_TYPE_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // The write-settings permission is checked first. With it, the flow goes
                        // straight to the storage step; without it, the user is asked, and
                        // onActivityResult continues.
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(1, position);
                            break;
                        }
                        requestWriteSettingsAndSet(1, position);
                        break;
                    }
                    break;
                case SUBITEM_TYPE_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(2, position);
                            break;
                        }
                        requestWriteSettingsAndSet(2, position);
                        break;
                    }
                    break;
                case SUBITEM_TYPE_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(3, position);
                            break;
                        }
                        requestWriteSettingsAndSet(3, position);
                        break;
                    }
                    break;
                case SUBITEM_TYPE_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                String message = buildTrackLabel(currentItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                                }
                                // A plain-text ACTION_SEND carrying the track label; startActivity
                                // sends it to whatever handles that action.
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                case SUBITEM_TYPE_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            // The pending item is stored before showDialog, because
                            // onPrepareDialog for the progress dialog reads it to start the fetch.
                            pendingTrackItem = currentItem;
                            showDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
                            break;
                        }
                    }
                    break;
                case SUBITEM_TYPE_PLAY_AT_INDEX:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case SUBITEM_TYPE_RESUME_AT_INDEX:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case SUBITEM_TYPE_PAUSE_AT_INDEX:
                    // Pause and stop act only when this playlist is the service's and the position
                    // is its current index. Otherwise nothing happens, but the entry still counts
                    // as handled.
                    if (!(audioService == null || playlist == null)) {
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            break;
                        }
                    }
                    break;
                case SUBITEM_TYPE_STOP_AT_INDEX:
                    if (!(audioService == null || playlist == null)) {
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            break;
                        }
                    }
                    break;
                // For the current track, the player seeks to 0 and the track's saved cache
                // progress is zeroed. For any other track, only its saved progress is zeroed, and
                // only if the cache service is bound. In both cases the list is redrawn to show
                // the change.
                case SUBITEM_TYPE_RESTART_AT_INDEX:
                    if (!(audioService == null || playlist == null)) {
                        boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean cacheUpdated = false;
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            cacheUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            cacheUpdated = true;
                        }
                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Download with autoplay. The bound cache service is called directly; without it,
                // a DOWNLOAD intent starts the service with the uri and AUTOPLAY true. Live
                // streams and items that are not downloadable are skipped.
                case SUBITEM_TYPE_DOWNLOAD_TO_INDEX:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToDownload.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", itemToDownload.uri);
                                downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                    break;
                // Same as the entry above, except that autoplay is false both in the direct call
                // and in the intent.
                case SUBITEM_TYPE_DOWNLOAD_AT_INDEX:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToDownload.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", itemToDownload.uri);
                                downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent to fall back on.
                case SUBITEM_TYPE_CANCEL_DOWNLOAD_AT_INDEX:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(position);
                        if (itemToCancel != null) {
                            audioCacheService.cancelDownload(itemToCancel.uri);
                            break;
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or otherwise through a DELETE
                // intent carrying the uri.
                case SUBITEM_TYPE_DELETE_CACHE_AT_INDEX:
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(position);
                        if (itemToDelete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itemToDelete.uri);
                                break;
                            } else {
                                Intent deleteIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", itemToDelete.uri);
                                startService(deleteIntent);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return handled;
        }
        // An item id of -1 carries no track position, so super handles it.
        handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Makes the position current in our playlist, then finds the item through the adapter. If an
     * item and the service object both exist, the service gets our playlist and a play intent with
     * TRACK_INDEX. titleView is nulled so that updateSeekBar reads the now-playing text again. If
     * not bound, it binds with the same intent (flag 1 is BIND_AUTO_CREATE); otherwise it redraws
     * the seek bar. Without the service, only the current index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(position);
        }
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The share action is always shown with its icon when shareMenuShown is set, and removed
     * otherwise. The refresh entry stays only when needRefreshAction is set, and a spinner asked
     * for before the menu existed is shown now. The base helper finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareMenuItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressSpinning) {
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
        // Runs each time the menu opens, so the checked submenu entries always match the saved
        // modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int position;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    position = R.id.shuffle_mode_off;
                } else {
                    position = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(position);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int position;
                switch (getRepeatMode()) {
                    case OFF:
                        position = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        position = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        position = R.id.repeat_mode_all;
                        break;
                    default:
                        position = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = repeatSubMenu.findItem(position);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat entries need a playlist, but the shuffle entries do not. Sharing uses the
     * service's title, unless it is the "no track" text, plus the uri when it is remote. With no
     * service track it uses the playlist's current item. Empty text falls back to "listening to"
     * plus the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackLabel(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    // For example, now-playing text "Song" and a remote current item with uri U
                    // give the listening_to text for "Song", a space, then U. If the text equals
                    // no_track, only U is used, without the listening_to wrapper.
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position and current track are saved first, then the manager is asked to
            // rebuild the list. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list's scroll position and current track, which refreshPlaylistAdapter reads
        // back when it shows a list.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Returning from a stop with an expandable playlist refreshes the ad, then acts on the
     * manager's status. EXPANDED expands again, SAVED loads the saved list with a one-day age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio292419_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to the player service unless it is bound or a bind is pending, using the START action
     * with PLAYER_TYPE 0. It registers each of the four receivers once, using their null fields as
     * guards, binds the cache service, and redraws the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The cache service keeps each track's cache state; onStop unbinds it.
        if (!cacheBound) {
            // The flag is set before the connection arrives, so a quick second onStart does not
            // bind again; onStop unbinds based on it.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        // If the service has not connected yet, this leaves the seek bar disabled;
        // onServiceConnected redraws it once the service arrives.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the scan, unbinds both services, and unregisters each receiver, nulling
     * it so onStart registers it again. It also stops the blink with the time left visible and
     * drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio292419_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheScanTask != null) {
            cacheScanTask.cancel(true);
            cacheScanTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // Blinking restarts when the player connection finds the service paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Nulled so that the next updateSeekBar and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only when the service plays our
     * playlist. With a track loaded, its maximum is the duration and its progress the position,
     * where -1 shows as 0 and "0:00". The once-a-second polling starts if the track is playing. A
     * drag listener is attached, and the play and pause buttons are updated.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts progressRunnable's one-second polling, which posts itself again
                        // only while the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays our playlist;
                        // setProgress calls from code arrive with fromUser false. The time text
                        // follows the drag in either case.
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the position once a second. A position of -1 is passed to setProgress as is, and the
     * text shows "0:00". Polling ends once the service is no longer playing, or when onStop has
     * dropped the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Both time setters look their view up only while it is unset, and do nothing if the layout
     * has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState still saves
        // it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Play hands our playlist to the service and plays its current index. Previous and next go to
     * the service while it plays our playlist; otherwise they move our own playlist's current
     * index and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The playlist's current index is passed as is, -1 included; 0 is sent
                        // only when there is no playlist.
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    } else if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause while playing and the service's list is ours,
     * play otherwise. For example, when the service plays another playlist, play is visible even
     * though audio is running.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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

    /**
     * Example: title "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)". With
     * a remote item the uri is added after a space. A missing title gives the uri alone, with no
     * metadata. A null item gives an empty message. The result always goes through the
     * listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String message = "";
        if (item != null) {
            message = item.title;
            if (message == null || message.length() <= 0) {
                message = (item.uri == null || item.uri.length() <= 0) ? "" : item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Traces: title "T" with only album "B" gives "T (B)"; with only year "1999" it
                // gives "T (1999)"; with artist "A" and album "B" it gives "T (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    message = message + " (";
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) {
                            message = message + ", " + album;
                        }
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasAlbum) {
                        message = message + album;
                        if (hasYear) {
                            message = message + ", " + year;
                        }
                    } else if (hasYear) {
                        message = message + year;
                    }
                    message = message + ")";
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Sets the mode on our playlist and shuffles it when the mode is SHUFFLE, then does the same
     * for the service's playlist. The mode is saved under PLAYLIST_MODE by its enum name and the
     * indicator redrawn. Switching back to SEQUENTIAL does not reorder anything here.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // hasSameOrder lets the service's list skip a second shuffle when its order already
            // matches ours, for example when both hold the Playlist object adopted in
            // onServiceConnected.
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it accent. Any other mode resets the shuffle
     * icon and tints it secondary.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The mode goes to the service and our playlist first, then to the indicator, and is saved
     * under REPEAT_MODE by its enum name.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint: accent for ALL_TRACKS, secondary for OFF.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Preferences are read first, with SEQUENTIAL as the default name. The stored string must be a
     * ShuffleMode name, as setShuffleMode writes. The playlist, the service and SEQUENTIAL are
     * used only when no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with REPEAT_MODE and a default of OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The Toast is made once with empty text and then reused; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toastMessage == null) {
                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toastMessage != null) {
                toastMessage.setText(message);
                toastMessage.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. The reply
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.action.LOAD", null, this, Audio292419_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292419_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a seed playlist with the current modes and hands it to the manager through its static
     * setter. The EXPAND intent names the resource arrays to expand and asks for a save
     * afterwards. The local playlist shadows the field, so the activity keeps its old list until
     * PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292419_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio292419/playlist_775021_703316_292419";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist playlist = builder.build();
        Audio292419_PlaylistManager.setPlaylist(playlist);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292419_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292419_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292419_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292419_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292419_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The first call makes the adapter with this activity as row-click and context-menu listener;
     * later calls only swap the playlist. The list then scrolls to the saved listIndex (default
     * 0), and a cache scan gives the rows their states.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292419));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSameAsAudioService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsAudioService)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
            // The new playlist's rows get their cache states
            startCacheScanTask();
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, meaning no row is fully visible, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Publishes the playlist through the manager's static setter, then asks it to write the JSON
     * file; PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.action.SAVE", null, this, Audio292419_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292419_playlist.json");
        Audio292419_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.reset();
                // The receivers call this after assigning the new list to the field, so here the
                // service's list is compared with the new one. A list that matches skips the index
                // transfer. A list that is neither matching nor the same list makes the method
                // return, and the service keeps its own.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current track is found in three steps: the service list's
                    // current index if it still names the service's item, otherwise the new list
                    // is searched by item and then by uri. For example, if the service is on a
                    // track at index 4 and the new list has its uri at 6, the new list's current
                    // index becomes 6. If it is not found, the index stays unchanged.
                    int newPosition = audioServicePlaylist.getCurrentIndex();
                    if (newPosition == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            newPosition = newPlaylist.indexOf(audioServiceItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // The new list takes the player's state, so its rows can show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the lists match or the current track was carried over; the service then
            // plays from the new list object.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; the method only reads the field.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNew;
        if (uri == null || uri.equals(lastBadHtml)) {
            isNew = false;
        } else {
            isNew = true;
        }
        return isNew;
    }

    /**
     * The progress dialog's cancel stops the fetch, clears the pending item and removes the dialog
     * so it is rebuilt next time. The info dialog inflates a fresh view each time it is created;
     * both OK and cancel clear showingTrackInfo and remove it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TYPE_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            case DIALOG_TYPE_TRACK_INFO:
                // The view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                                // The next track's info gets a fresh dialog.
                                removeDialog(DIALOG_TYPE_TRACK_INFO);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                                removeDialog(DIALOG_TYPE_TRACK_INFO);
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time showDialog shows one of these dialogs. For the info dialog it fills the
     * title, with track_has_no_title for an empty one. Artist, album, year, stream status and
     * description each show their heading, rule and text only when non-empty. For the progress
     * dialog it starts the matching fetch.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TYPE_TRACK_INFO) {
            final ScrollView scrollView;
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout pass, when the
                            // content has its height.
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
        } else if (id == DIALOG_TYPE_GETTING_TRACK_INFO) {
            // Fetch choice: a live stream with a new uri uses MetadataFetchTask; a live stream
            // whose uri equals lastBadHtml shows empty stream info at once; an asset uses
            // AssetInfoTask on a descriptor opened from the folder and uri; anything else uses
            // StreamMetadataTask on the uri. For example, folder "tracks" and uri "a.mp3" open
            // "tracks/a.mp3".
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio292419_StreamInfoListener(this, trackItem));
                        trackInfoTask = fetchTask;
                        String[] params = new String[]{trackItem.uri};
                        fetchTask.execute(params);
                        return;
                    }
                    showTrackInfo(trackItem, StreamInfo.empty());
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback trackInfoListener = new Audio292419_TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String path = "";
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            } else {
                                path = uri;
                            }
                            AssetFileDescriptor[] descriptors = new AssetFileDescriptor[]{getAssets().openFd(path)};
                            assetTask.execute(descriptors);
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, for example because none has that
                            // path, the fallback runs through the handler, so it starts only after
                            // this call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio292419_TrackInfoFallback(this, trackItem));
                                return;
                            }
                            return;
                        }
                    }
                    StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoListener);
                    trackInfoTask = streamTask;
                    String[] params = new String[]{trackItem.uri};
                    streamTask.execute(params);
                }
            } else if (handler != null) {
                // With nothing pending, such as a fetch that finished before recreation, the
                // progress dialog is removed, with a toast, once this call returns.
                handler.post(new Audio292419_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the dialog's progress ends.)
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
        pendingTrackItem = null;
    }

    /**
     * Can run on a task's thread, so all dialog and field work is posted to the main handler. Only
     * when info is the very object StreamInfo.empty() returns is the stream block left out.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // For example, item "Radio" with song title "Tune" gives "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder status = new StringBuilder();
                        // This builds five lines: online or offline, current and unique listeners,
                        // peak, max, and bitrate.
                        status.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(nl);
                        status.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl);
                        status.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(nl);
                        status.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(nl);
                        status.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                        trackInfoShoutcast = status.toString();
                    }
                    // In this path artist, album and year are always blank, so onPrepareDialog
                    // hides their rows; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TYPE_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Acts only while the service plays our playlist. STATE_CHANGED updates the title, buttons,
     * blink and seek bar, then redraws the rows and rescans cache states. POSITION_CHANGED moves
     * the bar, NOW_PLAYING_TEXT_CHANGED sets the title, ERROR shows its message as the title, and
     * TRACK_CHANGED does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; a missing or unknown one is
                    // ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        // valueOf throws IllegalArgumentException for an unknown name and
                        // NullPointerException for a missing one; both are RuntimeExceptions, so
                        // the catch covers them.
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (RuntimeException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the pause button before audio starts, resets the bar and
                        // time to zero, and ends any blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused keeps the bar where it is and starts blinking the current
                            // time.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // Stopped resets the bar and time and shows play. The title is cleared
                            // unless it already shows the no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheScanTask();
                    return;
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                        return;
                    }
                    return;
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While stopped, new text is replaced
                    // by "" unless the title is null or already no_track; for example, a stopped
                    // player with title "Song" receiving "Song 2" ends with an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                    return;
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * With the menu item present, a progress action view replaces its icon; otherwise the request
     * is recorded in progressSpinning for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressSpinning = false;
            return;
        }
        progressSpinning = true;
    }

    /**
     * Restores the plain refresh icon and drops any recorded spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressSpinning = false;
    }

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
     * LOADED and EXPANDED both adopt the manager's playlist, apply the saved modes, sync it with
     * the service, rebuild the adapter and redraw the indicators. LOADED also saves the list and
     * redraws the seek bar and blink; EXPANDED ends the spinner. NOT_LOADED starts an expansion,
     * an ERROR with ERROR_EXPANDING ends the spinner, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean loadedPlaylistIsPlaying;
                // Decided against the old playlist, before it is replaced. A service with no
                // playlist also counts, so a fresh service is handed the new list.
                if (audioService == null) {
                    loadedPlaylistIsPlaying = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                    loadedPlaylistIsPlaying = true;
                } else {
                    loadedPlaylistIsPlaying = false;
                }
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio292419_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (loadedPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean expandedPlaylistIsPlaying;
                if (audioService == null) {
                    expandedPlaylistIsPlaying = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                    expandedPlaylistIsPlaying = true;
                } else {
                    expandedPlaylistIsPlaying = false;
                }
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio292419_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (expandedPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.Audio292419.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING leads
                    // to an action.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache service's status-change, downloaded and deleted broadcasts, and
     * treats all three the same way.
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
}
