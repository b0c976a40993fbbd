/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, skip, seek, shuffle and repeat actions to a bound AudioService as start
 * intents, while reading the player's state back from broadcasts. A second bound service,
 * AudioCacheService, holds per-track download state, and RefreshCacheTask reconciles that state in
 * the background against the player and the files on disk. Expandable playlists are loaded,
 * expanded and saved by Audio292466_PlaylistManager, whose broadcasts replace the activity's
 * playlist and push it to the player. onStart binds both services and registers the receivers, and
 * onStop undoes each of them, so the two calls pair up across the lifecycle. Context menus also
 * start track-info lookups shown in dialogs, and ringtone, notification or alarm assignment gated
 * by the write-settings and storage permission checks.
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
 * The activity is its own click, item-click and context-menu listener, which is why
 * refreshPlaylistView passes this three times when it builds the PlaylistAdapter.
 */
public class Audio292466 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    
    /**
     * -1 means not yet filled in; onCreate stores the result of AppInfo.getAppNameResId here, and
     * the share paths pass it to AppInfo.getAppName to build fallback text.
     */
    int appColor = -1;
    /**
     * Set from the toolbar swatch background in onToolbarSwatchReady and painted onto the music
     * controls layout.
     */
    private int toolbarColor;
    
    /**
     * Mirrors whatever setTrackTitle last displayed; it is saved under "StatusText" so a recreated
     * activity shows the same title, and the player receiver compares it with the no_track string
     * before blanking it.
     */
    private String statusText;
    
    /**
     * The activity's playlist; the service connection may replace it with the service's own
     * instance when the two are the same list, so both sides then share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Pending set-as-sound request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The same
     * number doubles as the permission request code, and it stays set only while a permission
     * dialog or the settings screen is open.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting to be set as a sound; -1 means no request is pending,
     * and it is reset together with pendingPermissionType.
     */
    private int pendingTrackPosition = -1;
    /**
     * Reassigned from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Created lazily by showToast and then reused, so a quick series of shuffle or repeat toggles
     * replaces the text instead of stacking toasts.
     */
    private Toast toast = null;
    
    // semi-transparent white until the theme colors are known
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    
    /**
     * Used both to restore the list scroll position ("listIndex") and to read it back when
     * preferences are saved.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    
    /**
     * True between onServiceConnected and onStop's unbind; gates whether playTrack binds again or
     * just refreshes the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so onStart does not bind a second time while a connection
     * is still pending; onStop clears it with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Each receiver field is null while unregistered: onStart registers a receiver only when its
     * field is null, and onStop unregisters and nulls it, so the pair never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * True while the track info dialog is up; saved in the bundle, and when restored it makes
     * onCreate load the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description; read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the info dialog displays; updateTrackInfo fills them and
     * onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    private boolean retainingInstance;
    /**
     * Whether the playlist is built by the playlist manager service (load, expand, save) rather
     * than directly from resource arrays; onRestart and onStop do nothing playlist-related when it
     * is false.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it becomes true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    
    /**
     * Each flag gates both adding its context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    
    private CacheBinding cacheHelper;
    private AudioCacheService cacheService;
    /**
     * Set to true before bindService is even called, so it means a cache binding was requested,
     * not that the service is connected; cacheService is the field that is null until connection.
     */
    private boolean cacheBound;
    /**
     * At most one refresh task runs; startRefreshTask cancels the previous one before starting
     * another.
     */
    private RefreshCacheTask refreshTask;
    
    /**
     * Null when the refresh action was removed from the menu or the menu has not been built yet,
     * which is why the spinner calls are deferred.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blink tick, so successive ticks alternate the current-time text between
     * shown and hidden.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created with the activity, so its posts run on the main thread; dialog changes are posted
     * through it so they happen after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;
    
    /**
     * Receives the cache service from the ServiceBinder; the service must be assigned before
     * startRefreshTask, which returns early while cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Asks the cache service to load this screen's own cache data file before the refresh
            // task reads cache entries.
            cacheService.queueLoad("Audio292466_cache.dat");
            startRefreshTask();
        }

        // Clears the service references but leaves cacheBound set, so onStop still calls
        // unbindService for this connection.
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
            cacheHelper = null;
        }
    };
    
    // Toggles the current time display on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                
                // Visibility is applied from the old value and then toggled, so a tick with
                // blinkVisible false hides the text and the next one shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    // The analytics event name is computed but not sent anywhere.
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio292466_activity_title); }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    
    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    protected boolean isDetailActivity() { return false; }
    
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    
    /**
     * Reachability of the parent screen is delegated to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
    
    /**
     * Builds the controls, restores saved dialog and title state, then chooses how to get the
     * playlist: from the manager service when it is expandable, or synchronously from resource
     * arrays when it is not.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio292466_activity_title);
        
        // The controls are inflated into a stub; setInflatedId(View.NO_ID) leaves the inflated
        // root with whatever id its own layout gives it.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        
        // Buttons are looked up only when their fields are still null, so later calls such as
        // updatePlayPauseButtons reuse the same references.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        
        // The layout must contain the recycler; later code calls recyclerView.getAdapter() without
        // a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appColor == -1) appColor = AppInfo.getAppNameResId(this);
        
        // Becomes true when a track info lookup was running or its dialog was open when state was
        // saved, so the playlist is reloaded with a maximum age of 0.
        boolean waitForRestore = false;
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            // The item whose info was being fetched survives recreation as a Parcelable;
            // onPrepareDialog picks it up again when the progress dialog is shown.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            waitForRestore = pendingTrackItem != null || showingTrackInfo;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved title is pushed to the view, so a fresh start keeps the
            // layout's default title.
            if (statusText != null) setTrackTitle(statusText);
            
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        refreshPending = false;
        
        // When the manager is idle the playlist is set up here; when it is busy, its broadcast
        // will deliver the playlist and this instance only restores flags and the spinner.
        if (!Audio292466_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292466_track_types, R.array.Audio292466_track_files);
            if (playlistExpandable)
            {   
                needRefreshAction = true;
                
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, for a normal start; a restore with
                // track info pending passes 0 instead.
                final long maxAgeMilliseconds = (!showingTrackInfo && !waitForRestore) ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // Non-expandable playlists are built directly from the four resource arrays and
                // shown at once, with no manager round trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292466" + "/playlist_775021_703316_292466";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio292466_track_files, R.array.Audio292466_track_titles, R.array.Audio292466_track_descriptions, R.array.Audio292466_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandability check is redone; after recreation the saved flags
            // are kept as they are.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292466_track_types, R.array.Audio292466_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Audio292466_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the active color from the toolbar theme, since no
        // swatch color is known yet.
        applyThemeColors(-1);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs each time showDialog is called: for DIALOG_TRACK_INFO it copies the trackInfo fields
     * into the reused view, and for DIALOG_GETTING_TRACK_INFO it starts the lookup that will later
     * replace the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // trackInfoView exists only after onCreateDialog has built this dialog; nothing is
                // filled in once the dialog has been dismissed.
                if (!showingTrackInfo || trackInfoView == null) break;
                
                final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title falls back to the track_has_no_title string rather than
                    // leaving the heading blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) titleView.setText(trackInfoTitle);
                    else titleView.setText(getString(R.string.track_has_no_title));
                }
                
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) follows the same
                // rule: its heading, rule line and text are shown only when the value is non-empty
                // and are otherwise GONE, so empty sections take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    
                }
                
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling immediately would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                
                break;
            }
            
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Copied to a local so the branch works on one item even though the callbacks
                // clear the field.
                final AudioItem pendingItem = this.pendingTrackItem;
                if (pendingItem == null)
                {
                    // Nothing is left to fetch, for example after recreation. The dialog is
                    // removed, with a toast, in a post so that it happens after this prepare call
                    // returns.
                    if (handler != null)
                    {
                        handler.post(new Audio292466_TrackInfoErrorToast(this));
                    }
                    break;
                }
                
                // Live streams use MetadataFetchTask on the stream URI; other items use the file
                // or asset metadata paths below.
                if (pendingItem.type.isLiveStream())
                {
                    // A stream whose URI equals lastBadHtml is not fetched again; its dialog opens
                    // at once with StreamInfo.empty(), which updateTrackInfo turns into just the
                    // item's title and description.
                    if (isNewHtml(pendingItem.uri))
                    {
                        pendingTrackItem = pendingItem;
                        
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio292466_StreamInfoListener(this, pendingItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { pendingItem.uri });
                    }
                    else
                    {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = pendingItem;
                    
                    final TrackInfoCallback listener = new Audio292466_TrackInfoCallback(this, pendingItem);
                    
                    // Assets are opened through the AssetManager; the path is the playlist folder
                    // plus the file name, for example folder "music" and uri "a.mp3" give
                    // "music/a.mp3", while a null or empty folder uses the uri alone.
                    if (pendingItem.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        
                        try
                        {
                            final String filename = pendingItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                            // openFd throws an IOException when the asset is missing or cannot be
                            // opened as a file descriptor, which leads to the catch below.
                            final AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, all lookup state is cleared and the
                            // progress dialog is closed. The info dialog shows the item's own
                            // fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            
                            // Without a handler the fallback cannot be posted and the progress
                            // dialog stays until the user cancels it.
                            if (handler == null) return;
                            handler.post(new Audio292466_TrackInfoFallback(this, pendingItem));
                        }
                    }
                    else
                    {
                        // Items that are neither assets nor live streams have their metadata read
                        // from their URI by StreamMetadataTask.
                        final StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { pendingItem.uri });
                    }
                }
                break;
            }
        }   
    }
    
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on the
     * same values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            { 
                final ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup only while a task is running;
                // removeDialog makes the next request build a new dialog.
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) 
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return gettingInfoDialog;
            }
            
            case DIALOG_TRACK_INFO:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is held in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                final Dialog alertDialog = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                            // The next track's info gets a fresh dialog.
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            // Back or outside-touch dismissal clears the same state as the OK
                            // button, so a recreation does not reopen the dialog.
                            showingTrackInfo = false;
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    })
                    .create();
                
                return alertDialog;
            }
            
            default:
                return super.onCreateDialog(id);
        }
    }
    
    /**
     * Returns true for the items it fully handles; the shuffle items leave handled false and fall
     * through to super after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            case R.id.refresh:
                // Saves the list scroll position before expansion replaces the playlist, so
                // refreshPlaylistView can restore it afterwards.
                savePreferences();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
            
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            // Repeat items are ignored without a playlist, and then the call falls through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            
            // Share text comes from the playing track when the service has one, otherwise from the
            // playlist's current item, otherwise from the app name.
            case R.id.share:
                String trackTitle = "";
                
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is treated as no title, so
                    // nothing like "listening to no track" is shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) trackTitle = getString(R.string.listening_to, title);
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        // Remote items append their URI, separated by a space only when a title
                        // precedes it, e.g. a title "Song" gives "<listening_to Song> <uri>".
                        if (trackTitle.length() > 0) trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                
                // When neither source produced text, the share falls back to the listening_to
                // string filled with the app name.
                if (trackTitle.length() == 0) trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
                
            case R.id.stop:
                // Stop is sent as an intent to the service's own class with its stop action, the
                // same path the pause and play buttons use.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
     * other value reset the drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {   
        final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) return;
        
        switch (shuffleMode)
        {
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the activity playlist, to the service's playlist and to the indicator,
     * then persists it under PLAYLIST_MODE, which is what loadShuffleMode, the options menu and
     * the toggle button read back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when there is no activity playlist or
            // hasSameOrder reports the two orders differ, so a shared playlist object is not
            // shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) servicePlaylist.shuffle();
        }
        
        updateShuffleIndicator(shuffleMode);
        
        final SharedPreferences settings = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode sees the new value on the very
                // next call, for example in onPrepareOptionsMenu.
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }
    
    /**
     * ALL_TRACKS and OFF use the same repeat drawable and differ only in tint; ONE_TRACK swaps in
     * the repeat-one drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button == null) return;
        
        switch (repeatMode)
        {
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Unlike shuffle, repeat is forwarded to the service through setRepeatMode rather than written
     * into the service's playlist; the mode is persisted under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        
        updateRepeatIndicator(repeatMode);
        
        final SharedPreferences settings = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }
    
    /**
     * The refresh item reference is captured here; a spinner requested earlier
     * (startRefreshWhenReady) is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareOptionEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) 
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // Without a refresh action the item is removed and refreshMenuItem nulled, so later
        // spinner calls only update startRefreshWhenReady.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Runs each time the menu is about to be shown, so the checked shuffle and repeat entries
     * always come from the stored preferences rather than from the playlist objects.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {   
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                // Any stored mode other than SEQUENTIAL checks the "on" entry.
                int position = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? 
                        R.id.shuffle_mode_off : 
                        R.id.shuffle_mode_on;
                
                final MenuItem item = shuffleModeMenu.findItem(position);
                if (item != null) item.setChecked(true);
            }
        }
        
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int position;
                
                // A mode outside the three known ones checks the "off" entry, the same as OFF.
                switch (repeatMode)
                {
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
                
                final MenuItem item = repeatModeMenu.findItem(position);
                if (item != null) item.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Registered in onStart for cache status, download and delete broadcasts; every one simply
     * redraws all rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: the rows show it.
            if (recyclerView == null) return;
            RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
            if (theAdapter != null) theAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Handles player broadcasts only while the service's playlist is this screen's playlist;
     * everything is ignored while another playlist is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            
            if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                
                // stateString must be a PlaybackState constant name; null or unknown text is
                // ignored.
                final AudioService.PlaybackState playbackState;
                try
                {
                    playbackState = AudioService.PlaybackState.valueOf(stateString);
                }
                catch (RuntimeException e)
                {
                    return;
                }
                // Each state sets the play/pause buttons and blink timer: Stopped and Preparing
                // reset the time to 0:00, Paused starts blinking, Playing restarts seek bar
                // polling.
                switch (playbackState)
                {
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        // The title is blanked on stop unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateSeekBar also reschedules the one-second progressUpdater while the
                        // service is playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                
                // After any state change all rows are redrawn and the cache states are reconciled
                // again by a new refresh task.
                RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null) theAdapter.notifyDataSetChanged();
                // The current track's row follows the player's state.
                startRefreshTask();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped until updateSeekBar or the Stopped branch has
                // looked up the seek bar.
                if (seekBar == null) return;

                final int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                final String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                
                String newDisplayText;
                
                // Empty text shows no_track; otherwise the text is shown unless the player is
                // stopped and the title is not already no_track, in which case the title is
                // blanked, matching the Stopped branch.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    newDisplayText = nowPlayingText;
                    
                    if (audioService != null)
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) newDisplayText = "";
                    }
                }
                else
                {
                    newDisplayText = getString(R.string.no_track);
                }
                
                setTrackTitle(newDisplayText);
            }
            else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action))
            {
                // track changes need no handling here
            }
            else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
            {   
                final String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }
    
    /**
     * Re-reads the seek bar each time, disables it unless the service is playing this playlist,
     * syncs max, progress and both time labels from the service, and installs a listener that
     * seeks on user drags.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            // A duration of -1, which the code treats as unknown, becomes the bar maximum as is,
            // while the label shows 0:00.
            seekBar.setMax(audioService.getDuration());
            // playTrack and onStop null titleView, so the next call here reloads the title view
            // and the now-playing text.
            if (titleView == null) setTrackTitle(audioService.getNowPlayingText());

            int currentPosition = audioService.getPosition();
            
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            
            int duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }
            
            // Starts the one-second progress chain only while playing; the runnable reposts itself
            // as long as the service keeps playing.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }

        // Setting the listener replaces the previous one, so repeated calls do not stack
        // listeners.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Programmatic setProgress calls also reach this callback; they are ignored so
                // that updates from the service are not turned back into seeks.
                if (!fromUser) return;
                if (audioService != null) 
                {
                    // A drag while another playlist plays only moves the label; the seek is sent
                    // only for this screen's playlist.
                    if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {   
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }
    
    /**
     * Shows pause and hides play only when playback is reported and the service is playing this
     * playlist; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingCurrentPlaylist) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingCurrentPlaylist) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Polls the service position each second while it is playing and updates the bar and label;
     * the chain ends when the service is gone or not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {   
        public void run()
        {
            if (audioService == null) return;
            
            if (seekBar != null)
            {
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }      
    };

    /**
     * Builds "title (artist, album, year)" with only the parts present, e.g. title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)", then appends the URI for remote items,
     * and wraps the whole in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String title = "";
        
        if (item != null)
        {
            title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    
                    if (hasArtist) 
                    {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasAlbum) 
                    {
                        title += album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    
                    title += ")";
                }
                
                if (item.isRemote())
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            }
            else
            {   
                final String uri = item.uri;
                title = uri != null && uri.length() > 0 ? item.uri : "";
            }
        }
            
        return getString(R.string.listening_to, title);
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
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
     * Play, pause and stop go to the service as intents; prev and next go to the service only
     * while it plays this playlist, otherwise they move the activity playlist's selection.
     */
    @Override
    public void onClick(View view)
    {   
        if (view == null) return;
        final int id = view.getId();
        
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is handed this screen's playlist and told to start at its current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {   
            if (audioService != null)
            {
                final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {   
            if (audioService != null)
            {
                final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            final boolean playCurrentPlaylist = isPlayingCurrentPlaylist();
            
            // When the service is on this playlist it moves the track; otherwise only the
            // highlighted row changes and nothing starts playing.
            if (playCurrentPlaylist)
            {
                final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.previous();
                
                RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null) theAdapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            final boolean playCurrentPlaylist = isPlayingCurrentPlaylist();
            if (playCurrentPlaylist)
            {
                final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null) theAdapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle works from the stored mode, not from the playlist, so it stays in step
            // with the options menu check marks.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getResources().getString(R.string.audio_shuffle_is_on));
                    break;
                    
                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getResources().getString(R.string.audio_shuffle_is_off));
                    break;
            };
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // each new state.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getResources().getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getResources().getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getResources().getString(R.string.repeat_is_off));
                    break;
            };
        }
    }
    
    /**
     * Context-menu group ids tell onContextItemSelected which action was chosen; each entry's item
     * id carries the track position.
     */
    static final int RINGTONE_MENU_GROUP = 1;
    static final int NOTIFICATION_MENU_GROUP = 2;
    static final int ALARM_MENU_GROUP = 3;
    static final int SHARE_MENU_GROUP = 4;
    static final int TRACK_INFO_GROUP = 6;
    
    /**
     * id is the track position; an invalid position produces no entries, and the track info entry
     * appears only when the playlist returns an item for it.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id)
    {
        if (playlist == null || !playlist.isValidIndex(id)) return;
        
        AudioItem item = playlist.getItem(id);
        
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, id, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled)
        {
            // The ringtone entry is offered only on devices that report a phone type.
            if (hasPhoneService()) menu.add(RINGTONE_MENU_GROUP, id, 0, R.string.audio_context_menu_ringtone);
        }
        
        if (notificationMenuEnabled)
        {
            menu.add(NOTIFICATION_MENU_GROUP, id, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmMenuEnabled)
        {
            menu.add(ALARM_MENU_GROUP, id, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareMenuEnabled)
        {
            menu.add(SHARE_MENU_GROUP, id, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Group ids for the download and playback-control actions handled in onContextItemSelected.
     */
    static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    static final int DOWNLOAD_GROUP = 12;
    static final int CANCEL_DOWNLOAD_GROUP = 13;
    static final int PLAY_GROUP = 14;
    static final int SHOW_CONTROLS_GROUP = 15;
    static final int PAUSE_GROUP = 16;
    static final int STOP_GROUP = 17;
    static final int REWIND_GROUP = 18;
    static final int REMOVE_CACHE_FILE_GROUP = 19;
    
    /**
     * An item id of -1 carries no track position and goes straight to super; every group handled
     * here returns true even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);
        
        final int group = item.getGroupId();
        
        switch (group)
        {
            case DOWNLOAD_GROUP:
                if (playlist == null) break;
                
                final AudioItem downloadItem = playlist.getItem(id);
                // Live streams and non-downloadable items are skipped; when the cache service is
                // not bound, the download goes through a start intent so the service starts
                // itself.
                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) break;
                
                if (cacheService != null) cacheService.download(downloadItem.uri, false, false);
                else
                {
                    final Intent downloadIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", downloadItem.uri);
                    downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            
            case DOWNLOAD_AND_PLAY_GROUP:
                if (playlist == null) break;
                
                final AudioItem playItem = playlist.getItem(id);
                if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                {
                    // The third argument matches the AUTOPLAY extra of the intent path: true here,
                    // false for a plain download.
                    if (cacheService != null) cacheService.download(playItem.uri, false, true);
                    else
                    {
                        final Intent downloadIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", playItem.uri);
                        downloadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                    }
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                
            case CANCEL_DOWNLOAD_GROUP:
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (playlist == null || cacheService == null) break;
                
                final AudioItem cancelItem = playlist.getItem(id);
                if (cancelItem == null) break;
                
                cacheService.cancelDownload(cancelItem.uri);
                break;
            
            case REMOVE_CACHE_FILE_GROUP:
                if (playlist == null) break;
                
                final AudioItem removeItem = playlist.getItem(id);
                if (removeItem == null) break;
                
                if (cacheService != null) cacheService.deleteCachedFile(removeItem.uri);
                else
                {
                    final Intent removeIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    removeIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", removeItem.uri);
                    startService(removeIntent);
                }
                break;
                
            case REWIND_GROUP:
                if (audioService != null && playlist != null) 
                {
                    boolean redraw = false;
                    
                    // The player is rewound only when this row is the current track of the
                    // playlist the service is playing; the cached progress is reset whenever the
                    // cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        redraw = true;
                    }
                    
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        redraw = true;
                    }
                    
                    if (redraw) 
                    {
                        RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                        if (theAdapter != null) theAdapter.notifyDataSetChanged();
                    }
                }
                break;
                
            case STOP_GROUP:
                // Stop and pause act only on the row that is the current track of the service's
                // playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            
            case PAUSE_GROUP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            
            case SHOW_CONTROLS_GROUP:
                // Both show-controls and play start the chosen track the same way.
                playTrack(id);
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
            
            case PLAY_GROUP:
                playTrack(id);
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case TRACK_INFO_GROUP:
                if (playlist != null)
                {
                    final AudioItem infoItem = playlist.getItem(id);
                    if (infoItem != null)
                    {
                        final boolean isLiveStream = infoItem.type.isLiveStream();
                        
                        // The item is stored before showDialog so onPrepareDialog finds it when it
                        // prepares the progress dialog and starts the lookup.
                        pendingTrackItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
                
            case RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled)
                {
                    // The type numbers 1, 2 and 3 select ringtone, notification and alarm, here,
                    // in requestSetAsSound and in onRequestPermissionsResult.
                    if (canWriteSettings()) requestSetAsSound(1, id);
                    else requestWriteSettingsPermission(1, id);
                }
                break;
                
            case NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings()) requestSetAsSound(2, id);
                    else requestWriteSettingsPermission(2, id);
                }
                break;
                
            case ALARM_MENU_GROUP:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings()) requestSetAsSound(3, id);
                    else requestWriteSettingsPermission(3, id);
                }
                break;
                
            case SHARE_MENU_GROUP:
            {   
                if (!shareMenuEnabled) break;
                
                Intent shareIntent = null;
                if (playlist != null)
                {
                    final AudioItem itemm = playlist.getItem(id);
                    if (itemm != null)
                    {   
                        String nowPlayingText = buildNowPlayingText(itemm);
                        // Falls back to the app name when the text is empty.
                        if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                        
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                 
                if (shareIntent != null) startActivity(shareIntent);
                break;
            }
            
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Stores the pending request and asks the user to open the system write-settings screen; OK
     * launches it for WRITE_SETTINGS_REQUEST and any other button or cancel forgets the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackPosition)
    {
        pendingPermissionType = type;
        pendingTrackPosition = trackPosition;
        
        showAlert(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        });
    }
    
    /**
     * With storage permission already granted the sound is set at once; otherwise the permission
     * is requested with type as the request code, after a rationale dialog when Android says one
     * should be shown.
     */
    private void requestSetAsSound(final int type, final int trackPosition)
    {
        pendingPermissionType = type;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showAlert(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed,
                                // which still holds the type stored above.
                                ActivityCompat.requestPermissions(Audio292466.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            // The pending request is cleared right after a direct set, so a later settings result
            // does not repeat it.
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }
    
    /**
     * Request codes 1 to 3 are the sound types from requestSetAsSound; the pending request is
     * cleared after any result, granted or not, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }  
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }
    
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, which RecyclerView uses for rows no longer bound, are ignored.
        if (position >= 0) 
        {
            playTrack(position);
            
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Selects the position in the activity playlist, then, only when the service reference exists,
     * hands it the playlist and a play intent for that index; it binds if not yet bound, else
     * refreshes the seek bar at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        
        // The item is checked through the adapter, so a position outside the adapter's list starts
        // nothing.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) return;
        
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
            startService(playIntent);
            titleView = null;
            
            if (!serviceBound)
            {
                serviceBinding = true;
                // Binding with the play intent lets onServiceConnected run updateSeekBar once the
                // service is available.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
    
    /**
     * On connection the activity and the service agree on one playlist: an empty service receives
     * this screen's playlist, while a service already on the same list lends its instance to the
     * activity and adapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {   
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            
            if (audioService.getState() == AudioService.PlaybackState.Paused) 
            {
                if (blinkTimer != null) blinkTimer.start();
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist theServicePlaylist = audioService.getPlaylist();
                
                if (theServicePlaylist == null || theServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(theServicePlaylist))
                {
                    // From here the activity and the service share one Playlist object, so index
                    // and mode changes on either side show in both.
                    playlist = theServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(theServicePlaylist);
                }
                    
                // A refresh that was waiting for the service starts track 0 now.
                if (refreshPending) 
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            
            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    
    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than the given
     * age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        final Intent loadIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.action.LOAD", null, this, Audio292466_PlaylistManager.class);
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292466" + "_playlist.json");
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }
    
    /**
     * Builds an empty playlist shell with the stored modes, parks it in the manager, and asks the
     * manager to expand it from the resource arrays and save it; PLAYLIST_EXPANDED or
     * ERROR_EXPANDING later stops the spinner started here.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292466_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292466" + "/playlist_775021_703316_292466";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        Playlist expandedList = expander.build();
        
        // The manager reads the playlist it works on from this static slot, so it has to be set
        // before the intent is sent.
        Audio292466_PlaylistManager.setCurrentPlaylist(expandedList);
        
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292466_track_files);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292466_track_titles);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292466_track_descriptions);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292466_track_types);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292466" + "_playlist.json");
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        
        startRefreshAnimation();
    }
    
    /**
     * Runs the RefreshCacheTask over the playlist, replacing one that is still running.
     */
    private void startRefreshTask()
    {
        if (playlist == null || cacheService == null) return;
        // cancel(true) may interrupt the old task; a cancelled AsyncTask gets onCancelled instead
        // of onPostExecute, so a stale result cannot redraw.
        if (refreshTask != null) refreshTask.cancel(true);
        refreshTask = new RefreshCacheTask();
        refreshTask.activity = this;
        refreshTask.execute();
    }
    
    /**
     * Reconciles each playlist item's cache entry with the player and with files on disk, and
     * returns a Boolean telling whether anything changed and the rows need redrawing; activity
     * must be set before execute.
     */
    final class RefreshCacheTask extends AsyncTask 
    {
        Audio292466 activity;
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean doGallery = false;
            
            // There is nothing to reconcile without a playlist or a bound cache service. false
            // means no redraw.
            // Read once, because onStop or onDestroy may clear the fields while this task runs.
            final AudioCacheService cache = activity.cacheService;
            final AudioService audioService = activity.audioService;
            if (activity.playlist == null || cache == null) return new Boolean(doGallery);
            
            // These two settings decide whether finished entries are checked against disk and
            // whether queued items start downloading here.
            boolean autoDelete = NetworkUtils.isCacheEnabled();
            boolean autoQueue = NetworkUtils.isDownloadAllowed();
            
            if (audioService != null)
            {
                boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                // When the service is on another playlist, AudioItem.empty() is what each row is
                // compared against, so no row is treated as the playing one.
                AudioItem playingItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                
                int size = activity.playlist.size();
                
                for (int i = 0; i < size && !isCancelled(); ++i)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    
                    String uri = item.uri;
                    boolean isPlayingItem = AudioItem.areSame(item, playingItem);
                    
                    if (cache.contains(uri))
                    {
                        CacheItem cacheItem = cache.getItem(uri);
                        
                        // A finished entry loses its finished flag when auto-delete is off, or
                        // when it is on and the cached file is missing; a finished entry with
                        // auto-delete on and the file present is kept.
                        if (cacheItem.finished && ((!autoDelete ? true : !activity.hasCacheFile(cache, uri)))) 
                        {
                            cache.setFinished(uri, false);
                            doGallery = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        
                        // Queued entries start downloading only when auto-queue is allowed and the
                        // item is downloadable and not a live stream.
                        if (autoQueue && state == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream()) cache.download(item.uri, false, false);
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                            // A row still marked playing or streaming that is not the player's
                            // current item is reset to STOPPED.
                            if (!isPlayingCurrentPlaylist || !isPlayingItem)
                            {
                                cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                doGallery = true;
                            }
                        }
                    }
                    
                    // The playing item's cache state follows the player: STREAMING or PLAYING
                    // while playing, PAUSED while paused; each such write marks the result as
                    // changed.
                    if (isPlayingCurrentPlaylist && isPlayingItem)
                    {
                        if (audioService.isPlaying())
                        {
                            if (audioService.isStreaming())
                            {
                                cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                doGallery = true;
                            }
                            else
                            {
                                cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                doGallery = true;
                            }
                        }
                        else if (audioService.isPaused())
                        {
                            cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                            doGallery = true;
                        }
                    }
                }
            }
            else
            {
                // Without a player only the finished-file check applies.
                int size = activity.playlist.size();
                
                for (int i = 0; i < size && !isCancelled(); ++i)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    
                    String uri = item.uri;
                    
                    if (cache.contains(uri))
                    {
                        CacheItem cacheItem = cache.getItem(uri);
                        if (cacheItem.finished && ((!autoDelete) ? true : !activity.hasCacheFile(cache, uri))) 
                        {
                            cache.setFinished(uri, false);
                            doGallery = true;
                        }
                    }
                }
            }
            
            return new Boolean(doGallery);
        }

        @Override
        protected final void onCancelled() 
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean doGallery = (Boolean)result;
            
            // The redraw is skipped for a cancelled task, when nothing changed, or when the list
            // view is gone.
            if (!isCancelled() && doGallery && activity.recyclerView != null)
            {
                RecyclerView.Adapter theAdapter = activity.recyclerView.getAdapter();
                if (theAdapter != null) theAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * True only for a non-empty URI whose path from the cache service exists on disk.
     */
    private boolean hasCacheFile(final AudioCacheService service, final String uri)
    {
        if (service == null || uri == null || uri.length() == 0) return false;
        final String path = service.getPath(uri);
        return new File(path).exists();
    }
    
    /**
     * Written by the track info callbacks and read in isNewHtml, hence volatile; saved under
     * "LastBad7Html" so a recreated activity keeps the same URI.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info lookup is in progress; saved as a Parcelable in onSaveInstanceState and
     * cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * False for a null URI or one equal to lastBadHtml, which makes onPrepareDialog skip the
     * metadata fetch.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }
    
    /**
     * Ends the track info lookup: the task is done. (The stream info listener, track info callback
     * and fallback call it.)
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
     * Forgets the item whose info was asked for, so a recreation does not ask again.
     */
    void clearPendingItem()
    {
        pendingTrackItem = null;
    }

    /**
     * Clears the lookup state at once but posts the dialog switch, so it also works when called
     * from inside onPrepareDialog: the progress dialog is removed, the fields filled, and the info
     * dialog opened at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler == null) return;
        
        handler.post(new Runnable()
        {
            public void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                
                updateTrackInfo(item, trackInfo);
                
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog triggers onPrepareDialog for DIALOG_TRACK_INFO, which copies the
                // fields just set into the view.
                showDialog(DIALOG_TRACK_INFO);
                
                isNewHtml(item.uri);
            }
        });
    }
    
    /**
     * With real stream info, the title gets two line separators and the song title, e.g. "Radio" +
     * sep + sep + "Song", and the status text is five lines: online state, current and unique
     * listeners, peak, maximum and bitrate.
     */
    private void updateTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        // StreamInfo.empty() is compared by reference, so only that exact object takes the
        // title-only branch.
        if (trackInfo != null && trackInfo != StreamInfo.empty())
        {   
            final String systemLineSeparator = System.getProperty("line.separator");
            
            if (trackInfo.getSongTitle().length() > 0) 
                trackInfoTitle = item.title + systemLineSeparator + systemLineSeparator + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            
            // online is a number: any non-zero value shows the online string, 0 the offline one.
            trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + systemLineSeparator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + systemLineSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + systemLineSeparator + 
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + systemLineSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        
        final String emptyString = "";
        // Artist, album and year are blanked, so onPrepareDialog hides those three sections for
        // every lookup.
        trackInfoArtist = emptyString;
        trackInfoAlbum = emptyString;
        trackInfoYear = emptyString;
        trackInfoDescription = item.description;
    }
    
    @Override
    protected void onToolbarSwatchReady(int background, int accent)
    {
        // A background of -1 leaves the controls' color unchanged; the accent is applied either
        // way.
        if (background != -1)
        {
            toolbarColor = background;

            final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        
        applyThemeColors(accent);
    }
    
    /**
     * Resolves the active color (from the toolbar theme text color when given -1), derives the
     * inactive color from it, and tints every control: transport buttons and time labels active,
     * shuffle and repeat inactive.
     */
    private void applyThemeColors(int themeColor)
    {   
        if (themeColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and activeColor keeps its
            // previous value.
            if (themeId != 0) activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else 
        {
            activeColor = themeColor;
        }
        
        // inactiveColor equals activeColor unless the toolbar theme resolves and supplies its own
        // inactive shade.
        inactiveColor = activeColor;
        
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        final TextView statusText = (TextView)findViewById(R.id.track_title);
        if (statusText != null) statusText.setTextColor(activeColor);
        
        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setTextColor(activeColor);
        
        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat tints set here are replaced by the update indicator methods once
        // the stored modes are applied.
        if (shuffleButton != null) shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setTextColor(activeColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {   
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();  
        // The list scroll position is stored each time the screen is left so refreshPlaylistView
        // can restore it.
        savePreferences();
        retainingInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner later; the flag also survives recreation through the bundle.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startRefreshWhenReady = false;
        }
        else
        {
            startRefreshWhenReady = true;
        }
    }
    
    private void stopRefreshAnimation()
    {
        // Clearing the flag also cancels a spinner that was still waiting for the menu.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, null);
        startRefreshWhenReady = false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll position is read from the live dialog view, so a recreated dialog opens where
        // the user left it.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
            
        bundle.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        bundle.putString("StatusText", statusText);
    }
    
    /**
     * Binds the player and the cache service and registers the receivers for this visible period;
     * onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START intent both identifies the service class and carries the player type extra
            // for binding.
            Intent startIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) this.registerReceiver(ringtoneReceiver, intentFilter);
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) this.registerReceiver(playlistReceiver, intentFilter);
        }
        
        // The cache service keeps each track's cache state. cacheBound is set before binding, as
        // serviceBinding is for the player; onStop clears it after unbinding.
        if (!cacheBound)
        {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(cacheReceiver, intentFilter);
        }
        
        // The player may not be connected yet, in which case the seek bar is disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            
            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
            {   
            }
            else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one,
     * keeps the stored modes and is pushed to the player; a missing saved playlist triggers
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            
            if ("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same list as the old one.
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                // The manager leaves its result in a static slot that this reads.
                Playlist loadedPlaylist = Audio292466_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistWithService(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    // A freshly loaded playlist is written back through the manager right away.
                    savePlaylistFile();
                    
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    
                    // Restores the blinking time display when the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) 
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved (or too old) means the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                Playlist expandedPlaylist = Audio292466_PlaylistManager.getCurrentPlaylist();
                
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistWithService(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {   
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status)
                    {   
                        // Only an expansion error needs handling, to stop the spinner; other
                        // statuses are ignored.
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
     * Carries the service's current track over to the new playlist, first by the service's own
     * index when it still points at the playing item, then by item, then by URI, and copies the
     * player state before handing the playlist to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) return;
        
        final Playlist servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist != null)
        {
            Playlist.reset();
            
            if (!servicePlaylist.matches(playlist))
            {
                // A service playlist that is neither a match nor the same list is left alone, and
                // the new playlist is not handed over.
                if (!servicePlaylist.isSameAs(newPlaylist)) return;
                
                int newIndex = servicePlaylist.getCurrentIndex();

                if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    newIndex = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;

                    if (newIndex == -1) newIndex = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1; 
                }

                // An index of -1, or one outside the new list, leaves the new playlist's current
                // index unchanged.
                if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
            }
            
            newPlaylist.playerState = audioService.getState();
        }
        
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }
    
    /**
     * The manager reads the playlist to save from its static slot, so it is set before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile()
    {
        final Intent saveIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292466.PlaylistManager.action.SAVE", null, this, Audio292466_PlaylistManager.class);
        saveIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292466" + "_playlist.json");
        Audio292466_PlaylistManager.setCurrentPlaylist(playlist); 
        startService(saveIntent);
    }
    
    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll position, reconciles cache states, and starts track 0 when a refresh is waiting and
     * the player is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292466));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            final int firstVisibleIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleIndex);
        }

        // The new playlist's rows get their cache states.
        startRefreshTask();

        if (refreshPending && playlist != null && audioService != null)
        {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                playTrack(0);
            }

            refreshPending = false;
        }
    }
    
    private void savePreferences()
    {
        if (layoutManager == null) return;

        // -1 means no row is fully visible, for example an empty list, and is stored as 0.
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == -1) firstVisibleIndex = 0;

        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleIndex);
                
                if (playlist != null)
                {
                    if (playlist.playerState != null) editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }
    
    /**
     * On return to an expandable playlist the manager's status picks the action: an expanded but
     * unsaved playlist is expanded again, a saved one is reloaded if under one day (86,400,000 ms)
     * old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (!playlistExpandable) return;

        AdHelper.refresh();

        PlaylistStatus status = Audio292466_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(1000 * 60 * 60 * 24);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // The playlist is saved when leaving the screen unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio292466_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();

        if (refreshTask != null)
        {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        
        // The player connection starts the blink again when the service is paused.
        if (blinkTimer != null) blinkTimer.stop();
        
        // Only an established binding is unbound; serviceBinding is reset with it so the next
        // onStart binds again.
        if (serviceBound) 
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioServiceReceiver != null)
        {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        if (cacheReceiver != null)
        {
            this.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        
        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // A lookup still running when the activity is destroyed is cancelled, so it cannot post a
        // dialog to a dead activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;
        audioService = null;
    }
    
    /**
     * Request code for the system write-settings screen; it lies outside the 1 to 3 range used for
     * the storage permission.
     */
    static final int WRITE_SETTINGS_REQUEST = 50;
    
    /**
     * After the settings screen closes, a pending sound request resumes when write access is now
     * granted, going on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) 
                {
                    if (pendingPermissionType != -1 && pendingTrackPosition != -1) requestSetAsSound(pendingPermissionType, pendingTrackPosition);
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) there is no runtime write-settings permission, so writing is
        // treated as allowed.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service is known and plays the same list as this screen; prev, next,
        // seeking and the receivers depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * The stored name defaults to SEQUENTIAL; valueOf throws on a name that is not a ShuffleMode,
     * and the playlist or service fallback is reached only when settings is null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        
        final SharedPreferences settings = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        
        if (settings != null)
        {
            final String shuffleModeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        
        if (shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        
        return shuffleMode;
    }

    /**
     * Same lookup as loadShuffleMode with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        
        final SharedPreferences settings = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        
        if (settings != null)
        {
            final String repeatModeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        
        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode :
                (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        
        return repeatMode;
    }
    
    private void setCurrentTimeText(final String currentTimeText)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTimeText);
    }
    
    private void setTotalTimeText(final String totalTimeText)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTimeText);
    }
    
    /**
     * Also records the text in statusText so it can be saved and restored with the instance state.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream; a ringtone also needs phone service; then
     * SetRingtoneService receives the item, its folder and the type.
     */
    private void setAsSound(final int position, final int ringtoneType)
    {   
        final boolean canAccessExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); 
        if (!canAccessExternalStorage)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
        }
    }
    
    private boolean hasPhoneService()
    {
        // Without a telephony manager the device is treated as having phone service; otherwise any
        // phone type other than NONE counts.
        final TelephonyManager telService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);   

        if (telService == null) return true;

        final int phoneType = telService.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Both buttons share one listener, which tells OK from Cancel by the which argument.
     */
    private void showAlert(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    private void showToast(final String message)
    {
        // Empty or null messages show nothing; the single Toast is reused so a new message
        // replaces the visible one.
        if (message == null || message.length() == 0) return;
        
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null) return;
        
        toast.setText(message);
        toast.show();
    }
}
