/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and passes playback to a
 * bound AudioService, while a bound AudioCacheService keeps each track's download and play state.
 * onStart binds both services and registers four broadcast receivers, and onStop saves an
 * expandable playlist, cancels the cache task, unregisters the receivers and unbinds. The service
 * callbacks and receivers all work on the shared fields playlist, audioService, cacheService and
 * the cached view references. When the playlist is expandable, a separate playlist-manager service
 * loads or expands it; its LOADED or EXPANDED broadcast then replaces the playlist field and
 * resyncs the player. Shuffle and repeat modes live in shared preferences and are read back on
 * each use. Ringtone actions pass through write-settings and storage permission steps before
 * SetRingtoneService starts, and track info shows a progress dialog until a background lookup
 * posts its result.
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
 * The activity is its own listener for the player buttons (onClick), for row taps (onItemClick)
 * and for row context menus (onCreateItemContextMenu); refreshList hands `this` to PlaylistAdapter
 * for all three roles.
 */
public class Audio292529 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog starts a lookup when prepared, and showTrackInfo swaps it for the info
     * dialog when the lookup ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Each menu item carries the action in its group and the row position
     * in its item id, so onContextItemSelected reads the action from getGroupId and the track from
     * getItemId.
     */
    protected static final int GROUP_RINGTONE = 1;
    protected static final int GROUP_NOTIFICATION = 2;
    protected static final int GROUP_ALARM = 3;
    protected static final int GROUP_SHARE = 4;
    protected static final int GROUP_TRACK_INFO = 6;

    /**
     * Group ids for the download, cache and playback actions that onContextItemSelected handles
     * alongside the ringtone, share and track info groups.
     */
    static private final int GROUP_DOWNLOAD = 11;
    static private final int GROUP_DOWNLOAD_WITHOUT_PLAYING = 12;
    static private final int GROUP_DELETE_FILE = 13;
    static private final int GROUP_PLAY = 14;
    static private final int GROUP_RESUME = 15;
    static private final int GROUP_PAUSE = 16;
    static private final int GROUP_STOP = 17;
    static private final int GROUP_RESTART = 18;
    static private final int GROUP_CANCEL_DOWNLOAD = 19;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it this
     * activity when asked whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background colour from the last toolbar swatch; onToolbarSwatchReady also paints the music
     * controls layout with it.
     */
    private int toolbarColor;

    /**
     * Written only through setTrackTitle, saved in onSaveInstanceState and put back into the title
     * view in onCreate; the service receiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText; // current track title shown in the player

    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so it is null
     * until the first bind completes; every use checks for null first.
     */
    private AudioService audioService;
    /**
     * The receivers are created and registered in onStart only while null, and onStop unregisters
     * them and sets them back to null, so each start/stop pair registers each one once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true in onStart before bindService rather than on connection, so a second onStart
     * before the connection arrives does not bind twice; onStop unbinds and resets it.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects and again after onStop or a disconnect; the cache
     * refresh task and the download and delete menu actions need it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one refresh task is kept; startCacheRefreshTask cancels the old one before starting
     * another, and onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Runs the CacheRefreshTask over the playlist, replacing one that is still running.
     */
    private void startCacheRefreshTask() {
        // The task walks the playlist against the cache service, so both must exist. Returning
        // quietly is enough, because the cache connection and refreshList each call this again
        // once the missing piece arrives.
        if (playlist == null || cacheService == null) {
            return;
        }
        if (cacheRefreshTask != null) {
            // The loop in doInBackground checks isCancelled for each item, so the old task stops
            // early and its rows do not get redrawn from stale results.
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        // doInBackground reads its fields through this reference, so it has to be set before
        // execute.
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    // saved dialog stuff
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved only while the dialog shows,
     * reset to 0 for a new lookup, and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * These texts are filled by fillTrackInfo, shown by onPrepareDialog, and saved and restored
     * under matching keys so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, and if non-null on
     * restore, onCreate counts it as a pending request and loads the playlist with no max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup task in flight; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo and clearTrackInfoTask drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isDifferentFromLastHtml; when they are equal,
     * onPrepareDialog skips the network fetch and shows empty stream info. volatile makes any
     * thread's write visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * is saved across recreation so a restore during loading keeps it.
     */
    private boolean playlistExpandable;

    // saved playlist stuff
    private boolean pendingRefresh;
    /**
     * Set to true when the framework asks to retain state across a configuration change, and back
     * to false on each onPause.
     */
    private boolean retainingInstance;
    /**
     * Looked up once in onCreate without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Read by savePosition for the first fully visible row and used by refreshList to scroll back
     * to the saved row.
     */
    protected LinearLayoutManager layoutManager;

    // options menu
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu applies it and showRefreshAction or hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills the
     * dialog only while it is set, and restoring it forces a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Replaced as a whole by the playlist-manager receiver and, in onServiceConnected, by the
     * service's own instance when isSameAs matches, so the activity and the player then share one
     * object.
     */
    private Playlist playlist;

    private CacheBinding cacheServiceHolder;

    // player
    private SeekBar seekBar;
    /**
     * Views are looked up lazily by their setters and cached. onStop nulls seekBar and
     * trackTitleView, so after a restart they are found again and updateSeekBar re-reads the
     * title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo, and the share actions use the
     * app name it picks when there is no track text.
     */
    int brandId = -1;
    /**
     * Together with pendingItemIndex this holds the ringtone request (1 ringtone, 2 notification,
     * 3 alarm) across the asynchronous permission steps; every exit path of those steps puts both
     * back to -1.
     */
    private int pendingPermissionCode = -1; // in case we have to get permission
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick taps on the mode buttons replace the message
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors in onCreate and again when a toolbar swatch arrives. The
     * primary colour marks active controls, and the secondary colour is used for inactive shuffle
     * and repeat indicators.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect;
     * serviceStarting is set from the bindService call until onStop, so onStart does not bind
     * again while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Gates for the context menu items and for their handling in onContextItemSelected; all start
     * enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;

    /**
     * Created as a field of an activity, which is built on the main thread, so posted runnables
     * run on the main thread. showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then or if there is no default display.
     */
    private int rotation = -1;

    // connection to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the audio service binds: the order here matters, because the seek bar and
        // blink state are brought up to date before the playlists are reconciled.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the running
            // AudioService; any other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Enables the seek bar and shows position, duration and title if the service is
            // already playing this playlist.
            updateSeekBar();

            // A player that was paused while the screen was away resumes the blinking time
            // display.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation: if the service already holds a non-empty list that isSameAs ours,
            // the activity adopts the service's instance so both share one current index; if the
            // service has no list or an empty one, ours is handed over. A different non-empty
            // service list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // always use playlist used by audio service
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // update adapter with active list
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity and the service point at the same Playlist
                        // object, and the adapter is rebound to it so rows show the service's
                        // current track.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // startIndex is reset and autoplay turned off, so handing over the list does
                    // not start playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // pendingRefresh asks for playback from the first track once both playlist and
                // service are ready; it is cleared so the request runs only once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Updated last so the indicators read the stored modes after the playlist has been
            // settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and most
            // callers check only audioService, not serviceBound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binds: it first queues loading of the saved cache state,
        // then reconciles that state with the playlist.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to read its stored per-track state from this file before the
            // refresh task compares it with the playlist.
            cacheService.queueLoad("Audio292529_cache.dat");
            startCacheRefreshTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound is left true here, so onStop still unbinds this connection.
            cacheService = null;
            cacheServiceHolder = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Shows the time when blinkOn is true and hides it otherwise, then flips the flag,
                // so successive ticks alternate; nothing happens before the time view is found.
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
     * Polls the service once a second. It reposts itself only while the service reports playing,
     * so pausing or stopping ends the chain and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service returns -1 when it has no position; the time then shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // update again in a second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the parent-screen class names from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName() {
        // Builds the lowercase event name, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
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
     * Maps the three RingtoneManager types to their labels for messages. Any other value throws
     * IllegalArgumentException; setAsRingtone is only called with these three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds the share text for one track. Example: title "Song", artist "A", album "B", year "Y"
     * gives "Song (A, B, Y)"; with only album and year it gives "Song (B, Y)". A remote track
     * appends a space and its uri. A track with no title uses its uri alone, and a null item gives
     * an empty value inside the listening_to text.
     */
    private String describeTrack(AudioItem trackItem) {
        String title = "";

        if (trackItem != null) {
            title = trackItem.title;

            // show rest of title if part of title
            if (title != null && title.length() > 0) {
                String artistName = trackItem.artist;
                String albumName = trackItem.album;
                String year = trackItem.year;

                // Empty strings count as missing, the same as null, so they never produce empty
                // parentheses or stray commas.
                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtistName || hasAlbumName || hasYear) {
                    title += " (";
                    if (hasArtistName) {
                        title += artistName;
                        if (hasAlbumName) {
                            title += ", " + albumName;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbumName) {
                            title += albumName;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // add url if stream
                if (trackItem.isRemote()) {
                    // The space is added only if there is text before the uri.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
            } else {
                // A track with no title skips the metadata part entirely; the uri, or an empty
                // value if there is none, goes into listening_to.
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    title = trackItem.uri;
                } else {
                    title = "";
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * The request is recorded first, because the dialog and the system permission prompt answer
     * later. If storage is already granted, the ringtone is set right away; otherwise the answer
     * arrives in onRequestPermissionsResult under this request code.
     */
    private void requestStoragePermission(int requestCode, int index) {
        this.pendingPermissionCode = requestCode;
        this.pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the confirmation dialog explains why
            // before the permission is requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // request permission (see result in onRequestPermissionsResult method)
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog wires this listener to both buttons, so
                                // `which` tells OK from Cancel; only OK continues, and any other
                                // answer drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which still
                                        // holds the code stored when this method was entered.
                                        ActivityCompat.requestPermissions(Audio292529.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown at once; the answer comes
                // back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the ones onContextItemSelected passes for ringtone,
            // notification and alarm; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has been carried out, so nothing is left pending.
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel, and the cancel listener covers dismissal by
     * Back or an outside touch, so callers get one callback for each way the dialog can end.
     */
    private void showConfirmDialog(String description, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        // Only a device whose telephony manager reports PHONE_TYPE_NONE counts as having no
        // telephony; a missing manager counts as having it.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 the write-settings permission is granted at install, so only M and later
        // ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Asks the user before opening the system write-settings screen for this package.
     * onActivityResult then checks again and, on success, continues into requestStoragePermission
     * with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                                // 50 is the code onActivityResult matches to resume the ringtone
                                // flow.
                                int requestCode = 50;
                                startActivityForResult(intent, requestCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Finishes a storage request for codes 1 to 3. An empty grantResults array, as from an
     * interrupted request, counts as denied, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes belong to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Checks run in a fixed order (external storage mounted, playlist present, index valid,
        // not a live stream, telephony for ringtones), and each failure shows its own toast
        // instead of starting the service.
        boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isExternalStorageAvailable) {
            // make sure we have a playlist
            if (playlist != null) {
                // An out-of-range index is treated the same as a missing item.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // no need to start a service if it's just going to fail
                        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The work happens in SetRingtoneService, which receives the item, the
                            // playlist folder and the ringtone type as extras; its outcome arrives
                            // as a broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        // Live streams have no file that could serve as a sound, so the user is
                        // told which kind of sound could not be set.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView.NO_POSITION is -1, so taps on rows without a stable position are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen. If the permission is now granted
        // and a request is still pending, the flow moves on to the storage permission; if not, the
        // request is dropped.
        if (requestCode == 50) {
            boolean settingsWritable = canWriteSettings();
            if (settingsWritable) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Other request codes still reach the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; the view lookups below need the content view in place.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292529_activity_title);

        // load player controls and connect their click listeners
        final int viewStubId = R.id.music_controls;
        // The player controls come from a ViewStub, so they are inflated only here and each button
        // lookup below may come back null.
        ViewStub stub = (ViewStub) findViewById(viewStubId);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it, instead of the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View playerControls = stub.inflate();
            if (playerControls == null) {
                // hide stub if it failed to inflate
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only while null, since the cached references can also be
        // filled earlier by updatePlayPauseButtons.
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

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip some layout passes
        // when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource is resolved once and reused by both share actions.
        if (brandId == -1) {
            brandId = AppInfo.getAppNameResId(this);
        }

        // restore state
        boolean hasPendingRequests = false;
        // Keys match those written in onSaveInstanceState; missing booleans and strings come back
        // as false and null.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A visible or in-progress track info dialog counts as pending, which makes the
            // playlist load below ignore any cached copy.
            hasPendingRequests = (showingTrackInfo || pendingTrackInfoItem != null);

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            // Defaults to the top when no offset was saved, which happens when the dialog was not
            // showing.
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // current song
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once instead of waiting for the service to bind.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh screen never starts playback just because the playlist finished loading.
        pendingRefresh = false;

        // If the playlist manager is not already loading, the playlist source is chosen here: an
        // expandable playlist is loaded through the manager, which answers by broadcast; a fixed
        // one is built at once from the resource arrays.
        if (!Audio292529_PlaylistManager.isLoading(this)) {
            // The check looks at the track types and file names in the resource arrays to see
            // whether the list has to be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio292529_track_types, R.array.Audio292529_track_files);
            // Example: 86400000 ms is 24 × 60 × 60 × 1000, one day; with pending track info the
            // max age is 0, which forces a fresh load.
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload immediately when restoring track info, otherwise allow content up to a day old
                loadPlaylist(!showingTrackInfo && !hasPendingRequests ? 86400000L : 0L);
            } else {
                // The fixed playlist is built on the main thread from the titles, descriptions,
                // types and files arrays, with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio292529/playlist_775021_703316_292529";
                playlistBuilder = playlistBuilder.withResources(this,
                        R.array.Audio292529_track_files, R.array.Audio292529_track_titles,
                        R.array.Audio292529_track_descriptions, R.array.Audio292529_track_types);

                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.className = this.getClass().getName();
                // refreshList then attaches the adapter, restores the scroll position and starts
                // the cache refresh.
                playlist = playlistBuilder.build();

                refreshList();
            }
        } else {
            // while waiting for the playlist manager, don't lose the fact that it's expandable
            if (savedInstanceState == null) {
                // A fresh start during a load still has to know whether the list is expandable; a
                // restore already brought the saved value back.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio292529_track_types, R.array.Audio292529_track_files);
            }
            // An expansion in progress keeps showing the spinner, or defers it until the menu is
            // created.
            if (Audio292529_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control music volume on this screen even when nothing is
        // playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // The rotation is read only when a default display exists; otherwise it stays -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take icon colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu layout holds every item, and items this screen does not use are removed instead
        // of being added case by case.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share shows as a toolbar icon when enabled, or is removed from the menu.
        if (shareActionVisible) {
            // share
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // behave like an action item
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refresh
        if (needRefreshAction) {
            // The item is kept in a field so showRefreshAction can later swap in the progress
            // view; a spinner requested before this point is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the field makes showRefreshAction defer instead of touching an item that is
            // not in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // createActions false: the base class does not add its own action items to this menu.
        return super.onCreateOptionsMenu(inflater, menu, /* createActions */false);
    }

    /**
     * Runs each time the menu opens, so the radio check marks always reflect the modes stored in
     * preferences, even if the player buttons changed them meanwhile.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                // Unknown repeat values check the off item.
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels the track info lookup so it cannot post into a destroyed activity, and stops the
     * blink timer. The service reference is dropped, but unbinding stays with onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled case sets processed; anything still false goes to the base class.
        int itemId = item.getItemId();
        boolean processed = false;

        switch (itemId) {
            case R.id.goto_current_track:
                // This item only shows a toast and never moves the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Saving the position first lets refreshList scroll back to the same row after the
            // expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // The repeat menu items act only once a playlist exists, and no toast is shown from
            // the menu.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.share:
                // Share text precedence: the service's now-playing text (unless empty or the
                // no_track string) plus a remote track's uri; otherwise the activity playlist's
                // current track through describeTrack; otherwise a listening_to line naming the
                // app.
                String statusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote tracks add their uri so whoever receives the share can open the
                    // stream.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = describeTrack(playlist.getCurrentItem());
                }

                // Example: with nothing playing and no current index, the app name from brandId
                // goes into listening_to.
                String shareText = statusText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, brandId)) : statusText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stopping goes through a service intent with the service's stop action instead of a
            // direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause, so they survive the
        // process being killed.
        savePosition();

        // Any retain request made during a configuration change is forgotten once the activity
        // pauses.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View artistHeading;
        View artistLine;
        TextView artistText;
        // For the info dialog, each section (heading, divider and text) is shown when its value is
        // non-empty and set to GONE otherwise, so no empty headings appear.
        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView exists only after onCreateDialog inflated it, and the texts are only
            // valid while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        String title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                }

                // artist
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are always empty after fillTrackInfo, so these sections
                // stay hidden for results that come through it.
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

                // album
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

                // year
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

                // Shoutcast info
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

                // description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description can be long enough to scroll, so the saved offset is
                // restored only when it shows.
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
                        ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollView2 = scrollView;
                            // The scroll is posted because the new text is not laid out yet;
                            // scrolling at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView2.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            // For the progress dialog, the lookup starts here. It reads the item set by
            // onContextItemSelected or restored in onCreate, and its result arrives later through
            // showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams ask the stream's server for metadata by uri; files and assets read
                // their own tags.
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the fetch, and so does a null uri, since
                    // isDifferentFromLastHtml returns false for null; both show empty stream info
                    // at once.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        // The task is kept in trackInfoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio292529_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // same as last bad response
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // local
                    pendingTrackInfoItem = item;

                    // File and asset lookups share one callback that ends the progress dialog with
                    // the read tags.
                    TrackInfoCallback listener = new Audio292529_TrackInfoCallback(this, item);

                    // Assets are read through a file descriptor opened from the APK's assets.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String url = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset name. Example: folder "music"
                            // and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                            // "a.mp3".
                            String assetPath = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // fallback posted to the handler ends the progress dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio292529_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Other local tracks are read from their uri by the stream metadata task.
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Nothing to look up: the dialog goes, with a toast
                handler.post(new Audio292529_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, based on where the playlist manager
        // left off.
        if (playlistExpandable) {
            AdHelper.refresh();

            // EXPANDED means the expanded list was not yet saved, so it is expanded again; SAVED
            // means a saved copy exists and is loaded if under a day old.
            PlaylistStatus status = Audio292529_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // default max age for content is 1 day
                long trackContentMaxAgeInMillisecs = 24 * 60 * 60 * 1000;
                loadPlaylist(trackContentMaxAgeInMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, menu and title state under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // preserve track info dialog
        if (pendingTrackInfoItem != null) {
            // Only a non-null item is written, so onCreate's getParcelable returns null when no
            // lookup was pending.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The key spelling must stay the same as in onCreate, or the value is lost on recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live ScrollView only while the dialog shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Track info texts are written even when no dialog shows, and null values round-trip as
        // null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // preserve refresh options item
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Together with StartProgressWhenActionReady this lets a recreated menu bring back the
        // refresh spinner.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // persist the fact that if we're restoring the playlist, it's still expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // preserve current song
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceStarting) {
            // Set before bindService, so a second onStart before the connection arrives skips this
            // block.
            serviceStarting = true;

            // The START action and the player-type extra travel with the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent startIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error, handled by
        // AudioServiceReceiver on the main thread.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Answers from the playlist manager to the LOAD, EXPAND and SAVE requests this activity
        // sends.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // bind the cache service, which keeps each track's cache state (the flag is set before
        // binding; onStop clears it after unbinding)
        if (!cacheBound) {
            // Set before the connection arrives; cacheConnection then queues the cache load and
            // starts the refresh task.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Any cache status change, finished download or deletion redraws the rows.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Covers the case where the player service was already bound before this start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen leaves, unless the manager is already
        // saving or expanding, which would overlap with it.
        if (playlistExpandable && !Audio292529_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task reads activity fields from a worker thread, so it is cancelled before the
        // services it uses are unbound.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // always unbind service so it can die later (but leave playback alone so it can continue)
        if (serviceBound) {
            // serviceStarting is reset too, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Unbinding happens only if onStart bound; cacheService is dropped here because a normal
        // unbind does not call onServiceDisconnected.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // The views may be recreated before the next start, so they are looked up again. Clearing
        // trackTitleView also makes updateSeekBar re-read the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a restart does not bring back a spinner for an
        // expansion whose answer was missed while the receivers were gone.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int newIconColor) {
        // -1 means the swatch has no background colour, so the controls keep their current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The icon colours are always reapplied; a newIconColor of -1 makes applyThemeColors use
        // the toolbar theme instead.
        applyThemeColors(newIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The analytics title is the activity's own title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        int titleRes = R.string.Audio292529_activity_title;
        return getString(titleRes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity playlist to the service and asks it to play the playlist's
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                // Without a bound service the tap does nothing; there is no queued play request.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Example: a playlist whose current index is 4 sends TRACK_INDEX 4 with
                    // PLAYER_TYPE 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    // Playback is controlled by service intents built from the service's own
                    // action names, not by direct method calls.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop also go through intents, and only once the service is known.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to it so
                // it changes track; otherwise only the list's cursor moves and the rows are
                // redrawn.
                if (isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // Moves only the current index; nothing starts playing until the user taps
                        // play or a row.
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
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // stored mode, and shows a toast for the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step
                // with its toast.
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

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info is offered only when the row's item exists; otherwise a generic
                // header is shown.
                menu.setHeaderTitle(item.title);
                // Each item stores the row position as its id, which onContextItemSelected reads
                // back.
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is also hidden on devices that report no telephony, which
            // setAsRingtone would refuse anyway.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position given to menu.add in onCreateItemContextMenu.
        int position = item.getItemId();
        boolean processed;

        // -1 cannot be a row from this menu, so such items go to the base class.
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // If settings are already writable, the flow goes straight to the storage
                        // permission; otherwise it first sends the user to the write-settings
                        // screen and continues from onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                // The share text comes from describeTrack for this row; the
                                // app-name fallback is used only if that text is empty.
                                String statusText = describeTrack(trackItem);
                                String shareText = statusText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, brandId))
                                        : statusText;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }

                        // start "share with" intent
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog reads
                            // it to start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        // Only downloadable files are queued; live streams are skipped silently.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the uri and the autoplay
                            // choice as extras.
                            if (cacheService != null) {
                                boolean savePlaylist = false;
                                boolean playAfterDownload = true;
                                cacheService.download(trackItem.uri, savePlaylist, playAfterDownload);
                            } else {
                                Intent serviceStartIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceStartIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", trackItem.uri);
                                serviceStartIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(serviceStartIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_WITHOUT_PLAYING:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Same as GROUP_DOWNLOAD except that autoplay is off, so the track is
                            // stored without being played.
                            if (cacheService != null) {
                                boolean savePlaylist = false;
                                boolean autoPlay = false;
                                cacheService.download(trackItem.uri, savePlaylist, autoPlay);
                            } else {
                                Intent serviceStartIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceStartIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", trackItem.uri);
                                serviceStartIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(serviceStartIntent);
                            }
                        }
                    }
                    break;

                case GROUP_DELETE_FILE:
                    // Deleting needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                    break;

                // Play and resume both go through playTrackAt for this row.
                case GROUP_PLAY:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_RESUME:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is playing this playlist and this row
                // is its current track; other rows are ignored.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter;
                        // For the current track of this playlist the player seeks to 0 and the
                        // stored progress is reset; for any other track only the stored progress
                        // is reset, and only if the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateAdapter = true;
                        } else {
                            updateAdapter = false;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // With the cache service bound, its cancelDownload is called and the
                            // break leaves the switch; otherwise a DELETE intent for the uri goes
                            // to the cache service.
                            if (cacheService != null) {
                                cacheService.cancelDownload(trackItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;

                // Groups this activity does not know go to the base class, whose answer is
                // returned directly.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the item as consumed, even when its guards did
            // nothing.
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS_TRACK_INFO:
            {
                // Indeterminate, since the lookups report no progress.
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // user can dismiss progress dialog to cancel the request
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the pending item and removes the dialog,
                        // so the next request creates a new one and onPrepareDialog starts a new
                        // lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                int resource = R.layout.audio_track_info;
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(resource, null);

                int trackInfoTitleRes = R.string.track_info_dialog_title;

                dialog = new AlertDialog.Builder(this)
                        .setTitle(trackInfoTitleRes)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so a recreation does not
                                // reopen the dialog.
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
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static helper with the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void applyThemeColors(int iconColor) {
        // -1 means no swatch: the primary colour is the text colour of the toolbar theme, if the
        // theme attribute resolves; otherwise the earlier primary colour stays.
        if (iconColor == -1) {        // toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {                        // swatch value
            primaryIconColor = iconColor;
        }

        // assume secondary color is same as primary color unless we have a theme
        secondaryIconColor = primaryIconColor;
        // With a toolbar theme, the secondary colour becomes the theme's inactive version of the
        // primary colour; otherwise it equals the primary colour.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
        }

        // player
        ImageView iconView = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, title and both time labels use the primary colour.
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary colour when their mode is on.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared "AudioActivity" preferences, the same file setRepeatMode
     * writes, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String repeatModeName =
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // The fallback chain (playlist, then service, then OFF) applies only when no preferences
        // object was returned.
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
     * Reads the shuffle mode stored by setShuffleMode, defaulting to SEQUENTIAL. The stored text
     * must be a ShuffleMode constant name, or valueOf throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            String shuffleModeName =
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The name is the one setShuffleMode stored under PLAYLIST_MODE.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default
            }
        }
        return shuffleMode;
    }

    /**
     * Saves where the list was and what was playing to this activity's private preferences;
     * refreshList reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION, from an empty list or no fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE); // activity-specific
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // also save play state
                    if (playlist != null) {
                        // The player state is stored by enum name, and only when set.
                        if (playlist.playerState != null) {
                            editor.putString("playerState", playlist.playerState.name());
                        }
                        // currentTrack may be -1 when the playlist has no current track.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is younger than
     * maxAgeMillisecs. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts
     * an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.action.LOAD", null, this,
                Audio292529_PlaylistManager.class);
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292529_playlist.json");
        // 0 ms sets a zero age limit for the saved copy, as onCreate does when restoring track
        // info; one day is 86400000 ms.
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // The application context is used for the intent, the same as for the cache service
        // intents.
        Intent expandIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio292529_PlaylistManager.class);
        // The manager receives a builder-made playlist with path, modes and class name through a
        // static setter; the track arrays travel as resource ids in the intent.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio292529/playlist_775021_703316_292529";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio292529_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292529_track_files);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292529_track_titles);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292529_track_descriptions);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292529_track_types);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292529_playlist.json");
        // The manager saves the result to the JSON file once expanded, so a later LOAD within a
        // day can use it.
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The cursor moves even when the service is not bound yet, so a later play tap starts
            // from this row.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so a position outside it, or no adapter, leaves
        // playback alone.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // TRACK_INDEX tells the service which row to play, after it has been handed this
            // playlist.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Forces updateSeekBar to read the new track's title from the service.
            trackTitleView = null;

            // startService runs the service, and binding with the same intent lets this screen
            // reach it once onServiceConnected fires; when already bound, the controls are
            // refreshed now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.action.SAVE", null, this,
                Audio292529_PlaylistManager.class);
        saveIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292529_playlist.json");
        // The playlist goes to the manager through a static setter before the SAVE intent, which
        // carries only the file name.
        Audio292529_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its three listeners; later calls
            // only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                int rowLayout = R.layout.audio_list_row_audio292529;
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, rowLayout);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the row savePosition stored, or the top if none was stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // When a refresh was requested, playback from the first track starts only if the
            // service is stopped, or paused on another playlist.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: stopped, or (paused and not ours). Example: paused on
                // this same playlist keeps the pause.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }

            // the new playlist's rows get their cache states
            startCacheRefreshTask();
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs ours; the receivers and
     * buttons use it to ignore playback of other playlists.
     */
    private boolean isPlayingOurPlaylist() {
        boolean playingOurPlaylist = (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
        return playingOurPlaylist;
    }

    private boolean canWriteSettingsOrTrue() {
        return canWriteSettings();
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        // The activity's playlist is reshuffled whenever SHUFFLE is chosen; going back to
        // SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same mode and is reshuffled only when hasSameOrder says its
        // order differs from the activity's list.
        Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean listsIdentical = (playlist != null) && list.hasSameOrder(playlist);
                if (!listsIdentical) {
                    list.shuffle();
                }
            }
        }
        // The indicator, the preference and the optional toast follow, so the button and menu show
        // the new mode.
        updateShuffleIndicator(newMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name, which loadShuffleMode passes to valueOf.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the indicator, stores REPEAT_MODE and
     * shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE tints the icon with the primary colour to mark it active; SEQUENTIAL and any
            // other value restore the plain icon in the secondary colour.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the normal icon in the primary
            // colour; OFF and unknown values use the normal icon in the secondary colour.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators take the stored modes, not the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once and only its text changes afterward.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showRefreshAction() {
        // With the menu item present, the spinner layout becomes its action view at once; without
        // it, the request waits for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // show it once the options menu is created
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing the flag also stops a deferred request from showing the spinner later.
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The time is forced visible so stopping mid-blink never leaves it hidden; nothing happens
        // before the time view has been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The seek bar may have been cleared by onStop, so it is looked up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isCachedFileAvailable(AudioCacheService service, String url) {
        // True only with a service, a non-empty url, and an existing file at the service's path
        // for that url; File.exists touches storage, which is why the cache task calls it off the
        // main thread.
        return service != null && url != null && url.length() > 0
                && new File(service.getPath(url)).exists();
    }

    // hands the new playlist to the audio service, keeping its current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list matches the activity's playlist field, only the player
                // state is copied. Otherwise, if it is not isSameAs the new playlist, the method
                // returns before handing anything over.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it points at the item the service reports as
                    // current; otherwise that item is searched for in the new playlist by
                    // identity, then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Example: if the service plays "a.mp3" but its index 3 now holds
                                // another item, and the new list has "a.mp3" at 5, index 5 becomes
                                // current.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist carries the player's state so rows can show playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset whenever a playlist is handed over, as in every other place this
            // activity calls setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache service's per-track records with the playlist off the main thread and
     * returns whether any record changed; onPostExecute then redraws the rows on the main thread.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by startCacheRefreshTask before execute; the background loop reads playlist,
         * cacheService and audioService through it.
         */
        Audio292529 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // The services are copied to locals once, so a field cleared mid-run does not null
            // them out inside the loop.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (activity.playlist != null && cacheService != null) {
                // These flags from NetworkUtils are read once per run.
                boolean mediaCacheEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With the player known, each cached record is checked against what is actually
                // playing; without it, only the finished flags are checked.
                if (audioService != null) {
                    // if the playlist matches what the audio service is playing, track the now playing item
                    boolean playingOurPlaylist =
                            activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // its current one, so no row of this playlist is taken for the playing track.
                    AudioItem nowPlayingItem = playingOurPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    changed = false;
                    // The loop stops at the next item once the task is cancelled.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = AudioItem.areSame(item, nowPlayingItem);

                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // clear bad flag
                                if (cacheItem.finished && !(mediaCacheEnabled && activity.isCachedFileAvailable(cacheService, url))) {
                                    // A record marked finished is cleared when the media cache is
                                    // off or the file is gone, so the row no longer claims a
                                    // download.
                                    cacheService.setFinished(url, false);
                                    changed = true;
                                }

                                // clear bad active download status
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued download is restarted only when downloads are allowed
                                // and the item is a downloadable non-stream; restarting does not
                                // count as a change.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingOurPlaylist || !isCurrentItem)) {
                                    // A record stuck at PLAYING or STREAMING for a track that is
                                    // not the current track of this playlist is reset to STOPPED.
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // This runs after the stale check, so the current track's record
                            // always ends at the player's live state.
                            if (playingOurPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    // Streaming playback and playback from a file are kept apart
                                    // in the record.
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    // A stopped player leaves the current record as the checks
                                    // above left it.
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only files that went missing are cleared; play states stay
                    // untouched.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url)
                                    && cacheService.getItem(url).finished
                                    && !(mediaCacheEnabled && activity.isCachedFileAvailable(cacheService, url))) {
                                // delete bad track from cache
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
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when something changed, the task was not
         * cancelled, and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object returnValue) {
            Boolean changed = (Boolean) returnValue;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // no feedback is shown for ringtone results
            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Any of the three cache broadcasts redraws every row; the intent itself is not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a track's cache state changed: the rows show it
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the player controls from service broadcasts, all on the main thread; nothing happens
     * unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only update the ui for our own playlist
            if (isPlayingOurPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives by enum name.
                    String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; a missing or unknown
                    // one is ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(stateName);
                    } catch (RuntimeException e) {
                        return;
                    }
                    // Preparing shows the title, the pause button and 0:00; Stopped resets the bar
                    // and shows play; Playing restarts the progress poll; Paused shows play and
                    // starts blinking.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change, and the cache records follow
                    // in the background so the current row shows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // the current track's row follows the player's state
                    startCacheRefreshTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates come with the value as an extra; a missing extra shows
                        // 0.
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows no_track. Non-empty text arriving while stopped
                    // is blanked, unless the title already reads no_track.
                    if (newText != null && newText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    } else {
                        newText = getString(R.string.no_track);
                    }
                    setTrackTitle(newText);
                } else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the track title; a null one changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");

                    // show error
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's answers: a loaded or expanded playlist replaces the
            // activity's, NOT_LOADED starts an expansion, and an expansion error hides the
            // spinner.
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update the service only if it has no playlist or is playing this one
                boolean updateService = true;
                // Decided before the playlist is replaced: the service is updated only if it
                // exists and has no playlist or one that isSameAs the old one, so a service
                // playing another playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // The stored modes are read first and put onto the loaded playlist, so whatever
                // modes it came with are overridden.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio292529_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // don't lose play mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: sync the service's current track into the new list, rebind the
                    // adapter, update indicators, then save the list back to the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    // updateService was decided against the old playlist, so a service that was
                    // playing it now gets the new instance.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After a load the controls are refreshed and a paused player restarts the
                    // blinking time.
                    updateSeekBar();

                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that the list is not saved here (the manager
                // saves after expanding), the seek bar is not refreshed, and the spinner is hidden
                // even when no playlist came back.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio292529_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // don't lose play mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.Audio292529.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status changes anything, by hiding the spinner; a
                // missing status is ignored.
                String status = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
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
     * Lazily finds and caches the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls it; it is enabled only
     * while the service plays this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar just rests at 0 and keeps its old max.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view, as after playTrackAt or a restart, makes the title be
                    // re-read from the service.
                    if (trackTitleView == null) {
                        // get track title if redrawn
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 shows 0:00 instead of a formatted time.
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

                    // Starts the once-per-second poll; progressUpdater keeps reposting itself
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Updates from progressUpdater or broadcasts
                        // arrive with fromUser false and would otherwise seek back into the track.
                        if (fromUser) {
                            if (audioService != null) {
                                // Checked again on each drag because the listener stays in place
                                // after the service switches to another playlist; the time label
                                // still follows the drag.
                                if (isPlayingOurPlaylist()) {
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

                // Play or pause reflects whether the service is playing right now.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar cannot be dragged while another playlist or no service is playing.
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause is shown only when asked for and the service is playing this playlist; play shows
        // in every other case, and exactly one of the two is visible.
        if (showPause && isPlayingOurPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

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
     * Also keeps statusText, which is saved across recreation and compared with no_track by the
     * service receiver.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Lazily finds and caches the current-time label, which the blink timer also toggles.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Turns a lookup result into the dialog texts. A null result or StreamInfo.empty() leaves only
     * the track title and description; artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem trackItem, StreamInfo trackInfo) {
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            // The platform line separator joins the lines.
            String newLine = System.getProperty("line.separator");
            // Example: track title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + newLine +
                        newLine + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }

            // One line each: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate, each filled from the result's numbers.
            trackInfoShoutcast = "" +
                    ((trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    newLine + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) +
                    newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) +
                    newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) +
                    newLine + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the lookup.
        trackInfoDescription = trackItem.description;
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
        pendingTrackInfoItem = null;
    }

    /**
     * Can be called from a lookup callback: the task and pending item are cleared at once, and the
     * dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces the progress dialog with the info dialog, which opens at the top
                    // with the new texts.
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    fillTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml. Example: with
     * lastBadHtml null, any non-null uri differs; a null uri never does.
     */
    boolean isDifferentFromLastHtml(String html) {
        boolean different = false;

        if (html != null && !html.equals(lastBadHtml)) {
            different = true;
        }

        return different;
    }
}
