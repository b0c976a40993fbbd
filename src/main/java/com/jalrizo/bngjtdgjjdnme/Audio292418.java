/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService, and tracks downloads
 * through a bound AudioCacheService. It also offers sharing, a track info dialog, and setting a
 * track as ringtone, notification or alarm sound. onCreate either builds the playlist from
 * resource arrays or asks Audio292418_PlaylistManager to load or expand it; the manager answers by
 * broadcast and hands the playlist over through its static current playlist, which refreshAdapter
 * then shows in the RecyclerView. onStart binds both services and registers four broadcast
 * receivers, and onStop undoes them. Playback commands go to the service as start intents, while
 * state, position and title come back as broadcasts that update the controls only while the
 * service plays this activity's playlist. Shuffle and repeat modes live in shared preferences and
 * are copied onto both the local and the service playlist.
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
import android.content.res.Resources;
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
 * Playback buttons, row taps and row context menus all report back to this one instance through
 * the three listener interfaces, so every user action lands in onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio292418 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share actions pass it to
     * AppInfo.getAppName to build the fallback text when nothing better describes the track.
     */
    int appNameResId = -1;  // Resource ID for the application's name

    /**
     * These five actions are the only ones AudioServiceReceiver is registered for in onStart, and
     * it compares them with equals, so a broadcast with any other action string is never handled.
     */
    private static final String ACTION_STATE_CHANGED =
            "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
            "com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED =
            "com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED =
            "com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR =
            "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR";

    // Request codes for handling permissions
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, holds the chosen context group (1 ringtone, 2 notification, 3
     * alarm) and the row position while a confirm dialog, the system permission prompt or the
     * write-settings screen is open, because their answers come back in later callbacks; -1 in
     * either means nothing is waiting.
     */
    private int pendingItemId = -1;

    /** The type of player to use. Default is PlayerType.STREAM. */
    private PlayerType playerType = PlayerType.STREAM;

    // The toast notification
    private Toast toast = null;

    // The primary display color
    private int primaryColor = -536870913;

    // The color to use when highlighting indicators
    private int indicatorColor = -536870913;

    // Service client state
    private AudioService audioService;
    /**
     * Becomes true only in onServiceConnected and false in onStop or on disconnect; onStop unbinds
     * only while it is true, and playTrackAt uses it to choose between binding again and just
     * refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared in onStop, it covers the gap before
     * onServiceConnected runs, so a second onStart does not bind twice.
     */
    private boolean serviceStartRequested = false;

    /**
     * Null until cacheConnection connects and again after onStop or a disconnect; the download,
     * delete and rewind items check it and fall back to start intents, or skip the cache update,
     * when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * While true, onStart skips binding the cache service again.
     */
    private boolean cacheServiceBound;
    private CacheBinding pendingLoader;

    // Flags for the context menu items and the share action
    private boolean ringtoneMenuEnabled = true;
    /**
     * With ringtoneMenuEnabled, each flag is checked twice: once when the row's context menu is
     * built and again when an item is chosen, so clearing one both hides the entry and ignores a
     * stale selection.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar, false removes it from
     * the menu.
     */
    private boolean shareActionEnabled = true;

    // Current time indicator state
    private boolean blinkVisible = false;

    // Broadcast receiver to receive messages from the audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver to receive messages from the SetRingToneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast receiver to receive messages from the Playlist Manager Service
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast receiver to receive cache state changes from the audio cache service
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Handler for posting work to the UI thread
    private final Handler handler = new Handler();

    // Last seen rotation
    private int lastRotation = -1;

    // Color from the toolbar swatch
    private int swatchColor;

    // The timer for blinking the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time view. Since blinkVisible starts false, the first
            // tick hides it, the next shows it, and so on; the places that stop the blinker then
            // set the view VISIBLE, so it is not left hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // The dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them, and any other id goes to the superclass.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // The track information loader
    TrackInfoTask trackInfoTask;

    // The data for the currently showing track info dialog
    private View trackInfoView;
    /**
     * Text for the track info dialog, filled by showTrackInfo, written to the saved state and read
     * back in onCreate, so an open dialog shows the same content after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view: onSaveInstanceState captures it, onPrepareDialog
     * replays it after layout, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onPrepareDialog fills the
     * view only while it is true, and onCreate treats it as a reason to load the playlist with a
     * maximum age of zero.
     */
    boolean showingTrackInfo;

    // The last stream location that returned bad HTML
    volatile String lastBadHtml;

    // The pending track whose info is being gotten
    AudioItem pendingTrack;

    // The loaded playlist
    private Playlist playlist;

    // True if a playlist is expandable
    private boolean playlistExpandable;

    // True if the first track should start once the playlist and service are ready
    private boolean needsPlaylistRefresh;

    // The current status text and the view that shows it
    private String statusText;
    /**
     * Cached lookup of the track title view; onStop and playTrackAt set it to null so the next
     * setTrackTitle looks it up again, and updatePlaybackUi takes the title from the service only
     * while it is null.
     */
    private TextView titleView;

    // The recycler view to show the list of tracks
    protected RecyclerView recyclerView;

    // The layout manager for the recycler view
    protected LinearLayoutManager layoutManager;

    // The refresh item on the action bar
    private MenuItem refreshItem;

    // True when we need the refresh item in the action bar
    private boolean needRefreshAction;

    // True while the activity instance is being retained across a configuration change
    private boolean retainingInstance;

    // True if the refresh progress should be shown once the refresh action is ready
    private boolean startProgressWhenReady;

    // Controls in the layout
    private SeekBar seekBar;
    /**
     * Looked up lazily with findViewById and null-checked on each use, because the music controls
     * stub may fail to inflate and leave these views absent.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the string
     * "material", whether the parent can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    private static boolean ready = true;

    /**
     * Reads the parent class names from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    /**
     * The analytics title is the same string resource that onCreate uses for the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292418_activity_title);
    }

    /**
     * A fixed type label; getAnalyticsEvent builds its event name from the same word.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled () {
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

    /**
     * Delegates to the static navigationHelper, passing this activity and the string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The audio_main layout must contain the recycler view, which onCreate uses without a null
     * check; the music_controls stub and the controls inside it are optional.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the track list,
     * restores saved dialog and status state, then either builds the playlist from resources or
     * asks the playlist manager service to load it. Service binding and receiver registration wait
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio292418_activity_title);

        // Initialize the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) lets the inflated layout keep its own id once it replaces the stub;
        // if inflate returns null, the stub is hidden so no empty area remains.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // All six buttons send clicks to this activity's onClick, which tells them apart by view
        // id; a button missing from the layout is skipped.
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

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list uses a vertical LinearLayoutManager kept in a field, so savePreferences can
        // read the first fully visible row and refreshAdapter can scroll back to it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean shouldLoadPlaylist = false;
        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html" exactly as spelled, or the value comes back null.
        if (savedInstanceState != null) {
            // Restore the state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means the progress dialog for a track info lookup was open; it
            // makes the playlist load below use a maximum age of zero instead of a day.
            if (pendingTrack != null) {
                shouldLoadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Passing the saved status text through setTrackTitle restores both the field and the
            // title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize the playlist
        needsPlaylistRefresh = false;
        // When the manager service is already loading, this instance waits for its broadcast
        // instead of starting another load; otherwise the playlist is either loaded through the
        // manager (expandable) or built here, synchronously, from the resource arrays.
        if (!Audio292418_PlaylistManager.isLoading(this)) {
            // Whether the playlist is expandable is decided from the track types and files arrays;
            // an expandable playlist goes through the manager service here and gets a refresh item
            // in the toolbar.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio292418_track_types,
                    R.array.Audio292418_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loading is required
                long maxAgeMillis;
                // If will not be showing a dialog, the playlist can be up to a day old
                if (!showingTrackInfo && !shouldLoadPlaylist) {
                    maxAgeMillis = 86400000;  // 24 hours = 86,400,000 milliseconds
                }
                // Otherwise, use a maximum age of zero
                else {
                    maxAgeMillis = 0;
                }
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver; the second one makes the activity expand the playlist
                // instead.
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Build the playlist from the resources directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path and mode settings appear in expandPlaylist, so a playlist built
                // here and one expanded by the manager service are set up the same way.
                expander.path = "Audio292418/playlist_775021_703316_292418";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio292418_track_files,
                        R.array.Audio292418_track_titles,
                        R.array.Audio292418_track_descriptions,
                        R.array.Audio292418_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat modes come from the shared preferences that setShuffleMode
                // and setRepeatMode write.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();

                // The services are not bound yet, since that happens in onStart, so the adapter
                // shows rows now; the cache state task started inside refreshAdapter returns early
                // until cacheConnection runs it again.
                refreshAdapter();
            }
        }
        // The playlist is loading or expanding
        else {
            // Restored instances keep their saved flags
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio292418_track_types,
                        R.array.Audio292418_track_files);
                playlistExpandable = needRefreshAction;
            }
            // The toolbar menu does not exist yet in a new instance, so showRefreshAction only
            // records startProgressWhenReady; onCreateOptionsMenu then puts the progress view on
            // the refresh item.
            if (Audio292418_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume controls will modify music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load a banner ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Get the initial display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored in lastRotation; if no display is returned, it stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here when the framework retains the instance across a configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Runs each time the activity becomes visible: it rereads the player type, binds the audio
        // and cache services, registers the four receivers that onStop unregisters, and refreshes
        // the controls from whatever service state is known.
        super.onStart();

        // Get the selected player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Create the service binding
        if ((!serviceBound) && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            // Binding is asynchronous: on a first start audioService is still null when
            // updatePlaybackUi runs at the end of this method, so the seek bar starts disabled
            // until playerConnection connects.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the Audio Service Receiver
        if (audioServiceReceiver == null) {
            // Each receiver is created only while its field is null, and onStop unregisters it and
            // sets the field back to null, so repeated start and stop cycles never register one
            // twice.
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the Set Ringtone Receiver
        if (setRingtoneReceiver == null) {
            // Receives the results of the SetRingtoneService requests that startSetSound sends.
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register the Playlist Manager Receiver
        if (playlistManagerReceiver == null) {
            // The five playlist manager outcomes, loaded, not loaded, saved, expanded and error,
            // all go to PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Bind the cache service, which keeps each track's cache state
        if (!cacheServiceBound) {
            // Set before binding, as for the player; onStop clears it after unbinding.
            cacheServiceBound = true;
            // cacheConnection loads the cache file and starts the cache state task once the
            // service connects.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register the Audio Cache Service Receiver
        if (audioCacheServiceReceiver == null) {
            // Any of the three cache broadcasts just redraws the list, so rows pick up new
            // download or deletion states.
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Update the playback UI
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds both
        // services, unregisters the four receivers, stops the blinker and forgets the cached
        // views.
        super.onStop();

        // Save the playlist if it can be expanded
        if (playlistExpandable && !Audio292418_PlaylistManager.isSaving(this)) {
            // The isSaving check keeps a second save from being queued while the manager service
            // is still writing one.
            savePlaylist();
        }

        // Cancel the cache state task
        if (cacheTask != null) {
            // cancel(true) makes the task's loop stop at its next isCancelled check and keeps
            // onPostExecute from redrawing, since the cache service is about to be unbound.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Destroy the service binding
        if (serviceBound) {
            // audioService itself keeps its reference after unbinding; onDestroy clears it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Destroy the receiver that was receiving messages from the audio service
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the receiver that was receiving messages from the SetRingtoneService
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the receiver that was receiving messages from the PlaylistManager
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Unregister the cache receiver and unbind the cache service
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Stop blinking and show the time; the player connection restarts it when paused
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Forget content views that are no longer valid
        titleView = null;
        // Clearing seekBar also ends the one-second progressUpdater loop, since that runnable
        // neither updates nor reposts itself while seekBar is null.
        seekBar = null;

        // Removes any spinning progress view from the refresh item and clears
        // startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onPause()
    {
        // onPause runs before onStop, so savePreferences stores the scroll position and player
        // state each time the activity leaves the foreground.
        super.onPause();

        // Save the current state
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        // onRestart runs before onStart when the activity returns from being stopped; for an
        // expandable playlist it picks up work the manager service finished meanwhile, judged by
        // the saved status.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // EXPANDED starts a new expansion and SAVED reloads the saved playlist if it is at
            // most a day old; any other status leaves the current playlist as it is.
            PlaylistStatus status = Audio292418_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);  // 24 hours = 24 * 60 * 60 * 1000
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running here is cancelled, and pendingTrack is dropped with it.
        super.onDestroy();

        // If getting track info, destroy the task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // Invalidate the binding
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the values onCreate reads back; pendingTrack is stored only when present, so its
        // absence restores as null.
        super.onSaveInstanceState(savedInstanceState);

        // Save some state for later reconstruction
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog shows;
        // otherwise no scroll value is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the toolbar menu: the share item is pinned or removed according to
     * shareActionEnabled, and the refresh item is kept only when needRefreshAction is set, where
     * it also serves as the progress indicator while the manager service expands.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Delete the share action item
            menu.removeItem(R.id.share);
        }

        // refreshItem is remembered because showRefreshAction and hideRefreshAction change its
        // action view later; if a refresh was requested before the menu existed,
        // startProgressWhenReady makes the progress appear now.
        if (needRefreshAction) {
            // Keep the refresh item for showing progress
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Delete the action item
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar items
        boolean handled = false;
        // Handles the toolbar items: share, refresh, stop, go to current track, and the shuffle
        // and repeat submenu entries; anything not marked handled also goes to the superclass.
        switch (item.getItemId()) {
            case R.id.share:
                {
                    // The share text prefers what the service is playing, then the playlist's
                    // current row, then a generic line with the app name.
                    String text = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        // The now playing text is left out when it is empty or equals the no_track
                        // string, which AudioServiceReceiver puts in the title when the service
                        // reports no text.
                        if ((title != null) && (title.length() > 0) &&
                                !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        // For a remote item the URI is appended after a space, so the shared text
                        // ends with the track's location.
                        AudioItem derivedTrack = audioService.getCurrentItem();
                        if ((derivedTrack != null) && derivedTrack.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += derivedTrack.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    // If neither source gave any text, the app name fills the listening_to format
                    // instead.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);

                    handled = true;
                }
                break;

            case R.id.refresh:
                {
                    // Saving first stores the scroll position, so refreshAdapter can scroll back
                    // to it after the expanded playlist arrives.
                    savePreferences();
                    // expandPlaylist also shows the refresh progress until a PLAYLIST_EXPANDED
                    // broadcast or an ERROR_EXPANDING status hides it.
                    expandPlaylist();

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();

                    handled = true;
                }
                break;

            case R.id.stop:
                // The stop request is sent as a start intent carrying the service's own stop
                // action, not as a direct method call.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries pass no toast message, so the mode changes silently; handled
            // stays false, so the superclass also receives the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries change the mode only when a playlist exists; otherwise the
                // selection falls through to the superclass.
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

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the analytics event name from the type label: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Occurs when a track was selected
     * @param position The index of the item that was selected
     */
    @Override
    public final void onItemClick(int position) {
        // If the position was invalid, just ignore the action
        if (position >= 0) {
            // Negative positions are skipped above; playTrackAt then selects the row and, if the
            // service reference exists, starts it playing.
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each context item uses its group id as the action (1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share, 6 track info) and the row position as its item id, which
     * onContextItemSelected reads back as the index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position or a missing playlist, so the menu stays empty.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position,  0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; isPhoneCapable answers true when there
            // is no telephony service.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position,  0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position,  0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position,  0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position,  0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context item by group id, with the item id carrying the row index. Groups 1 to
     * 3 pass through the write-settings and storage permission checks before a sound is set, and
     * groups 11 to 19 act on that row's download, cache or playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle the track context menu actions
        boolean handled = false;

        // Get the context menu index
        int index = item.getItemId();
        // An item id of -1 carries no row, so such an item goes straight to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {  // Set Ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound needs the write-settings permission first;
                        // without it the user is sent to the settings screen, and onActivityResult
                        // resumes the same request afterwards.
                        if (canWriteSettings()) {
                            handleSoundPermission(1, index);
                        }
                        else {
                            handleWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case 2: {  // Set Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(2, index);
                        }
                        else {
                            handleWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: {  // Set Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(3, index);
                        }
                        else {
                            handleWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case 4: {  // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The chosen row's own description is shared, not the track that is
                            // currently playing.
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Storing pendingTrack before showDialog matters: onPrepareDialog for the progress
                // dialog reads it to start the lookup, and posts an error toast when it is
                // missing.
                case 6: {  // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Group 11 downloads and then plays: the third argument to download and the
                // AUTOPLAY extra are true here and false for group 12. Live streams and items that
                // are not downloadable are ignored.
                case 11:  // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // start intent carries the same URI and autoplay choice to
                                // AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:  // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:  // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the row through playTrackAt.
                case 14:  // Play
                    playTrackAt(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 15:  // Play
                    playTrackAt(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, stop and rewind act on the player only when the service holds this
                // playlist and the chosen row is its current index, so a menu opened on any other
                // row cannot pause or stop the playing track.
                case 16:  // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean audioIsPlaying = false;
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioIsPlaying = true;
                                }
                            }
                            if (audioIsPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;

                case 17:  // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean audioIsPlaying = false;
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioIsPlaying = true;
                                }
                            }
                            if (audioIsPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;

                // Rewind on the playing row seeks the player to 0; on any row it resets the cached
                // progress to 0 when the cache service is bound, then redraws the list so the row
                // shows the reset.
                case 18:  // Rewind
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean audioIsPlaying = false;
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioIsPlaying = true;
                                }
                            }
                            boolean refreshNeeded = false;
                            if (audioIsPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                                refreshNeeded = true;
                            }
                            else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                    refreshNeeded = true;
                                }
                            }
                            if (refreshNeeded) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deleting goes to the bound cache service, or else is sent as a DELETE start
                // intent with the row's URI.
                case 19:  // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass's answer directly, without setting the
                // handled flag.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group listed above counts as handled even when its action did nothing, such as
            // when there is no playlist.
            handled = true;
        }

        // Handle the item if not handled
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and asks it to play the playlist's
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local playlist's current index moves and the list is redrawn,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast for each step.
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

    /**
     * Creates the two managed dialogs the first time each is shown; the info dialog's content is
     * filled later in onPrepareDialog, which runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                    LayoutInflater factory = LayoutInflater.from(this);
                    // The inflated view is kept in trackInfoView so onPrepareDialog and
                    // onSaveInstanceState can reach its fields and scroll view.
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int whichButton) {
                                     // Clearing showingTrackInfo stops onPrepareDialog and
                                     // onSaveInstanceState from treating the dialog as open.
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
                }
                break;

            // An indeterminate progress dialog shown while the track info task runs;
            // onPrepareDialog starts that task.
            case DIALOG_GETTING_TRACK_INFO: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling, for example with the back key, stops the lookup and
                            // drops the pending track; if no task is running, the listener changes
                            // nothing.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, each optional section (artist, album, year, status, description)
        // shows its heading, divider and text only when its string is non-empty, and all three are
        // hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // The title line is shown in any case, falling back to the track_has_no_title
                    // string when the title is null or empty.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog, the pending track decides the lookup: live streams fetch
            // stream metadata, asset tracks are read from the app's assets, and other tracks are
            // read from their URI.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Only fetch stream metadata from locations not known to return bad HTML
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;
                        trackInfoTask = new MetadataFetchTask(new Audio292418_StreamInfoListener(this, track));
                        ((MetadataFetchTask) trackInfoTask).execute(new String[]{track.uri});
                    }
                    else {
                        // A location equal to lastBadHtml skips the fetch and shows the dialog at
                        // once with empty stream info.
                        showTrackInfo(track, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrack = track;
                    // The callback object carries this activity and the track, and receives the
                    // task's result.
                    final TrackInfoCallback infoHandler = new Audio292418_TrackInfoCallback(this, track);
                    // Asset tracks are opened as an AssetFileDescriptor; any other non-live track
                    // goes to StreamMetadataTask with its URI.
                    if (track.isAsset()) {
                        trackInfoTask = new AssetInfoTask(infoHandler);
                        try {
                            String path = track.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder when one is set:
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(
                                    new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup ends here and the fallback
                            // is posted to the handler, so it runs after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio292418_TrackInfoFallback(this, track));
                            }
                        }
                    }
                    else {
                        trackInfoTask = new StreamMetadataTask(infoHandler);
                        ((StreamMetadataTask) trackInfoTask).execute(new String[]{track.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending track, the progress dialog is removed, with a toast, on a later
                // turn of the message loop instead of during preparation.
                handler.post(new Audio292418_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so the marks follow changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                // OFF is both the starting value and the default, so an unexpected mode checks the
                // repeat-off entry.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission answer: request codes 1 to 3 are the context group ids passed
     * by handleSoundPermission, and a grant sets the pending row as ringtone, notification or
     * alarm sound. The pending values are cleared afterwards, whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {  // Use permissions to save this item as a ringtone
                // An empty result array counts as a denial, as does any result other than
                // PERMISSION_GRANTED.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {  // Use permissions to save this item as a notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {  // Use permissions to save this item as an alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used when opening the write-settings screen; the permission is checked
        // again here instead of relying on resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A granted permission resumes the stored request through handleSoundPermission,
                // which then checks the storage permission.
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    handleSoundPermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the dialog's progress ends.)
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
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
     * Shows the track information returned by a TrackInfoTask.
     * @param track The track object
     * @param trackInfo The TrackInfo returned by the TrackInfoTask
     */
    void showTrackInfo(final AudioItem track, final StreamInfo trackInfo)
    {
        // Clearing the task and pending track first means a recreation after this point does not
        // start the lookup again.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            // The dialog changes run on the handler's thread, after this call returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamInfo.empty() is compared by identity, so only that exact object counts
                    // as having no data.
                    if ((trackInfo != null) && (trackInfo != StreamInfo.empty())) {
                        String ln = System.getProperty("line.separator");
                        // Example: track title "Radio" and song title "Tune" give "Radio", two
                        // line separators, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + ln + ln + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        // Any non-zero online value counts as online; the following lines fill the
                        // listener and bitrate format strings, each on its own line.
                        trackInfoShoutcast = trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += ln + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackInfoShoutcast += ln + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += ln + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += ln + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for every track shown through this
                    // method, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which reads the fields just set.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * A swatchColor of -1 leaves the controls' background as it is; any other value is stored and
     * painted behind the music controls. The text color is then applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Updates the current display colors for a toolbar initial background color.
     * @param textColor The toolbar's text color, or -1 to use the toolbar theme
     */
    private void applyThemeColors(int textColor) {
        // Set the current color scheme
        if (textColor == -1) {
            // With no text color given, primaryColor comes from the toolbar theme's text color; if
            // the theme attribute does not resolve, the previous primaryColor is kept.
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            primaryColor = textColor;
        }

        // Highlight Color
        indicatorColor = primaryColor;
        // indicatorColor starts as primaryColor and becomes the theme's inactive version of it
        // when the toolbar theme resolves; shuffle and repeat use it to look off.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Set the indicator colors
        ImageView play = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, both time labels and the title use primaryColor; the
        // shuffle and repeat indicators start in indicatorColor, and the indicator update methods
        // switch them to primaryColor when their mode is on.
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Gets a description of a track.
     * @param track The track to describe
     * @return A description consisting of the title and personnel
     */
    private String describeTrack(AudioItem track) {
        // The result is the listening_to string filled with the description, even when the
        // description is empty.
        String description = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                description = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                // Details go in parentheses, joined by commas in the order artist, album, year,
                // skipping empty ones. Example: title "Song", artist "A", no album and year "1999"
                // give "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // A remote track adds a space and its URI after the title part.
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
            else {
                // With no title, the URI alone is used, or an empty string when there is none.
                description = track.uri != null && track.uri.length() > 0 ? track.uri : "";
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Indicates if a location differs from the last location that returned bad HTML.
     * @param location The stream location
     * @return true if not equal to the last bad HTML location
     */
    private boolean isNewBadHtml(String location)
    {
        // A null location counts as not new. Example: with lastBadHtml "x", "x" gives false and
        // "y" gives true.
        return (location != null) && !location.equals(lastBadHtml);
    }

    /**
     * Sets the total time
     * @param time The formatted total time
     */
    private void setTotalTime(String time)
    {
        // Looks the label up only once and caches it; if the label is missing, the call does
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the current time
     * @param time The formatted current time
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gets the current shuffle mode
     * @return Playlist.ShuffleMode.SEQUENTIAL, etc.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Reads PLAYLIST_MODE from the shared preferences file, defaulting to SEQUENTIAL. valueOf
        // either returns a constant or throws, so the fallbacks below run only if
        // getSharedPreferences returned null.
        Playlist.ShuffleMode mode = null;
        final String PREFS_AUDIO = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
        final String PLAYLIST_MODE = "PLAYLIST_MODE";
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);
        if (prefs != null) {
            mode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(PLAYLIST_MODE,
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Fallback order: the local playlist's mode, then the service's, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Gets the current repeat mode
     * @return Playlist.RepeatMode.OFF, etc.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Same pattern as getShuffleMode, with key REPEAT_MODE and default OFF, in the same
        // preferences file.
        Playlist.RepeatMode mode = null;
        final String PREFS_AUDIO = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
        final String REPEAT_MODE = "REPEAT_MODE";
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Updates the shuffle mode indicator
     * @param shuffleMode The mode: SEQUENTIAL or SHUFFLE
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL sets the plain shuffle icon in the dim indicatorColor; SHUFFLE keeps the
        // current icon and tints it primaryColor, so only the color marks shuffle as on.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:  // Invalid shuffle mode
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the current shuffle mode
     * @param shuffleMode SEQUENTIAL or SHUFFLE
     * @param toastMessage The optional toast message (no toast if empty)
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Update the playlists
        if (playlist != null) {
            // The local playlist reshuffles each time SHUFFLE is chosen, even if shuffle was
            // already on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reset shuffle indexes
                playlist.shuffle();
            }
        }
        // The service's playlist is reshuffled only when there is no local playlist or its order
        // differs from the local one, so both keep their order where they already match.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reset shuffle indexes unless they already correspond to the main playlist
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator(shuffleMode);

        // Save the change into the preferences
        final String PREFS_AUDIO = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
        final String PLAYLIST_MODE = "PLAYLIST_MODE";
        // Same preferences file and key that getShuffleMode reads; commit writes synchronously, so
        // the next getShuffleMode call sees the new mode.
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Show the new shuffle mode
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat mode indicator
     * @param repeatMode The mode: OFF, ONE_TRACK, etc.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Each mode gets an icon and a tint: OFF shows the repeat icon dimmed, ONE_TRACK the
        // repeat-one icon in primaryColor, and ALL_TRACKS the repeat icon in primaryColor.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces the first, so the icon ends up
                    // tinted primaryColor with SRC_IN.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:  // Invalid repeat mode
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the current repeat mode
     * @param repeatMode OFF, ONE_TRACK, etc.
     * @param toastMessage The optional toast message (no toast if empty)
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service gets the mode through its setter while the local playlist's field is set
        // directly; both then match the stored preference.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIndicator(repeatMode);

        // Save the change into the preferences
        final String PREFS_AUDIO = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
        final String REPEAT_MODE = "REPEAT_MODE";
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show the new repeat mode
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a toast message
     * @param toastMessage The message to show
     */
    private void showToast(String toastMessage)
    {
        // One Toast is created lazily and reused, so a new message replaces the text of the
        // previous one instead of queuing another toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Updates the play/pause buttons
     * @param playing true if the service is playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while the service is playing this activity's playlist; in
        // any other case the play button shows, including while another playlist plays.
        boolean isPlayingThisPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Indicates if we are playing the current playlist
     * @return true if playing the current playlist
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // True if service has the same playlist
        return (audioService != null) && (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Saves the list position and the playlist state
     */
    private void savePreferences()
    {
        // Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
        // player state and current index, in this activity's own preferences; refreshAdapter reads
        // listIndex back.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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

    ////////////////////////////////////////////////////////////////////
    // LOAD, SAVE, AND UPDATE PLAYLIST
    ////////////////////////////////////////////////////////////////////

    private CacheStateTask cacheTask;

    /**
     * Runs the CacheStateTask over the playlist, replacing one that is still running.
     */
    private void startCacheStateTask() {
        // Needs both a playlist and the cache service; it is called from refreshAdapter, the cache
        // connection and playback state broadcasts, and runs only once both are present.
        if ((playlist == null) || (cacheService == null)) {
            return;
        }
        if (cacheTask != null) {
            // A running task is cancelled first, so only the newest pass can redraw the list.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStateTask();
        // The task reads the activity's playlist and service fields through this reference.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Checks every row of the playlist against the cache service off the UI thread and returns
     * whether any state changed, which onPostExecute turns into a list redraw.
     */
    final class CacheStateTask extends AsyncTask {
        Audio292418 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean refreshNeeded = false;
            final AudioCacheService cacheService = activity.cacheService;
            final AudioService audioService = activity.audioService;
            if ((activity.playlist != null) && (cacheService != null)) {
                // isWifiValid gates the file-exists check: when it is false, each finished
                // download is treated as gone and marked unfinished. isWifiCapable gates
                // restarting queued downloads.
                boolean isWifiValid = NetworkUtils.isCacheEnabled();
                boolean isWifiCapable = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isCurrentPlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another playlist, currentTrack is an empty item,
                        // so no row is treated as the current track.
                        currentTrack = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // A cached row is checked three ways: a finished download whose file
                            // is missing is marked unfinished, a QUEUED row is downloaded again
                            // when allowed, and a row marked PLAYING or STREAMING that is not the
                            // current track becomes STOPPED.
                            boolean isCurrentTrack = AudioItem.areSame(audioItem, currentTrack);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    // This is a finished download
                                    boolean isFullyDownloaded = false;
                                    if (isWifiValid && (cacheService != null) &&
                                            (uri != null) && (uri.length() > 0)) {
                                        String filePath = cacheService.getPath(uri);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            isFullyDownloaded = true;
                                        }
                                    }
                                    if (!isFullyDownloaded) {
                                        // The file is no longer available
                                        cacheService.setFinished(uri, false);
                                        refreshNeeded = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isWifiCapable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // The download should have started
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        // The audio stopped
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // The current track then takes its live state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; when the
                            // service is neither, the row keeps its cache state.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    // Playing
                                    if (audioService.isStreaming()) {
                                        // Streaming
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refreshNeeded = true;
                                    }
                                    else {
                                        // Downloaded and playing
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    // Paused
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service; only check the finished downloads
                    int count = activity.playlist.size();
                    // Without the audio service no row can be current, so only finished downloads
                    // are checked.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    // This is a finished download
                                    boolean isFullyDownloaded = false;
                                    if (isWifiValid && (cacheService != null) &&
                                            (uri != null) && (uri.length() > 0)) {
                                        String filePath = cacheService.getPath(uri);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            isFullyDownloaded = true;
                                        }
                                    }
                                    if (!isFullyDownloaded) {
                                        // The file is no longer available
                                        cacheService.setFinished(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                refreshNeeded = false;
            }
            // The boolean is boxed because this AsyncTask is raw and passes its result as an
            // Object.
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshNeeded = (Boolean) result;
            // A cancelled task skips the redraw, since a newer task or onStop has replaced it.
            if (!isCancelled()) {
                if (refreshNeeded) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * @param newPlaylist The newly loaded playlist
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist. When the service's playlist does not match the
        // activity's one but is the same playlist, the new copy is moved to the service's track:
        // first by the service's current index if that row still holds its current item, else by
        // searching the new list for the item, then for its URI. A service playlist that is
        // neither is left in place and the method returns early.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if ((position == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem derivedTrack = audioService.getCurrentItem();
                        if (derivedTrack != null) {
                            position = newPlaylist.indexOf(derivedTrack);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(derivedTrack.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist or the checks above passed; startIndex is
            // set to 0, as everywhere else a playlist is handed to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Loads the playlist
     * @param maxLoadAge The maximum acceptable age of the loaded playlist
     */
    private void loadPlaylist(long maxLoadAge) {
        // Asks the manager service to load Audio292418_playlist.json; the result comes back as a
        // broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.action.LOAD", null,
                this, Audio292418_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292418_playlist.json");
        // Example: onCreate passes 86400000 (one day) normally and 0 when a dialog must be
        // restored; onRestart passes one day.
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(intent);
    }

    /**
     * Saves the playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.action.SAVE", null,
                this, Audio292418_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292418_playlist.json");
        // The playlist is handed over through the manager's static slot before the save intent is
        // sent, so the service finds it when the intent arrives.
        Audio292418_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the playlist
     */
    private void expandPlaylist() {
        // Puts a playlist built from the path and modes alone in the manager's static slot, sends
        // the resource array ids to expand from, and asks the manager to save after expanding,
        // which is why the PLAYLIST_EXPANDED handler does not save again.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio292418_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292418/playlist_775021_703316_292418";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio292418_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292418_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292418_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292418_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292418_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292418_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh item shows progress until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * Creates the adapter if needed; otherwise, refreshes the adapter
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as its click and context menu
            // listener; later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio292418);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the listIndex saved by savePreferences, or 0 when none was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If the playlist refresh has completed, start from the beginning
            if (needsPlaylistRefresh && (playlist != null) && (audioService != null)) {
                // Playback restarts at row 0 only when the service is stopped, or paused on
                // another playlist; a service that is playing, or paused on this playlist, is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !samePlaylist)) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }

            // The new playlist's rows get their cache states
            startCacheStateTask();
        }
    }

    ////////////////////////////////////////////////////////////////////
    // BACKGROUND MUSIC SERVICE BINDER
    ////////////////////////////////////////////////////////////////////

    /** Client-side service connection class */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when binding finishes: it keeps the service reference, refreshes the controls,
        // restarts the blinker if playback is paused, reconciles the activity's and the service's
        // playlists, then refreshes the mode indicators.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Update the UI
            updatePlaybackUi();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the playlist loaded while not bound, activate it
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same one wins: the activity adopts the
                // service's object, so both share the current index. An empty or missing service
                // playlist receives the activity's playlist instead, and a different non-empty one
                // is left playing.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Use the service's playlist if it is the same as the main one
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts row 0 once the service is bound and the playlists are
                // reconciled.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Update the shuffle mode if loaded after service started or restarted
            updateShuffleIndicator(getShuffleMode());

            // Update the repeat mode if loaded after service started or restarted
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /** Client-side cache service connection class */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache is loaded from Audio292418_cache.dat and the row states are
        // checked against it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Load the cache
            cacheService.queueLoad("Audio292418_cache.dat");

            startCacheStateTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheService = null;
            pendingLoader = null;
        }
    };

    ////////////////////////////////////////////////////////////////////
    // BROADCAST RECEIVER TO GET DATA FROM THE BACKGROUND MUSIC SERVICE
    ////////////////////////////////////////////////////////////////////

    /** Broadcast receiver to get data from the background music service */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each registered action; every one of them is ignored unless
         * the service is playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();

            // Ignore events when not playing this playlist
            if (isPlayingCurrentPlaylist()) {
                if (ACTION_STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState state;
                    try {
                        // valueOf throws for a null or unknown name, so the catch drops such
                        // broadcasts.
                        state = AudioService.PlaybackState.valueOf(stateName);
                    }
                    catch (RuntimeException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing resets the seek bar and time to zero and shows the pause
                        // button; Playing refreshes all controls; Paused starts the blinking time;
                        // Stopped resets the position and clears the title unless it already shows
                        // no_track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                // Leave the display visible and stop flashing
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                // Leave the display visible and stop flashing
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                // Ensure the timer is turned off
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every recognised state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheStateTask();
                }
                else if (ACTION_POSITION_CHANGED.equals(action)) {
                    // Position updates are dropped while no seek bar is cached, for example after
                    // onStop cleared it.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty one is blanked when the service is
                    // stopped and the title already shows something other than no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if ((audioService != null) &&
                                (audioService.getState() ==
                                        AudioService.PlaybackState.Stopped) && (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (ACTION_TRACK_CHANGED.equals(action)) {
                }
                else if (ACTION_ERROR.equals(action)) {
                    // Error messages replace the title text; a broadcast without a message changes
                    // nothing.
                    String message = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Sets the track title text.
     * @param title The text to show
     */
    private void setTrackTitle(String title)
    {
        // statusText is kept even when no title view exists, so onSaveInstanceState can still save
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
     * Updates the playback user interface.
     */
    private void updatePlaybackUi()
    {
        // Update the main controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The controls are enabled only while the service holds this playlist; otherwise the seek
        // bar is disabled and the rest is left unchanged.
        if (seekBar != null) {
            // Update the controls if playing this playlist
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read from the service; a position of -1 shows progress
                // 0 and 0:00, and a duration of -1 shows a total of 0:00.
                if (audioService.hasTrack()) {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);
                    // The service's now playing text is used only when no title view is cached, so
                    // a title already set by a broadcast is not overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep the progress updated while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only user drags seek the service, and only
                // while it still plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The Play and Pause buttons follow the playing state
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles updates to the playing audio's progress.
     */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and current time once a second while the service plays; it stops
        // reposting when playback stops, when the service reference is null or when seekBar has
        // been cleared.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Check again in 1 second if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles starting a specific track.
     * @param trackIndex The index of the track to start
     */
    private void playTrackAt(int trackIndex) {
        // Selects the row in the local playlist even when no service is bound; playback starts
        // only when the adapter has an item at that index and the service reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist, so nothing plays while no adapter
        // has been set.
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Start the service
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                // The index extra tells the service which row of the playlist just set to play.
                serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Forget the title view so it is looked up again
                titleView = null;

                // If the service is not bound, the same play intent is used to bind again, and
                // serviceStartRequested keeps onStart from binding a second time.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // BROADCAST RECEIVER TO GET STATUS FROM THE SET RINGTONE SERVICE
    ////////////////////////////////////////////////////////////////////

    /** Broadcast receiver to get data from the set ringtone service */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // BROADCAST RECEIVER TO GET STATUS FROM THE PLAYLIST MANAGER SERVICE
    ////////////////////////////////////////////////////////////////////

    /** Broadcast receiver to get data from the playlist manager service */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with the
         * stored modes; only LOADED saves it again, and only EXPANDED hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();
            // isPlaying is computed before the playlist field is replaced, so it compares the
            // service against the old playlist; the modes come from preferences so the new copy
            // keeps the user's choice.
            if ("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the audio service playing this playlist or none at all?
                boolean isPlaying =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio292418_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist writes the loaded playlist back through the manager, now
                    // carrying the current modes.
                    savePlaylist();
                    // When the service was playing the old playlist or had none, it is switched to
                    // the new one even if updateServicePlaylist returned early.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist restarts the blinking time.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the audio service playing this playlist or none at all?
                boolean isPlaying =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio292418_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string names a PlaylistStatus constant; only ERROR_EXPANDING acts
                // here, by stopping the refresh progress.
                String statusText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    ////////////////////////////////////////////////////////////////////
    // BROADCAST RECEIVER TO GET DATA FROM THE AUDIO CACHE SERVICE
    ////////////////////////////////////////////////////////////////////

    /**
     * Broadcast receiver to get data from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Every cache broadcast, whatever its action, redraws all rows.
         */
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
     * Second step for setting a sound: stores the request, then checks the external storage write
     * permission. With it, the sound is set at once; without it, a rationale dialog or the system
     * prompt appears and onRequestPermissionsResult finishes the job.
     */
    private void handleSoundPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining why we need permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code doubles as the permission
                                        // request code, 1 to 3, which onRequestPermissionsResult
                                        // maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio292418.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });

            }
            // Request the permission
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps the group id to a RingtoneManager type; an unknown code sets nothing but still
            // clears the pending values.
            switch (requestCode) {
                case 1:
                    startSetSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * First step when the write-settings permission is missing: stores the request, asks the user
     * to confirm, and on OK opens the system write-settings screen for this package.
     * onActivityResult picks the request up again with code 50.
     */
    private void handleWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission first
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers a dismissal without either button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener pendingRequest)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(pendingRequest)
                .create().show();
    }

    /**
     * Final step: checks that storage is mounted, that the playlist and row exist, that the item
     * is not a live stream and, for ringtones, that the device has a phone radio, then passes the
     * item, the playlist folder and the sound type to SetRingtoneService. Each failed check shows
     * a toast naming the reason.
     */
    private void startSetSound(int itemId, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range itemId gives null and the could-not-get-item toast rather than
                // an exception.
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!isPhoneCapable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Clears the flag even when the item does not exist yet, so a later onCreateOptionsMenu does
     * not show progress.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the menu is not ready, the request is recorded and onCreateOptionsMenu shows the
     * progress view once refreshItem exists.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // Action is not ready now; get it started when it is ready
            startProgressWhenReady = true;
        }
    }

    /**
     * @return true if the device has a phone radio (or no telephony service is available)
     */
    private boolean isPhoneCapable()
    {
        // Assume a phone if no service manager
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device reports PHONE_TYPE_NONE when it has no phone radio; a missing telephony service
        // is treated as phone-capable.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * @return true if the application has permission to write system settings
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        // Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

}
