/*
 * Runs an audio playlist screen. The playlist is built from resources, or loaded and expanded
 * through Audio292467_PlaylistManager, and is shown in a RecyclerView. A bound AudioService plays
 * it, driven by button intents, and AudioServiceReceiver mirrors the service's broadcasts in the
 * seek bar, times, title and play/pause buttons. A bound AudioCacheService and CacheSyncTask keep
 * each row's download and play state. Track info uses two managed dialogs: the context menu sets
 * pendingItem and shows dialog 3, onPrepareDialog starts a lookup that fills the track fields, and
 * dialog 2 shows them. onStart binds and registers what onStop releases.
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

public class Audio292467 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen under the
     * "material" key can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Codes 1 to 3 serve both as permission request codes and as pendingRequestCode.
     * onRequestPermissionsResult and requestStoragePermission map them, in that order, to the
     * ringtone, notification and alarm types of RingtoneManager.
     */
    private final int REQUEST_RINGTONE_PERMISSIONS = 1;
    private final int REQUEST_NOTIFICATION_SOUND_PERMISSIONS = 2;
    private final int REQUEST_ALARM_SOUND_PERMISSIONS = 3;
    /**
     * Used only with startActivityForResult for the write-settings screen. Because it differs from
     * 1 to 3, onActivityResult can tell that screen's return apart.
     */
    private final int REQUEST_SYSTEM_SETTINGS_PERMISSIONS = 50;

    private int toolbarColor;

    /**
     * Stays -1 until onCreate resolves it through AppInfo. The share actions fall back to the app
     * name it refers to when they have no other text.
     */
    int appNameResId = -1;
    private String statusText;

    /**
     * -1 means no request is pending. pendingPosition holds the list position taken from the
     * context menu item id.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Read again from PodcastPreferences on every onStart. It is STREAM only until the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Callers check it for
     * null, since it stays null until the player service connects.
     */
    private AudioService service;
    /**
     * The four receivers exist only between onStart and onStop. A null field means the receiver is
     * not registered.
     */
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects and cleared in onStop. Download and delete actions that
     * find it null send intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync runs at a time: startCacheSyncTask cancels the old task before storing a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     * It is null until dialog 2 has been created once.
     */
    private View trackInfoView;
    /**
     * The running track info lookup. onPrepareDialog sets it for dialog 3, it is cleared when the
     * lookup ends, and it is cancelled when dialog 3 is cancelled or the activity is destroyed. It
     * is package-private so the callback classes and static helpers can clear it.
     */
    TrackInfoTask loadTask;

    /**
     * Whether the track resources need expanding. It decides between loading or expanding through
     * Audio292467_PlaylistManager and building the list from resources in place. It also decides
     * whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next refreshList or service connection starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers a spinner request made before the options menu existed. showRefreshButton sets it
     * when refreshMenuItem is null, and onCreateOptionsMenu replays the request. It is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The list on screen. Loads and expansions replace it, and so does the service's own instance
     * when both describe the same list.
     */
    private Playlist playlist;
    private CacheBinding pendingTask;

    /**
     * updateSeekBar looks seekBar up again and onStop clears it. The time and title views are
     * cached on first use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so rapid mode changes replace the text on screen instead of
     * queueing one toast each.
     */
    private Toast toast = null;

    /**
     * applyThemeColors overwrites both colors in onCreate and on every toolbar swatch. The shuffle
     * and repeat indicators use inactiveColor when off and activeColor when on.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * The item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo", so when a
     * recreated activity restores managed dialog 3, onPrepareDialog can start the lookup again. A
     * result, the fallback, a cancel or destroying the activity clears it.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 should show its fields. onPrepareDialog fills dialog 2 only when it is
     * set, the dialog's OK button and cancel clear it, and it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * All five flags start true and nothing here changes them. The first four gate their context
     * menu entries both when the menu is built and when an entry is chosen, and shareActionEnabled
     * gates the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each BlinkTimer tick, so while paused the current time shows on one tick and
     * hides on the next.
     */
    private boolean blinkVisible = false;
    /**
     * Posting through this handler defers dialog changes until onPrepareDialog has returned. It
     * also moves showTrackInfo's work onto the thread the activity was created on.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of dialog 2's text. It is saved and restored with the instance state and set
     * to 0 for each new lookup, so a new track opens at the top.
     */
    int trackInfoScrollY;
    private int screenRotation = -1;

    /**
     * The text dialog 2 shows, saved and restored under the TrackInfo* keys. Null or empty values
     * hide their rows. trackFile is stored as TrackInfoDescription and holds the item's uri after
     * a stream lookup.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackFile;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292467_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the system write-settings screen. If access is now granted, the
        // request saved by requestSettingsPermission goes on to the storage check; if not, the
        // saved request and position are dropped. Every result still reaches super.
        if (requestCode == REQUEST_SYSTEM_SETTINGS_PERMISSIONS)
        {
            if (canWriteSettings()) {
                // Retry the pending request now that settings may be written.
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    requestStoragePermission(pendingRequestCode, pendingPosition);
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons and the two mode indicators. Transport branches send explicit
     * intents to the service's own class and need a connected service, so taps before
     * onServiceConnected do nothing. Prev and next are the exception: they still move the list
     * selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // The activity's playlist replaces the service's, and playback starts at the list's
            // current index, or at 0 when there is no playlist. Example: with row 4 current,
            // TRACK_INDEX is 4 and PLAYER_TYPE is 0.
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                Intent intent = new Intent(service.getPlayAction(),
                        null, this, service.getClass());
                int currentTrackIndex = 0;
                if (playlist != null)
                    currentTrackIndex = playlist.getCurrentIndex();

                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(),
                        null, this, service.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this list, the service steps itself. Otherwise only the
            // list's selection moves and the rows redraw, with no sound. The next button follows
            // the same rule, advancing with AdvanceReason.MANUAL.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(service.getPreviousAction(),
                        null, this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(service.getNextAction(),
                        null, this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles from the stored mode: SEQUENTIAL becomes SHUFFLE and any other mode becomes
            // SEQUENTIAL, each with its own toast.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new mode
            // each time.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Context menu entries carry the row position as their item id and the action as their group
     * id. Groups 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 cover
     * downloading, cancelling, playing, pausing, stopping, resetting progress and deleting the
     * cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of NO_POSITION (-1) skips every action and goes to super.
        if (itemId != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm first need write-settings access. With it,
                    // the storage permission check follows; without it, the settings explanation
                    // dialog opens. Both paths store the request and position for the later
                    // callbacks.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_RINGTONE_PERMISSIONS, itemId);
                        else
                            requestSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, itemId);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, itemId);
                        else
                            requestSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, itemId);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_ALARM_SOUND_PERMISSIONS, itemId);
                        else
                            requestSettingsPermission(REQUEST_ALARM_SOUND_PERMISSIONS, itemId);
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The chosen row's description is shared as plain text. An empty
                                // description falls back to listening_to with the app name, and a
                                // missing item or playlist only shows a toast.
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to choose and start the
                            // lookup. With no item at the position, the dialog is not shown.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Downloads only downloadable, non-live items. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent starts AudioCacheService
                        // with the uri. Here the third argument and AUTOPLAY are true, and group
                        // 12 does the same with both false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true);
                            else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, false);
                            else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service. Unlike download and delete there is
                    // no intent path, so without a bound service nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 do the same thing: play the row through playTrackAt.
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause and stop act only on the current row of the list the service is
                    // playing; other rows are ignored. Both clear autoplay before sending their
                    // intent.
                    if (service != null && playlist != null) {
                        if (playlist.isSameAs(service.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                service.startIndex = 0;
                                service.setAutoPlay(false);

                                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17: // Stop
                    if (service != null && playlist != null) {
                        if (playlist.isSameAs(service.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                service.startIndex = 0;
                                service.setAutoPlay(false);

                                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18: // Reset
                    // For the current row of the playing list, the service seeks to 0 and, if the
                    // cache is bound, the stored progress is cleared. For any other row only the
                    // stored progress is cleared, which needs the cache. Rows redraw only when
                    // something was reset.
                    if (service != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);

                            service.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);

                            needRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                needRefresh = true;
                            }
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes the cached file through the bound cache service, or through
                            // a DELETE intent to AudioCacheService when none is bound.
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to super. Known groups return true even when a guard skipped
                // their action.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The controls are wired and the list set up before saved state is read, because restoring
     * statusText writes into the inflated title view. After that the playlist is loaded or built,
     * the content ad loads and the theme colors are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio292467_activity_title);

        // music_controls is inflated into the stub. setInflatedId(View.NO_ID) keeps the inflated
        // root's own id, and a null result hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often. The
        // other controls only need this activity as their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);
        boolean haveSaved = false;
        if (savedInstanceState != null) {
            // Chained assignment: haveSaved starts equal to the restored showingTrackInfo and is
            // raised below when a lookup was pending. Either case rules out the cached-playlist
            // age limit further down.
            haveSaved = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // LastBad7Html is the key onSaveInstanceState writes for trackInfoError.
            // onPrepareDialog skips the stream fetch for a uri equal to it.
            trackInfoError = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                haveSaved = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackFile = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Going through setTrackTitle puts the restored text back on screen as well as into
            // statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // If the manager service is still loading or expanding, no new request starts. Its result
        // reaches PlaylistManagerReceiver once onStart registers it.
        if (!Audio292467_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292467_track_types, R.array.Audio292467_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Without saved state a cached playlist of up to 1 day (24 hours) may be used.
                long maxAge = 0L;
                if (!showingTrackInfo && !haveSaved)
                    maxAge = 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the track arrays with the
                // stored shuffle and repeat modes, so the list shows without a round trip through
                // the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292467/playlist_775021_703316_292467";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio292467_track_files,
                        R.array.Audio292467_track_titles, R.array.Audio292467_track_descriptions,
                        R.array.Audio292467_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start, expandability is worked out again here. After a recreation, the
            // restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292467_track_types, R.array.Audio292467_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets the spinner, or a remembered request if the menu
            // is not built yet.
            if (Audio292467_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // screenRotation keeps the display's rotation at creation. A null display leaves it at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null)
            screenRotation = disp.getRotation();

        // -1 means there is no swatch color yet, so applyThemeColors reads the text color from the
        // toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 holds the track info fields, and 3 is the indeterminate
     * progress dialog shown while a lookup runs. Each is created again after removeDialog, and
     * onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Context context;
        Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
            case 2:
                context = this;
                inflater = LayoutInflater.from(context);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text views and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag stops a later onPrepareDialog or state save
                                // from treating dialog 2 as open.
                                showingTrackInfo = false;
                                // The next track's info gets a fresh dialog.
                                removeDialog(2);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Back or a tap outside acts like OK: the flag clears and the dialog
                            // is dropped.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                                removeDialog(2);
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and forgets pendingItem before removing the
                // dialog. With no task running, the cancel only dismisses the dialog, and dialog 3
                // stays created.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()  {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (loadTask != null)
                            {
                                loadTask.cancel(true);
                                loadTask = null;
                                pendingItem = null;
                                //noinspection deprecation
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionEnabled, the share item always shows as a toolbar action with the share
        // icon; otherwise it is removed.
        if (shareActionEnabled) {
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

        // refreshMenuItem is kept for the spinner. A spinner request made before the menu existed
        // is honoured here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshButton();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * cancel(true) asks the running lookup to stop. pendingItem and service are dropped once the
     * activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        service = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.refresh) {
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.share) {
            // Share text comes from the first source that applies. First is the service's
            // now-playing text, unless it is no_track, plus the uri for a remote item. Next is the
            // list's current item via describeItem, and last is listening_to with the app name.
            // Example: now-playing "Song A" on a remote item gives listening_to("Song A"), a
            // space, then the item's uri.
            String shareText = "";
            if (service != null && service.hasTrack()) {
                String name = service.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, name);
                AudioItem currentItem = service.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list scroll, player state and current track are stored on every pause, so refreshList
     * can return to the same row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For dialog 2 it fills the views from the track fields. For dialog 3
     * it starts the lookup that later ends in dialog 2, the fallback or the error toast.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Without the flag, or before the view exists, dialog 2 keeps its earlier content.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (trackTitle != null && trackTitle.length() > 0)
                        tv.setText(trackTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }

                // Artist, album, year, shoutcast and description each show their heading, divider
                // and text together, or hide all three when the value is null or empty. Example:
                // artist "" and album "X" shows only the album block.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackFile != null && trackFile.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackFile);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted Runnable, so it runs after the
                        // new text has been laid out.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null)
                        {
                            scroller.post(new Runnable()
                            {
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for pendingItem. Live items use MetadataFetchTask unless
            // their uri equals trackInfoError, asset items use AssetInfoTask, and everything else
            // uses StreamMetadataTask.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A match with trackInfoError shows the item straight away with
                    // StreamInfo.empty(). showTrackInfo posts its work, so dialog 2 appears after
                    // this method returns.
                    if (isDifferentFromLastBadHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio292467_StreamInfoListener(this, item));
                        loadTask = task;
                        task.execute(item.uri);
                    }
                    else
                        showTrackInfo(this, item, StreamInfo.empty());
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio292467_TrackInfoCallback(this, item);

                    // Asset items are opened here and the descriptor is handed to the task, with a
                    // playlist folder prefixing the name. Example: folder "music" and uri "a.mp3"
                    // open "music/a.mp3"; a null or empty folder leaves "a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        loadTask = task;
                        try
                        {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                assetName = folder + "/" + assetName;
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        }
                        catch (IOException ioe)
                        {
                            // A missing asset ends the lookup here and posts the fallback. Dialog
                            // 2 then still shows the title and description, and dialog 3 is
                            // removed outside its own preparation.
                            ioe.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio292467_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        loadTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // Without a pending item, for instance after the fetch was cancelled, the progress
                // dialog is removed, with the unable-to-get toast. The removal is posted so it runs
                // after onPrepareDialog returns.
                if (handler != null)
                {
                    handler.post(new Audio292467_TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. An unmatched repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                ShuffleMode shuffleMode = getShuffleMode();
                int subResId = (shuffleMode == ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(subResId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                RepeatMode repeatMode = getRepeatMode();
                int subResId;
                switch (repeatMode) {
                    case OFF:
                        subResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subResId = R.id.repeat_mode_all;
                        break;

                    default:
                        subResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subResId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to a RingtoneManager type and acts on pendingPosition only when
     * the first result is granted; an empty result array counts as denied. The pending pair is
     * reset afterwards on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type;
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS:
                type = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, type);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
                type = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, type);
                }
                break;

            case REQUEST_ALARM_SOUND_PERMISSIONS:
                type = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable playlists refresh here: an EXPANDED status triggers a new expansion and a
     * SAVED status a reload, while other statuses leave the list alone. The content ad refreshes
     * in the same branch.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio292467_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L); // Max age is 1 day (24 hours).
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
     * The keys match the ones onCreate reads. The live scroll offset of dialog 2 is captured only
     * while it shows; otherwise TrackInfoScrollY is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", trackInfoError);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackFile);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the player and cache services and registers the four receivers, each of which onStop
     * releases. It ends with updateSeekBar, so a service that is already connected shows its
     * position at once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted blocks a second bind while the first connection is still pending. onStop
        // clears both flags after unbinding.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is null-checked here and set back to null in onStop, so a repeated onStart
        // never registers one twice.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // The cache service keeps each track's cache state; the flag is set before binding, as
        // for the player, and cleared by onStop after unbinding.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        updateSeekBar();

    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then stops the cache
     * sync and the blink timer, unbinds both services and unregisters every receiver. Dropping
     * trackTitleView and seekBar also stops progressRunnable from rescheduling and lets the next
     * updateSeekBar rewrite the title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio292467_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkHelper != null)
            blinkHelper.stop();

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();

    }

    /**
     * A color of -1 leaves the controls bar background as it was. The text and icon colors are
     * applied again either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints the controls. Play, pause, prev, next and the title and time texts take activeColor,
     * and the shuffle and repeat indicators take inactiveColor, derived from activeColor through
     * the toolbar theme. With textColor -1, activeColor comes from the theme, and with no theme
     * attribute inactiveColor equals activeColor.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
        } else
            activeColor = textColor;

        inactiveColor = activeColor;
        final Context context = this;
        int attr = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);
        if (attr != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(context, attr), activeColor);

        int viewId = R.id.play;
        ImageView view = (ImageView) findViewById(viewId);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        viewId = R.id.pause;
        view = (ImageView) findViewById(viewId);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        viewId = R.id.prev;
        view = (ImageView) findViewById(viewId);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        viewId = R.id.next;
        view = (ImageView) findViewById(viewId);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        viewId = R.id.indicator_shuffle;
        view = (ImageView) findViewById(viewId);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        viewId = R.id.indicator_repeat;
        view = (ImageView) findViewById(viewId);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds share text wrapped in listening_to. A titled item adds its non-empty artist, album
     * and year in parentheses and, if remote, its uri. An untitled item uses its uri alone, and a
     * null item formats an empty string. Example: title "Song", artist "Band", year "1999" and a
     * remote uri give "Song (Band, 1999) " followed by the uri.
     */
    private String describeItem(AudioItem audioItem) {
        String result;
        if (audioItem != null) {
            result = audioItem.title;
            if (result != null && result.length() > 0) {
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist != null && artist.length() > 0)
                    haveArtist = true;
                if (album != null && album.length() > 0)
                    haveAlbum = true;
                if (year != null && year.length() > 0)
                    haveYear = true;
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum)
                            result += ", " + album;
                        if (haveYear)
                            result += ", " + year;
                    } else if (haveAlbum) {
                        result += album;
                        if (haveYear)
                            result += ", " + year;
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }

                if (audioItem.isRemote()) {
                    if (result.length() > 0)
                        result += " ";
                    result += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    result = audioItem.uri;
                else
                    result = "";
            }
        } else {
            result = "";
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing manager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

    /**
     * True only for a non-null uri that differs from trackInfoError. A null uri gives false.
     */
    private boolean isDifferentFromLastBadHtml(String uri) {
        boolean result = false;
        if (uri != null && !uri.equals(trackInfoError))
            result = true;
        return result;
    }

    /**
     * The service counts as playing this list only when both exist and its playlist isSameAs ours.
     * Buttons, broadcasts and the seek bar are gated on this check.
     */
    private boolean isPlayingPlaylist() {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Asks the manager to load Audio292467_playlist.json no older than maxAgeMillis.
     * PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.action.LOAD", null, this, Audio292467_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292467_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for ringtones, the device is a phone. Only then
     * does SetRingtoneService get the item, the playlist folder and the type. Each failed check
     * shows its own toast.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the request first, so the later callbacks can find it. If storage permission is
     * already held, the action runs now and the pair is reset. Otherwise a rationale dialog or the
     * system prompt follows, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSIONS:
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND_PERMISSIONS:
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        } else {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so in that
            // case the explanation dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // tapped, so it is the one saved above.
                                        ActivityCompat.requestPermissions(Audio292467.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgInt) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Explains the need, then opens this package's write-settings screen, and onActivityResult
     * picks up the saved request on return. Cancel, the negative button or back clears it.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri names this package, so the settings screen opens on
                                // this app's own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                                startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_PERMISSIONS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInt) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Stores, in the activity's private preferences, the first fully visible row, the playlist's
     * player state and its current index. refreshList scrolls back to the stored listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int displayPosition = layoutManager.findFirstCompletelyVisibleItemPosition(); // -1 if not available.

            // An empty list, for instance, saves row 0.
            if (displayPosition == -1)
                displayPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", displayPosition);
                    if (playlist != null) {
                        if (playlist.playerState != null)
                            editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistState() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.action.SAVE", null, this, Audio292467_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292467_playlist.json");

        // The playlist is handed to the manager through the static setter before the SAVE intent
        // starts, so it is in place when the service runs.
        Audio292467_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it as
     * REPEAT_MODE in the shared AudioActivity preferences, which getRepeatMode reads first. A null
     * or empty message means no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, final String message) {

        if (service != null)
            service.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        // Stored preferences win: the saved name, or OFF when none is saved, is used, so the
        // playlist and service are asked only when no preferences object comes back. A stored name
        // that is not a RepeatMode makes valueOf throw IllegalArgumentException.
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (service != null)
                repeatMode = service.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Any type other than the three RingtoneManager types throws, so callers pass only those.
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Before Android M (API 23) there is no per-app write-settings grant, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * statusText is updated even when the view is missing, so the title survives into saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Sets the mode on the activity's playlist, reshuffling it for SHUFFLE, and then on the
     * service's playlist. The service's list is reshuffled only when its order differs from ours
     * or we have no list. The mode is stored as PLAYLIST_MODE, which getShuffleMode reads first,
     * with SEQUENTIAL as the default.
     */
    private void setShuffleMode(ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (service != null)
            servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (service != null)
                shuffleMode = service.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id passed in.
     * Back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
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
     * Reuses the single toast, so a new message replaces one still on screen. Empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the progress dialog goes.)
     */
    static void clearTrackInfoTask(Audio292467 audio) {
        audio.loadTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    static void resetTrackInfoScroll(Audio292467 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    static void clearPendingItem(Audio292467 audio) {
        audio.pendingItem = null;
    }

    /**
     * Receives a stream lookup result. loadTask and pendingItem clear at once, while the dialog
     * swap is posted to the handler and runs after the caller returns. The fields are set before
     * showDialog(2), whose onPrepareDialog reads them.
     */
    static void showTrackInfo(final Audio292467 audio, final AudioItem item, final StreamInfo info) {
        audio.loadTask = null;
        audio.pendingItem = null;
        if (audio.handler != null) {
            audio.handler.post(new Runnable() {
                @Override
                public void run() {
                    //noinspection deprecation
                    audio.removeDialog(3);

                    // Compares against StreamInfo.empty() with !=, that is, by identity. A real
                    // result adds the song title below the item title after two line separators,
                    // e.g. "Station", a blank line, then "Song". An empty song title leaves the
                    // item title alone.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            audio.trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        else
                            audio.trackTitle = item.title;

                        // The shoutcast text has five lines: online or offline status, current and
                        // unique listeners, peak listeners, max listeners and bitrate.
                        audio.trackShoutcast = (info.online != 0 ?
                                audio.getString(R.string.metadata_status_online) :
                                audio.getString(R.string.metadata_status_offline)) + lineSep +
                                audio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                audio.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                audio.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                audio.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        audio.trackTitle = item.title;
                        audio.trackShoutcast = "";
                    }
                    audio.trackArtist = "";
                    audio.trackAlbum = "";
                    audio.trackYear = "";
                    // Artist, album and year are always blank for streams, and the description row
                    // shows the stream's uri.
                    audio.trackFile = item.uri;
                    audio.trackInfoScrollY = 0;
                    audio.showingTrackInfo = true;
                    audio.showDialog(2);

                    audio.isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Makes the row current. Then, when the adapter has an item there and the service is
     * connected, it hands the service this playlist and starts playback at that position without
     * autoplay. trackTitleView is nulled so the next updateSeekBar rewrites the title from the
     * service.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(position);
        if (audioItem != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the connection has dropped, the play intent is also used to bind again; otherwise
            // the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. Every other mode restores the plain
     * shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
     * and are told apart by active versus inactive tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Enables the seek bar only while the service plays this list. With a track loaded, it sets
     * the maximum to the duration and shows position and total, with 0:00 for -1. While playing,
     * it schedules progressRunnable a second later. The drag listener and play/pause state are set
     * in the same pass.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (service != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(service.getNowPlayingText());

                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = service.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if (service.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else
                    seekBar.setProgress(0);

                // Only drags by the user seek, and only while this list plays. The time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingPlaylist()) // Can not update if not playing.
                                service.seekTo(progress);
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

                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons shows: pause while this list is playing, play otherwise, for
     * instance while another list plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean onList = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (onList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (onList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the spinner layout into the refresh item. If the menu is not built yet, the request is
     * remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a remembered spinner request, so a menu built later shows no spinner.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Attaches or updates the adapter for the current playlist, then scrolls to the row
     * savePosition stored, or to row 0 when none is stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292467));
            else {
                // In case playlist has changed in the meantime.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int initialPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(initialPosition);
            }

            // A pending refresh starts track 0 when the service is stopped or is paused on
            // another playlist.
            if (pendingRefresh && playlist != null && service != null) {
                boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !samePlaylist))
                    playTrackAt(0);
                pendingRefresh = false;
            }

            // The new playlist's rows get their cache states
            startCacheSyncTask();
        }
    }

    /**
     * Builds a new playlist from the asset path with the stored modes and publishes it to the
     * manager through setCurrentPlaylist. It then sends EXPAND with the track resource ids and the
     * file name. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292467_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292467/playlist_775021_703316_292467";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio292467_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292467_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292467_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292467_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292467_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292467_playlist.json");
        // The expansion asks the manager to save afterwards. The PLAYLIST_EXPANDED handler, unlike
        // PLAYLIST_LOADED, does not save again.
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list is not ours but is the same source as the new list, the
                // service list's current index is carried over if it still points at the service's
                // current item. Otherwise that item is searched for in the new list, first as the
                // same item and then by uri. Example: index -1 with the playing item at position 5
                // of the new list gives 5. An index that is not valid in the new list is not
                // applied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), service.getCurrentItem())) {
                        AudioItem serviceItem = service.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes the service's playback state before it replaces the service's
                // list, which then restarts from startIndex 0.
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override // ItemClickListener
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id for
     * onContextItemSelected: 6 info, 1 ringtone on devices with telephony, 2 notification, 3 alarm
     * and 4 share. A null item still gets the sound and share entries but no info entry. An
     * invalid position gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask() {
        // Needs both the playlist and a bound cache service. For that reason the cache connection,
        // refreshList and player state changes each start it again.
        if (playlist == null || cacheService == null)
            return;
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Runs off the UI thread and brings each playlist item's cache record in line. Finished files
     * that no longer exist are unmarked, queued items download when allowed, stale PLAYING or
     * STREAMING records become STOPPED, and the service's current track gets STREAMING, PLAYING or
     * PAUSED. It returns whether any record changed, so the UI redraws once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio292467 owner;
        // NOT ON UI THREAD

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUiUpdate = false;
            final AudioCacheService cache = owner.cacheService;
            final AudioService service = owner.service;
            if (owner.playlist != null && cache != null) {
                boolean cleanupEnabled = NetworkUtils.isCacheEnabled();
                boolean queueEnabled = NetworkUtils.isDownloadAllowed();

                if (service != null) {
                    // isPlaying means the service plays this list. Otherwise currentItem is
                    // AudioItem.empty() and only the stale-state cleanup applies.
                    boolean isPlaying = owner.playlist.isSameAs(service.getPlaylist());
                    AudioItem currentItem = null;
                    if (isPlaying)
                        currentItem = service.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int n = owner.playlist.size();
                    // isCancelled is checked on every step, so a replaced or stopped sync ends
                    // early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = AudioItem.areSame(audioItem, currentItem);
                            if (cache.contains(uri)) {
                                final CacheItem cacheItem = cache.getItem(uri);
                                // A finished record whose cached file cannot be found is marked
                                // unfinished.
                                if (cacheItem.finished) {
                                    boolean exists = false;
                                    if (cleanupEnabled)
                                        exists = cache != null && uri != null && uri.length() > 0 &&
                                                new File(cache.getPath(uri)).exists();
                                    if (!exists) {
                                        cache.setFinished(uri, false);
                                        needUiUpdate = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records start their download only when NetworkUtils
                                // allows downloads, and only for downloadable, non-live items.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        cache.download(audioItem.uri, false, false);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming record that is not the current track
                                    // of this list is stale and becomes STOPPED.
                                    if (!isPlaying || !isCurrentTrack) {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUiUpdate = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves the
                            // record as set above.
                            if (isPlaying && isCurrentTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUiUpdate = true;
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUiUpdate = true;
                                    }
                                } else if (service.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service, only the missing-file check runs.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cache.contains(uri)) {
                                final CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.finished) {
                                    boolean exists = false;
                                    if (cleanupEnabled)
                                        exists = cache != null && uri != null && uri.length() > 0 &&
                                                new File(cache.getPath(uri)).exists();
                                    if (!exists) {
                                        cache.setFinished(uri, false);
                                        needUiUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needUiUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task never redraws, and one notifyDataSetChanged covers every changed row.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            // ON UI THREAD
            Boolean needUiUpdate = (Boolean) result;
            if (!isCancelled() && needUiUpdate && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // SetRingtoneReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Filter to the requests that relate to whatever is being played by the activity.
            if (!isPlayingPlaylist())
                return;

            if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState;
                try {
                    // An unknown or missing state string ends handling here, without redrawing the
                    // rows.
                    playbackState = AudioService.PlaybackState.valueOf(stateString);
                } catch (RuntimeException e) {
                    return;
                }
                switch (playbackState) {
                    // Preparing shows pause at once, resets the position to 0:00 and stops any
                    // blinking so the time stays visible.
                    case Preparing:
                        if (service != null)
                            setTrackTitle(service.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change, including the unhandled ones, redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // The current track's row follows the player's state
                startCacheSyncTask();
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the current time together.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (service != null
                        && service.getState() == AudioService.PlaybackState.Stopped
                        && statusText!= null
                        && !statusText.equals(getString(R.string.no_track))) {

                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message. A null message leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        } // onReceive
    } // AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    } // AudioCacheServiceReceiver

    /**
     * Installs playlists produced by Audio292467_PlaylistManager and drives the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is taken before the list is replaced: a service with no list, or with
                // the old one, is handed the new list below.
                boolean isPlaying = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                // Stored modes override whatever the new list carries, and the service is synced
                // before the adapter and indicators refresh.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio292467_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved back at once. Paused playback of this list restarts
                    // the blink.
                    savePlaylistState();

                    if (isPlaying) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    updateSeekBar();

                    if (service != null && isPlayingPlaylist()) {
                        if (service.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, one is expanded from the source instead.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved, the seek bar and blink are
                // not updated, and the spinner stops.
                boolean isPlaying = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio292467_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                hideRefreshButton();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292467.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING stops the spinner. A status name that is not a
                    // PlaylistStatus makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    } // PlaylistManagerReceiver

    /**
     * The uri whose stream lookup is skipped. It is volatile, saved as LastBad7Html and compared
     * by isDifferentFromLastBadHtml.
     */
    volatile String trackInfoError;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Adopts the service on connect. An empty service gets this playlist without autoplay, while a
     * service already on the same list lends its own instance to the activity and adapter, so both
     * share one object. Paused playback starts the blink, a pending refresh plays track 0, and the
     * indicators follow the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            AudioService service = Audio292467.this.service;
            if (service.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && Audio292467.this.service != null) {
                Playlist servicePlaylist = Audio292467.this.service.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio292467.this.service.setPlaylist(playlist);
                    Audio292467.this.service.startIndex = 0;
                    Audio292467.this.service.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        Audio292467.this.service.startIndex = 0;
                        Audio292467.this.service.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache is asked to queue loading Audio292467_cache.dat and a sync starts.
     * startCacheSyncTask needs cacheService, so this is the earliest point after onStart at which
     * it can run.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();

            cacheBound = true;

            cacheService.queueLoad("Audio292467_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the current time's visibility. The timer starts on pause and stops on
     * preparing, playing, stopped and onStop.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service plays. It stops once playback stops, or
     * once onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

} // class Audio292467
