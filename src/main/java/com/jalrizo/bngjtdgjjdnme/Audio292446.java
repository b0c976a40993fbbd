/*
 * Shows a list of audio tracks with playback controls, and drives three services: AudioService,
 * which plays the tracks; AudioCacheService, which tracks downloaded copies; and
 * Audio292446_PlaylistManager, which loads, expands and saves the list. onStart binds the two
 * player-side services and registers receivers for all their broadcasts, and onStop unbinds and
 * unregisters them, so every callback below must cope with a service field that is still null. The
 * playlist field is the shared hub: user actions move its cursor and send intents to the player,
 * broadcasts replace or redraw it, and CacheRefreshTask reads it on a background thread to update
 * each row's cache state. Track info is fetched by async tasks behind a progress dialog and then
 * shown in a second dialog. Tracks can be set as ringtone, notification or alarm sound through a
 * write-settings step and then a storage-permission step.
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
 * Acts as the click listener of the control buttons wired in onCreate. Through refreshAdapter it
 * is also both the row-click and the row context-menu listener of the PlaylistAdapter. Every
 * control and row event therefore arrives at a method of this class, told apart by view id, row
 * position or menu group.
 */
public class Audio292446 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    // Standard stuff

    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one helper; here it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Resource id of the app name used in share texts. -1 means not looked up yet; onCreate fills
     * it once from AppInfo.
     */
    private int appId = -1;
    /**
     * Last toolbar swatch color, painted behind the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Context menu types

    private static final int MENU_RINGTONE = 1;
    /**
     * These are context-menu group ids. onCreateItemContextMenu adds each entry with one of them
     * as group and the row position as item id. onContextItemSelected switches on the group to
     * pick the action and reads the position back from the item id. The values from 11 up name
     * download, playback and cache actions handled there.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_QUEUE_TRACK = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_PROGRESS = 18;
    private static final int MENU_DELETE_FILE = 19;

    // Dialog types

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids passed to showDialog. The progress dialog shows while a lookup runs, then
     * showTrackInfo removes it and shows the info dialog in its place.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Toggles the current time view on each tick while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Runs on each BlinkTimer tick while the player is paused, flipping blinkOn so the
            // current-time label shows and hides in turn. The null check covers ticks before
            // setCurrentTime has first looked the view up. The places that stop the blinker also
            // set the label visible again.
            if (mediaTimeView != null) {
                if (blinkOn) {
                    mediaTimeView.setVisibility(View.VISIBLE);
                } else {
                    mediaTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms through seekBar.postDelayed, but only while the service
            // reports playing. The chain started by updateSeekBar therefore ends by itself on
            // pause or stop and is restarted on the next Playing broadcast. A -1 position from the
            // service shows as 0:00. The seekBar check matters because onStop nulls the field
            // while a post may still be queued.
            if (audioService != null && seekBar != null) {
                int seekTo = audioService.getPosition();
                if (seekTo != -1) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                } else {
                    seekBar.setProgress(seekTo);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Activity state

    int trackInfoScrollY;
    /**
     * Texts of the track info dialog, filled by showTrackInfo and read by onPrepareDialog. They
     * are written in onSaveInstanceState and read back in onCreate so a recreated activity shows
     * the same dialog. trackInfoScrollY carries the description's scroll offset across recreation
     * as well.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null means a lookup is pending. It survives
     * recreation as a parcel, and preparing the progress dialog starts a lookup for it.
     */
    AudioItem trackInfoItem;

    /**
     * True while the info dialog is up: set by showTrackInfo, cleared by its OK button or by
     * cancel.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it. showTrackInfo and clearTrackInfoTask null it when the lookup ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri that isNewHtml treats as already seen: a live stream whose uri equals it gets
     * an empty StreamInfo without a fetch. volatile makes every read on any thread see the latest
     * written value.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio292446_PlaylistManager, either loaded from a saved
     * file or expanded, rather than built at once from resource arrays in onCreate. It decides
     * whether onRestart reloads the list and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance, cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the refresh menu item stays; onCreateOptionsMenu removes it when false. Saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * When true, the next refreshAdapter call or service connection starts track 0 and clears the
     * flag; onCreate resets it on each creation.
     */
    private boolean refreshPending;
    /**
     * Records a spinner request made while refreshItem was still null, so onCreateOptionsMenu can
     * show the spinner once the item exists. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    // Permission-related state

    private static final int REQUEST_RINGTONE = 1;
    /**
     * Request codes that double as the kind of sound to set. requestSound passes them to
     * requestPermissions, and onRequestPermissionsResult maps each one back to a RingtoneManager
     * type. WRITE_SETTINGS_REQUEST is the result code of the system write-settings screen.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The sound request that is waiting on a permission step: the request code and the row
     * position. -1 in either means none. Both are reset after each grant, denial, cancel or
     * activity result.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;

    // Service state

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceStarting marks a player bind in flight, so onStart does not bind again before
     * onServiceConnected sets serviceBound; onStop clears both after unbinding. cacheBound is set
     * before the cache bind for the same reason.
     */
    private boolean serviceBound, serviceStarting, cacheBound;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and nulls it, which keeps the calls
     * paired across start and stop cycles.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Options

    private boolean ringtoneEnabled = true;
    /**
     * Feature switches. The first four gate the matching row context-menu entries and their
     * handlers; shareMenuEnabled gates the toolbar share action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Runtime state

    private CacheBinding cacheBinding;
    /**
     * The list the activity shows and acts on. onServiceConnected may swap it for the service's
     * own instance when both describe the same list, and the playlist broadcasts replace it.
     * CacheRefreshTask reads it from a background thread.
     */
    private Playlist playlist;
    /**
     * The refresh action item, null when the menu is not built yet or refresh is not offered.
     * startRefresh and stopRefresh put the spinner on it and take it off.
     */
    private MenuItem refreshItem;

    // Runtime state: Playlist

    protected RecyclerView recyclerView;
    /**
     * Used to save the first visible row in savePosition and to scroll back to it in
     * refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;

    // Runtime state: Widgets

    private SeekBar seekBar;
    /**
     * Control widgets, looked up lazily by the setters that use them. onStop nulls seekBar and
     * statusTitle so they are looked up again. A null statusTitle also makes updateSeekBar reload
     * the title from the service.
     */
    private TextView mediaTimeView;
    private TextView totalTimeView;
    private TextView statusTitle;

    /**
     * updateControls keeps exactly one of these two buttons visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    // Theme stuff
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tints for the controls: activeColor for buttons and texts, inactiveColor for shuffle and
     * repeat while they are off. applyColors recomputes both.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. It is compared with the no_track string to decide when a stopped player
     * blanks the title.
     */
    private String statusText;

    /**
     * Visibility that the next blink tick applies.
     */
    private boolean blinkOn = false;

    // Service

    private final Handler handler = new Handler();

    /**
     * Player service from playerConnection; null before the first connection and after onDestroy.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection; null until connected, and again after onStop or a
     * disconnect.
     */
    private AudioCacheService cacheService;

    /**
     * At most one refresh runs: startCacheRefreshTask cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheRefreshTask cacheTask;

    public Audio292446()
    {
    }

    // Standard methods

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio292446_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int accentRgb) {
        // -1 means no swatch, so the controls keep their layout background. The accent is still
        // passed on, and applyColors treats a -1 accent as a request for the toolbar theme's text
        // color.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accentRgb);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. The controls must be inflated before their buttons are looked up,
        // and the RecyclerView needs its layout manager before refreshAdapter scrolls it. Saved
        // state must be read before the playlist decision, which depends on showingTrackInfo and
        // on the restored flags.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292446_activity_title);

        // The stub is given the controls layout and inflated. With setInflatedId(View.NO_ID), the
        // inflated root keeps the id its own layout gives it instead of taking one from the stub.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsViewStub.inflate();
            if (musicControls == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Initialize UI

        if (playButton == null)
        {
            // Each button is looked up only while its field is still null, then all of them share
            // this activity as listener; onClick tells them apart by id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that changes in adapter content do not change
        // its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a restored state shows the info dialog or has a lookup pending. The
        // playlist load below then asks for a maximum age of 0 instead of one day.
        boolean startingTrackInfo = false;

        // Restore Activity state

        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState. A parcelled trackInfoItem
            // means a lookup was under way when the old instance went away, which also counts as
            // starting track info.
            startingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is pushed to the view at once, so it shows before any service
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        // When the manager is idle, an expandable list is requested from the saved file. The
        // maximum age is 24*60*60*1000 = 86,400,000 ms (one day), or 0 while track info is
        // involved, and refreshNeeded keeps the refresh action. A fixed list is built right here
        // from the resource arrays and shown. Results of the load arrive later in
        // PlaylistManagerReceiver.
        if (!Audio292446_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292446_track_types, R.array.Audio292446_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = showingTrackInfo || startingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                startLoadPlaylist(maxAge);
            } else {
                // Built synchronously with the same path and the same stored shuffle and repeat
                // modes that expandPlaylist uses, but with the track arrays read here instead of
                // being sent to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292446/playlist_775021_703316_292446";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio292446_track_files, R.array.Audio292446_track_titles, R.array.Audio292446_track_descriptions, R.array.Audio292446_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();

                playlist = loaded.build();

                refreshAdapter();
            }
        } else {
            // Here the manager is already loading or expanding, as after a recreation in the
            // middle of one. Only a fresh start recomputes the flags; a restored state keeps its
            // saved ones. An expansion in progress gets the spinner, which startRefresh defers
            // until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292446_track_types, R.array.Audio292446_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio292446_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Stored in rotation; a null display leaves it at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Set up colors

        applyColors(-1);
    }

    /**
     * Managed dialogs: each id is built once here and reused until removeDialog, while
     * onPrepareDialog runs on every showDialog. The info content is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its widgets. OK and cancel both clear
     * showingTrackInfo and remove the dialog, so a later showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio292446.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });
                dialog = builder.create();
                break;
            // Indeterminate, since the lookups report no progress. The lookup itself starts in
            // onPrepareDialog, not here.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the lookup and forgets its item, so a
                // recreation does not restart it. removeDialog drops the dialog so the next
                // request builds a fresh one. With no task running, the cancel changes nothing
                // here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Share is pinned as an always-visible action or removed; refresh is kept only while
     * refreshNeeded. Storing refreshItem here lets a spinner requested before the menu existed
     * (progressPending) start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the player reference. Unbinding and receiver removal were
     * already done in onStop.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * handled stays false for the two shuffle items, and for the repeat items when there is no
     * playlist, so those items also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saves the scroll position first, because the new list will be shown by
                // refreshAdapter, which scrolls back to the saved row. Then it asks the manager to
                // re-expand and shows the spinner.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                // Prefers the service's now-playing text when the service has a track, skipping
                // the no_track placeholder and adding the uri of a remote item. Without a service
                // track it describes the playlist's current item. An empty result falls back to
                // listening_to with the app name. Example: title "Song" on a remote item gives
                // listening_to("Song"), then a space and the uri.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem noItem = audioService.getCurrentItem();
                    if (noItem != null && noItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += noItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(nowPlayingItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop is sent as an intent with the service's own stop action rather than as a
                // direct method call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Stores the list scroll and the current track on every pause so refreshAdapter can
        // restore them.
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields. A non-empty text shows
     * its heading, divider and text; a null or empty one hides all three with GONE so no bare
     * heading is left. The title falls back to track_has_no_title. For the progress dialog, starts
     * the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the
                            // description. trackInfoScrollY is the offset saved in
                            // onSaveInstanceState, or 0 for a new dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each prepare of the progress dialog starts a new lookup, chosen by item type. A live
            // stream goes to MetadataFetchTask, an asset to AssetInfoTask over an opened file
            // descriptor, and anything else to StreamMetadataTask. Each task reports to a listener
            // bound to this activity and item.
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;

                // For live streams, the stream uri is fetched with MetadataFetchTask unless it
                // equals lastBadHtml. In that case an empty StreamInfo is shown without a fetch.
                if (item.type.isLiveStream()) {
                    String currentMetadataUrl = item.uri;
                    if (isNewHtml(currentMetadataUrl)) {
                        trackInfoItem = item;
                        MetadataFetchTask.Listener listener = new Audio292446_StreamInfoListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{currentMetadataUrl});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio292446_TrackInfoCallback(this, item);
                    boolean local = item.isAsset();
                    if (local) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            // The asset path gets the playlist folder as a prefix when the folder
                            // is non-empty. Example: folder "album" and uri "a.mp3" give
                            // "album/a.mp3"; a null or empty folder leaves "a.mp3".
                            String albumPath = playlist != null ? playlist.folder : null;
                            if (albumPath != null && !"".equals(albumPath)) {
                                assetPath =  albumPath + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the lookup: the task and item
                            // are cleared and a fallback is posted to the handler, so it runs
                            // after this prepare returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio292446_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item there is nothing to fetch, so the dialog goes away, with a toast. The
                // removal is posted so it runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Audio292446_TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // reflects the preferences rather than the playlist fields.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem item = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                // Any repeat mode other than the three named ones maps to the off entry.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each granted sound request continues to setRingtone with the track saved in
        // permissionTrack; a denial or an empty result does nothing. The pending pair is cleared
        // afterwards in every case, including codes handed to the superclass.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequest = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-driven lists need this. Status EXPANDED triggers a new expansion, and SAVED
        // triggers a load of the saved file with a one-day (86,400,000 ms) maximum age. Any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio292446_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mirrors the reads in onCreate. The scroll offset is taken from the live dialog view only
        // while the dialog shows. Otherwise the key is not written, and onCreate reads its default
        // of 0.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

        // Refresh flags are saved so a recreated activity keeps the refresh item and any pending
        // spinner.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding leads to onServiceConnected, which sets up the seek bar, blinker and playlist.
        // The START action and PLAYER_TYPE 0 go along in the bind intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, Audio292446.this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The player's state, position, title, track and error broadcasts.
            // AudioServiceReceiver acts on them only while the service holds this playlist.
            IntentFilter mainFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            mainFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mainFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            mainFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            mainFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");

            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, mainFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, which setRingtone starts.
            IntentFilter ringtoneFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Load, save, expansion and error results from the playlist manager, handled by
            // PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Bind the cache service, which keeps each track's cache state
        if (!cacheBound) {
            // Set before binding, as for the player; onStop clears it after unbinding.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            // Cache status, download and delete broadcasts; each of them redraws the rows.
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        // Runs on each start so the seek bar matches a service that is already bound. Without a
        // connected service holding this playlist, the bar is disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-driven list is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio292446_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelled before the cache service is unbound, since the task reads that service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cache receiver goes and the cache service is unbound
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // The blinking starts again from onServiceConnected when the service is paused
        if (blinker != null) {
            blinker.stop();
        }
        if (mediaTimeView != null) {
            mediaTimeView.setVisibility(View.VISIBLE);
        }

        // Nulling these makes the setters look the views up afresh, and a null statusTitle also
        // makes updateSeekBar reload the title.
        statusTitle = null;
        seekBar = null;

        // Also takes any spinner off the refresh item.
        stopRefresh();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // View.OnClickListener methods

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Play hands this playlist to the service and starts its current
        // index. Previous and next go through the service only when it holds this playlist;
        // otherwise just the local cursor moves and the rows redraw, with nothing played.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio292446.this,
                            audioService.getClass()
                    );
                    // TRACK_INDEX is the playlist's current index, so play starts at the row the
                    // cursor marks; with no playlist it is 0.
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio292446.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio292446.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio292446.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // With the service on another list, this only moves this list's cursor and
                        // redraws; a later play starts from there.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio292446.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode through getShuffleMode, not the playlist field,
                // so it follows the saved preference.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap advances the repeat cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                switch (mode) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. The track info entry also needs a non-null
        // item, and the ringtone entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The row position travels as the item id and the group id picks the action; a -1 id goes
        // to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Setting trackInfoItem before showDialog matters, because preparing
                            // the progress dialog reads it to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // The chain runs write-settings first (on API 23 and up), then storage
                        // permission, then setRingtone. requestWriteSettings resumes it through
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestSound(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSound(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSound(REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        // Shares the row's description; getNowPlayingText already wraps it in
                        // listening_to.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                case MENU_PLAY_TRACK: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_QUEUE_TRACK: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Uses the bound cache service directly when there is one; otherwise
                            // it starts the service with a DOWNLOAD intent carrying the uri and
                            // AUTOPLAY true. Only downloadable, non-live items qualify.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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

                case MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean queued = false;
                        // Acts only when the service holds this playlist and the row is its
                        // current track; other rows are left alone.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            queued = true;
                        }

                        if (queued) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean queued = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            queued = true;
                        }

                        if (queued) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case MENU_RESET_PROGRESS: {
                    if (audioService != null && playlist != null) {
                        boolean queued = false;
                        boolean changed = false;

                        // The current track is sought back to 0 in the player and its saved
                        // progress is zeroed in the cache. Any other row only has its saved
                        // progress zeroed, which needs a bound cache service. Rows redraw only
                        // when something was changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            queued = true;
                        }

                        if (queued) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case MENU_DELETE_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes the cached copy through the bound service or, when unbound,
                            // through a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // Services

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceRef. The seek bar is set up first
            // and the blinker starts if the service is paused. Then the playlists are reconciled:
            // an empty service gets ours, and an equal one is adopted as our own instance, so both
            // sides share one object and one cursor. A pending refresh then plays track 0.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a service whose list is null or of size 0 gets this one with startIndex
                // 0 and autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh requested before the connection starts track 0 now and is cleared.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Queues a load of the stored cache file, then refreshes the row states against the
            // playlist.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.queueLoad("Audio292446_cache.dat");

            startCacheRefreshTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
            cacheBinding = null;
        }
    };

    // Broadcast receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions registered in onStart reach this receiver.
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it
            if (recyclerView != null) {
                // The intent is not inspected: any of the three cache broadcasts redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the CacheRefreshTask over the playlist, replacing one that is still running.
     */
    private void startCacheRefreshTask() {
        // Nothing runs without both a playlist and a bound cache service. cancel(true) also
        // interrupts the old task's thread, and a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so its result never redraws.
        if (playlist == null || cacheService == null) {
            return;
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another list leaves these controls alone.
            if (isPlayingCurrent()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState constant name; a missing or
                    // unknown name is ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (RuntimeException e) {
                        return;
                    }
                    // Paused shows the play button and blinks the time. Stopped resets progress to
                    // 0:00 and blanks the title unless it reads no_track. Preparing shows the new
                    // title and resets progress. Playing restarts the progress updater through
                    // updateSeekBar. Only Paused keeps the blinker running.
                    switch (playbackState) {
                        case Paused:
                            updateControls(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // The bar is looked up again in case onStop nulled the field.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updateControls(false);

                            if (blinker != null) {
                                if (mediaTimeView != null) {
                                    blinker.stop();
                                    mediaTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                // Preparing takes the title from the service itself.
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateControls(true);

                            if (blinker != null) {
                                if (mediaTimeView != null) {
                                    blinker.stop();
                                   mediaTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updateControls(true);

                            if (blinker != null) {
                                if (mediaTimeView != null) {
                                    blinker.stop();
                                    mediaTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                    }

                    // Every state change redraws all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheRefreshTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Moves the bar and the time label to the broadcast position; a missing
                        // extra reads as 0.
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A real text while the player is stopped is
                    // blanked, unless the title already reads no_track. Example: stopped with
                    // "Song" on screen gives an empty title; stopped with no_track showing takes
                    // the new text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState stateType = audioService.getState();
                            if (stateType == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    // The error message replaces the title; a broadcast without a message changes
                    // nothing.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service with the old
                // list: it is true when the service has no list or holds the one being reloaded.
                // The stored repeat and shuffle modes are put on the new list, which is then
                // shown, saved back to file and, when the service followed the old list, handed to
                // it.
                boolean isServiceChanging = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio292446_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's static list becomes the shown one, and the modes read above
                    // from preferences are put back on it, so a reload keeps the user's choices.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistInService runs with the field already pointing at the new list,
                    // and its matches check depends on that.
                    setPlaylistInService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();

                    // Handed over again only when the service had no list or followed the old one,
                    // so a service playing another list keeps it.
                    if (isServiceChanging) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrent()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built anew.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except that nothing is saved here and the spinner is taken off
                // at the end.
                boolean isServiceChanging = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio292446_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isServiceChanging) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefresh();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect here: it ends the spinner.
                String errorString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Tasks

    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by startCacheRefreshTask before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio292446 activity;

        /**
         * Walks every row off the main thread and returns whether any cache entry changed. A
         * finished entry whose file is gone, or any finished entry while caching is off, is marked
         * unfinished. With a player bound, queued rows are downloaded when preloading is allowed,
         * and PLAYING or STREAMING rows that are not the current track become STOPPED. The current
         * track takes STREAMING, PLAYING or PAUSED from the player. The loop stops early when
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // Held locally so the loop keeps one service reference even if the activity drops its own.
            AudioCacheService cache = activity.cacheService;
            AudioService audioService = activity.audioService;

            if (activity.playlist != null && cache != null) {
                boolean enabled = NetworkUtils.isCacheEnabled();
                boolean preload = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean serviceInit = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, serviceItem is a blank item. Every
                    // check that uses current is paired with serviceInit, so no row counts as
                    // current then.
                    AudioItem serviceItem = serviceInit ? audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();

                    for (int u = 0; u < max && !isCancelled(); u++) {
                        AudioItem item = activity.playlist.getItem(u);
                        if (item != null) {
                            String uri = item.uri;

                            boolean current = AudioItem.areSame(item, serviceItem);
                            boolean contains = cache.contains(uri);

                            if (contains) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.finished) {
                                    // With caching off, enabled is false and exists is false for
                                    // every row, so every finished entry is marked unfinished.
                                    // With caching on, an entry keeps its finished state only if
                                    // its file is present at getPath.
                                    boolean exists = enabled && cache != null && uri != null && uri.length() > 0
                                            && new File(cache.getPath(uri)).exists();

                                    if (!exists) {
                                        cache.setFinished(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                if (preload && status == CacheItem.CacheState.QUEUED) {
                                    boolean shouldDownload = item.isDownloadable() && !item.type.isLiveStream();
                                    if (shouldDownload) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!serviceInit || !current) {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (serviceInit && current) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int max = activity.playlist.size();

                    for (int u = 0; u < max && !isCancelled(); u++) {
                        AudioItem item = activity.playlist.getItem(u);
                        if (item != null) {
                            String uri = item.uri;

                            boolean contains = cache.contains(uri);

                            if (contains) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.finished) {
                                    boolean exists = enabled && cache != null && uri != null && uri.length() > 0
                                            && new File(cache.getPath(uri)).exists();

                                    if (!exists) {
                                        cache.setFinished(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the AsyncTask is untyped; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Redraws only when something changed and the task was not cancelled in the meantime.
            Boolean result = (Boolean) object;

            if (!isCancelled() && result && activity.recyclerView != null) {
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

    // Methods

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no separate write-settings grant, so the answer is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True only when the service holds a list that isSameAs this one; most playback controls and
     * broadcasts are gated on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasPhone() {
        // A missing telephony service counts as having a phone. PHONE_TYPE_NONE counts as none,
        // which hides the ringtone entry and blocks setting a ringtone.
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private void startRefresh() {
        // The spinner replaces the refresh icon when the item exists; otherwise progressPending
        // asks onCreateOptionsMenu to do it later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Stored as the enum name under REPEAT_MODE, with OFF as default, and written by
        // setRepeatMode; a stored name must match a RepeatMode constant. The playlist, service and
        // OFF fallbacks apply only when no preferences object comes back.
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String repeatString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String shuffleString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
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

    private void savePosition() {
        if (layoutManager != null) {
            // Example: with rows 3 to 9 fully shown, 3 is stored; with no row fully shown,
            // NO_POSITION becomes 0. The player state name and the current index are added when
            // there is a playlist, and commit writes synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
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
     * Builds the title, then any of album, artist and year in parentheses joined by ", ", then the
     * uri for remote items; an untitled item gives just its uri. Example: title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". The result is always wrapped in
     * listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where it can be found again.
    private void setPlaylistInService(Playlist newPlaylist) {
        // With no service list, the new list is handed over as it is. Otherwise, unless the
        // service list matches the current field, the new list is taken only if it isSameAs the
        // service list, and its cursor is moved to the service's current track. That is the
        // service's own index when it still points at that item, else the item's index in the new
        // list, else its uri's index. The player state is copied before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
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
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void requestSound(int requestType, int trackIndex) {
        // Remembers the request so a permission dialog can resume it. Without storage permission,
        // it explains first when the system says to, or otherwise asks at once, with requestType
        // as the request code so onRequestPermissionsResult maps the answer back. With permission,
        // it sets the sound right away and clears the pending pair.
        permissionRequest = requestType;
        permissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives both buttons this listener, so which decides:
                        // positive asks for the permission with the saved request code, and
                        // anything else abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio292446.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    private void requestWriteSettings(int requestType, int trackIndex) {
        // Stores the pending request and, on OK, opens the system write-settings screen for this
        // package; onActivityResult picks up from there. Cancel or back clears the pending pair.
        permissionRequest = requestType;
        permissionTrack = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is still
        // pending, the storage step runs; otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrack != -1) {
                    requestSound(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshAdapter() {
        // First use creates the adapter with this activity as its three listeners; later uses only
        // swap its playlist. The list scrolls to the row savePosition stored. With a pending
        // refresh, track 0 starts when the player is stopped, or when it is paused on another
        // list.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292446);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean serviceUpdate = playlist.isSameAs(audioService.getPlaylist());

                // Example: a service paused on this same list stays paused; one that is stopped,
                // or paused on another list, starts track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUpdate)) {
                    playTrack(0);
                }

                refreshPending = false;
            }

            // The new playlist's rows get their cache states
            startCacheRefreshTask();
        }
    }

    private void savePlaylistFile() {
        // The manager's static current playlist is set before the SAVE intent starts, carrying the
        // list to the manager; the extra names the file to write.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.action.SAVE", null, this, Audio292446_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292446_playlist.json");
        Audio292446_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292446_PlaylistManager.class);

        // The expander here gets the path and modes but not the track arrays, which travel as
        // resource ids in the intent. SAVE_AFTER_EXPANDING asks the manager to write the result
        // under the same file name. The spinner starts last.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292446/playlist_775021_703316_292446";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio292446_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292446_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292446_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292446_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292446_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292446_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefresh();
    }

    private void startLoadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to read the saved file, passing the maximum age in milliseconds. The
        // receiver handles LOADED by showing the list and NOT_LOADED by calling expandPlaylist.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292446.PlaylistManager.action.LOAD", null, this, Audio292446_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292446_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    private void applyColors(int color) {
        // -1 means no accent color: the active color then becomes the text color of the toolbar
        // theme when that attribute resolves, and otherwise keeps its value. inactiveColor starts
        // as the active color and is then derived from it through the theme. Shuffle and repeat
        // begin tinted inactive; updateShuffleIcon and updateRepeatIcon retint them for the
        // current mode.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // Set this to the active color as a default, then override appropriately.

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Get our widgets to recolor

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusTitle = (TextView) findViewById(R.id.track_title);
        if (statusTitle != null)
        {
            statusTitle.setTextColor(activeColor);
        }

        TextView mediaTimeView = (TextView) findViewById(R.id.time_current);
        if (mediaTimeView != null)
        {
            mediaTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private String getTypeName(int type)
    {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int index) {
        // Moves the cursor first so the adapter row and the service agree. Nothing plays when the
        // adapter has no item at index or no service is bound. The play intent carries the index,
        // and a null statusTitle makes the next updateSeekBar reload the title. If the service is
        // not bound, the same intent binds it and onServiceConnected finishes the setup.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
            startService(intent);

            statusTitle = null;

            if (!serviceBound) {
                serviceStarting = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // Looked up again on each call, since onStop nulls it. The bar works only when the service
        // holds this playlist: max is the duration, progress and labels come from the service, and
        // a -1 position or duration shows 0:00. The progress updater starts only while the service
        // is playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (statusTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player. setProgress calls from code also raise
                        // onProgressChanged, but with fromUser false, and are skipped.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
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
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other
            // mode reset the shuffle drawable and tint it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // ONE_TRACK gets its own drawable. ALL_TRACKS uses the plain repeat drawable and ends
            // up tinted activeColor, the last filter set. OFF and any other mode are tinted
            // inactive.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list reshuffles on SHUFFLE. The service list also gets the mode, and it
        // reshuffles only when there is no local list or hasSameOrder says the orders differ. The
        // mode is saved under PLAYLIST_MODE for getShuffleMode, and a message, if given, is shown
        // in a toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and to the local list, updates the icon and saves the
        // mode under REPEAT_MODE so getRepeatMode returns it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);

        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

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

    private void setRingtone(int trackIndex, int type) {
        boolean handled = false;

        // Needs mounted external storage. Live streams are refused, and so are ringtones on a
        // device without a phone, each with a toast. Otherwise SetRingtoneService gets the item,
        // the playlist folder and the type, and reports back through SetRingtoneReceiver.
        handled = "mounted".equals(Environment.getExternalStorageState());
        if (handled) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        // The view is looked up on first use and cached.
        if (mediaTimeView == null) {
            mediaTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (mediaTimeView != null) {
            mediaTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so a later save still keeps the title.
        statusText = title;

        if (statusTitle == null) {
            statusTitle = (TextView) findViewById(R.id.track_title);
        }

        if (statusTitle != null) {
            statusTitle.setText(title);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which must check which to tell OK from Cancel;
        // cancelListener covers back and outside taps.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The inflated info dialog content, set in onCreateDialog.
     */
    private View trackInfoView;

    boolean isNewHtml(String html) {
        // Null counts as not new. Example: with lastBadHtml "x", "y" is new and "x" is not; with
        // lastBadHtml null, any non-null uri is new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the progress dialog goes.)
     */
    static void clearTrackInfoTask(Audio292446 audio) {
        audio.trackInfoTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    static void resetTrackInfoScroll(Audio292446 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Forgets the item whose info was asked for, so a recreation does not ask again.
     */
    static void clearPendingItem(Audio292446 audio) {
        audio.trackInfoItem = null;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the lookup state at once, then posts the dialog work to the handler so it runs
        // after the caller returns. The progress dialog is removed and the texts are built.
        // Artist, album and year are blanked, the description comes from the item, and the info
        // dialog opens at its top.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String separator = System.getProperty("line.separator");

                    // Compared by reference with StreamInfo.empty(). Only that exact object takes
                    // the plain branch; an info object whose fields are all empty still builds the
                    // listener block.
                    if (info != null && info != StreamInfo.empty()) {
                        String shoutCastInfo = "";

                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio" with song "Tune" gives "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // An online value of 0 reads as offline; any other value reads as online.
                        shoutCastInfo = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = shoutCastInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updateControls(boolean playing) {
        // Playing counts only when the service holds this playlist: then pause shows and play
        // hides, and otherwise the reverse.
        boolean isPlaying = playing && isPlayingCurrent();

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

    private void showToast(String text) {
        // Null or empty text shows nothing. The shared toast is created on first use with an empty
        // text, and its text is reset on every call.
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
}
