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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so a row tap reaches onItemClick and a long press reaches
 * onCreateItemContextMenu with the row position.
 */
public class Audio292530
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onCreate; playTrack, the receivers and the click handlers call getAdapter on it
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView = null;
    /**
     * Scrolls the list to the index that saveListState stored, and supplies the first fully
     * visible row when that index is saved again.
     */
    protected LinearLayoutManager layoutManager = null;

    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean firstLaunch = true;
    /**
     * -1 until onCreate resolves the app name resource; the share actions use it for fallback text
     * naming the app when no track text is available.
     */
    int displayNameId = -1;
    /**
     * The list shown in the rows. It is replaced by the manager's loaded or expanded playlist, or
     * by the service's own instance when the two match, so other code must not keep an old
     * reference.
     */
    private Playlist playlist;
    /**
     * Tint for enabled controls and for an active shuffle or repeat mode; this start value holds
     * only until applyThemeColors runs at the end of onCreate.
     */
    private int activeColor = -536870913;
    /**
     * Tint for a shuffle or repeat indicator whose mode is off; applyThemeColors derives it from
     * activeColor and the toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * The playback service, taken from the binder in playerConnection; it is null before the first
     * connection and after onDestroy, and every use checks it for null.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack reads it to
     * choose between binding again and just refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart or playTrack before the connection
     * arrives does not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    private SeekBar seekBar;
    /**
     * The last text put in the track title, kept even when the view is missing. It is saved in the
     * instance state and compared with the no-track string before the title is blanked.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver simpleAudioBroadcastReceiver;
    /**
     * Whether the resource playlist may be expanded at runtime; only such a playlist goes through
     * the manager's load, save and refresh paths. The value survives recreation in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation that was asked for before the menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found.
     */
    private boolean startProgressPending;
    /**
     * Null before the options menu is built and whenever the refresh item was removed; in that
     * case the animation calls only update startProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, an auto-play check runs once both a playlist and the service are present, in
     * updateRecyclerAdapter or onServiceConnected, and the flag is then cleared so the check
     * happens at most once.
     */
    private boolean pendingAutoPlay;
    /**
     * List position waiting for a permission answer; -1 means nothing is waiting. It and
     * pendingRequestCode are cleared together on every outcome.
     */
    private int pendingPosition = -1;
    /**
     * Context menu group waiting for a permission answer (1 ringtone, 2 notification, 3 alarm),
     * also used as the runtime permission request code; -1 means none.
     */
    private int pendingRequestCode = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Each flag gates both adding a context menu entry and acting on it, so turning one off hides
     * and disables that action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Shows the share item in the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The cache service from cacheConnection, null until it connects and again after onStop or a
     * disconnect; when it is null, download and delete actions fall back to intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set before bindService in onStart so the service is not bound twice, and cleared in onStop
     * after unbinding.
     */
    private boolean cacheBound;
    /**
     * The single running cache reconciliation, if any; startCacheRefreshTask cancels it before
     * starting another, and onStop cancels it.
     */
    private CacheRefreshTask cacheTask;
    // Receives cache state changes from the audio cache service
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheBinding cacheListener;
    /**
     * The info dialog's content, inflated when dialog 2 is first created; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be shown. It is saved across recreation and, when set,
     * makes onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Info dialog text, set by showTrackInfo or a task callback before showDialog(2); a null or
     * empty artist, album, year, shoutcast or description hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved from the live view and reapplied after layout in
     * onPrepareDialog; it is 0 for a newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up. It is saved as a parcelable so onCreate knows a lookup
     * was running, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of a live stream whose last lookup failed with result -1 or -3; isNewHtml returns false
     * for it, so the next request shows empty stream info without fetching. Volatile so a write
     * from another thread is seen.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity, so it is bound to the main looper; showTrackInfo and the asset
     * fallback post to it to change dialogs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when the activity was created, or -1 if no display was returned.
     */
    private int lastRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292530_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292530_activity_title);

        // The player controls live in a ViewStub; setting NO_ID as the inflated id keeps whatever
        // id the layout gives the inflated view, and a null result hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields so updatePlayPauseVisibility can toggle
        // them later; the other buttons only need this activity as their click listener.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes to its content do not change its own
        // size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (displayNameId == -1) {
            displayNameId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the state written by onSaveInstanceState. A saved pendingItem means a lookup
        // was running, and together with showingTrackInfo it forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title at once instead of waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // Load the playlist.
        if (!Audio292530_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether this playlist can be expanded at runtime.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio292530_track_types,
                    R.array.Audio292530_track_files);
            // An expandable playlist is loaded from its saved file through the manager service,
            // and the refresh item is kept; the result comes back as a broadcast to
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while the info dialog or a lookup is being restored;
                // otherwise it is 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAge = (showingTrackInfo || gettingTrackInfo)?0:24*60*60*1000;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292530/playlist_775021_703316_292530";
                expander = expander.withResources(this,
                        R.array.Audio292530_track_files,
                        R.array.Audio292530_track_titles,
                        R.array.Audio292530_track_descriptions,
                        R.array.Audio292530_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                updateRecyclerAdapter();
            }
        } else {
            // The manager is still loading or expanding from before, and its broadcast will
            // deliver the playlist. The expandable flags are recomputed only on a fresh start,
            // since a recreated activity restored them above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio292530_track_types,
                        R.array.Audio292530_track_files);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshAnimation defers itself until onCreateOptionsMenu when the menu item
            // does not exist yet.
            if (Audio292530_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a body text color.
        applyThemeColors(-1);
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri other than the last one that failed. For example, after a
        // failure for uri U, lastBadHtml is U, so isNewHtml(U) is false and onPrepareDialog shows
        // empty stream info instead of fetching.
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean isCached(AudioCacheService cache, String uri) {
        // A uri counts as cached only when a cache service is given, the uri is non-empty and the
        // file at the service's path for that uri exists.
        return cache != null && uri != null && uri.length() > 0
                && new File(cache.getPath(uri)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs: 2 is the info dialog and 3 the progress dialog shown while a lookup
        // runs; other ids go to the superclass.
        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The content view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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
                        });
                dialog = builder.create();
                break;

            case 3: // Getting track info
                // Indeterminate because the lookup reports no progress; the lookup itself starts
                // in onPrepareDialog, not here.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and clears pendingItem, so a
                        // recreation does not restart the lookup; when no task is set, nothing is
                        // cleared and the dialog is not removed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is about to be shown, so the info dialog is refilled
        // from the trackInfo fields and the progress dialog starts a new lookup on every showing.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // The title row is always shown, with a placeholder string when no title
                        // is known.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is a heading, a divider line and a text. All three are
                    // shown when the value is non-empty and all three are hidden otherwise; album,
                    // year, shoutcast and description repeat the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast text is non-empty only for live streams that returned stream info
                    // in showTrackInfo.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out,
                                // when the view has a height to scroll into.
                                scrollView.post(new Runnable() {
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Picks the lookup by track kind: live streams fetch stream metadata from the uri,
                // asset tracks read tags from a file descriptor, and other tracks read metadata
                // from the uri. Each path stores its task in infoTask.
                final AudioItem track = pendingItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String html = track.uri;
                        // A stream that failed last time is not fetched again; it is shown
                        // straight away with the empty stream info.
                        if (!isNewHtml(html)) {
                            showTrackInfo(track, StreamInfo.empty());
                        } else {
                            pendingItem = track;
                            // The listener routes success to showTrackInfo and failure to the
                            // error runnable.
                            MetadataFetchTask.Listener callbacks = new TrackResultListener(this, track);
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(callbacks);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(html);
                        }
                    } else {
                        pendingItem = track;
                        TrackInfoCallback receiver = new TrackInfoLoadedCallback(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            infoTask = assetTask;
                            try {
                                String uri = track.uri;
                                // The asset path joins the playlist folder and the uri with a
                                // slash: folder "audio" and uri "a.mp3" give "audio/a.mp3", while
                                // a null or empty folder gives "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                String path;
                                if (folder == null || "".equals(folder)) {
                                    path = uri;
                                } else {
                                    path = folder + "/" + uri;
                                }
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, track));
                                }
                            }
                        } else {
                            // Tracks that are neither assets nor live streams have their metadata
                            // read from the uri in the background.
                            StreamMetadataTask remoteTask = new StreamMetadataTask(receiver);
                            infoTask = remoteTask;
                            remoteTask.execute(track.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Ends the track info lookup: the task is done.
     */
    void clearTrackInfoTask() {
        infoTask = null;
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
        pendingItem = null;
    }

    void showTrackInfo(AudioItem track, StreamInfo info) {
        // Cleared on the calling thread before posting, so the lookup counts as finished even if
        // the posted work has not run yet.
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            final AudioItem newTrack = track;
            final StreamInfo newInfo = info;
            // The dialog and field updates are posted to the main-thread handler, so this method
            // may be called from the metadata task's listener on any thread.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // The empty singleton is compared by identity; either it or null means no
                    // stream data, so only the track title is shown.
                    if (newInfo == null || newInfo == StreamInfo.empty()) {
                        trackInfoTitle = newTrack.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Track "Radio" with song "Tune" gives the title "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        String newLine = System.getProperty("line.separator");
                        if (newInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = newTrack.title
                                    + newLine
                                    + newLine
                                    + newInfo.getSongTitle();
                        } else {
                            trackInfoTitle = newTrack.title;
                        }
                        String status;
                        // Any non-zero online value counts as online.
                        if (newInfo.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, each from a formatted resource string.
                        trackInfoShoutcast = status
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                newInfo.currentListeners,
                                newInfo.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, newInfo.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, newInfo.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, newInfo.bitrate);
                    }
                    // Stream info has no artist, album or year, so those sections are hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = newTrack.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(newTrack.uri);
                }
            });
        }
    }

    /**
     * Runs off the main thread and reconciles the cache service's per-track records with the files
     * on disk and with what the player is doing. When anything changed, it rebinds every row. It
     * reads the activity's playlist and service fields directly.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; startCacheRefreshTask does this.
         */
        Audio292530 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Set only by the finished-flag and status changes below; starting a download leaves
            // it unchanged.
            boolean result = false;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            // Without a playlist or a cache service there is nothing to reconcile, and false is
            // returned.
            if (activity.playlist != null && cache != null) {
                // When isCacheEnabled returns false, every finished entry is marked unfinished;
                // when isDownloadAllowed returns true, queued entries are downloaded.
                boolean keepDownloads = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // sameTrack matters only together with playingOurPlaylist, so when the service
                    // plays another playlist no row is treated as current.
                    boolean playingOurPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingTrack = playingOurPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so a replaced or stopped task ends
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = AudioItem.areSame(item, playingTrack);
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // A finished entry whose file is no longer kept or no longer
                                // exists loses its finished flag.
                                if (cacheItem.finished) {
                                    boolean fileCached = keepDownloads
                                            && activity.isCached(cache, uri);
                                    if (!fileCached) {
                                        cache.setFinished(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when automatic download is
                                // allowed and the track is downloadable and not a live stream. Any
                                // other entry marked playing or streaming that is not the
                                // service's current track in this playlist is reset to stopped.
                                if (!autoDownload || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!playingOurPlaylist || !sameTrack) {
                                            cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.download(item.uri, false, false);
                                }
                            }
                            // The current track of this playlist takes its state from the player:
                            // streaming or playing while it plays, paused while paused. A stopped
                            // player leaves the entry as set above.
                            if (playingOurPlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the finished flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.finished) {
                                    boolean fileCached = keepDownloads
                                            && activity.isCached(cache, uri);
                                    if (!fileCached) {
                                        cache.setFinished(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cancelled tasks and tasks that changed nothing leave the list alone; otherwise all
            // rows are rebound.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private String formatNowPlaying(AudioItem track) {
        // Puts artist, album and year in parentheses after the title, skipping empty parts, adds
        // the uri for remote tracks, and wraps the result in the listening-to string. Title "Song"
        // with no artist, album "LP" and year "1999" gives "Song (LP, 1999)".
        String title = track != null ? track.title : "";
        if (title != null && title.length() > 0) {
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            if (track.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += track.uri;
            }
        } else {
            // With no title, the uri stands in; a null track, or one with neither title nor uri,
            // gives an empty title inside the listening-to string.
            String uri = track != null ? track.uri : "";
            if (uri != null && uri.length() > 0) {
                title = track.uri;
            } else {
                title = "";
            }
        }
        return getString(R.string.listening_to, title);
    }

    private void setItemAsSound(int position, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the position is
        // valid, the track is not a live stream and, for a ringtone, the device has telephony. The
        // first failing check shows a long toast naming the problem, and nothing is set.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type; its result is broadcast back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels, and any other type throws
     * IllegalArgumentException; setItemAsSound only passes these three types.
     */
    private String getSoundTypeLabel(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 match the context menu groups for ringtone, notification
            // and alarm. The position comes from pendingPosition, stored when the request was
            // made.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is forgotten after every result, granted or not, including codes
        // passed to the superclass.
        pendingPosition = -1;
        pendingRequestCode = -1;
    }

    // The type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void requestStorageAndSetSound(int type, int position) {
        // Stored first so the rationale dialog's callbacks and onRequestPermissionsResult can read
        // them later.
        pendingRequestCode = type;
        pendingPosition = position;

        boolean needPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;

        // With storage permission already granted, the sound is set at once and the pending values
        // are cleared; a type outside 1 to 3 only clears them.
        if (!needPermission) {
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

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        } else {
            // When the system asks for a rationale, the request is made only after the user
            // confirms; Cancel, back or a tap outside clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // Uses pendingRequestCode, which holds the type stored
                                        // above, so the result lands in the matching case.
                                        ActivityCompat.requestPermissions(Audio292530.this,
                                                permissions, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through.
                                    default:
                                        pendingPosition = -1;
                                        pendingRequestCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPosition = -1;
                                pendingRequestCode = -1;
                            }
                        });
            } else {
                // The type serves as the request code, so onRequestPermissionsResult knows which
                // sound to set.
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this,
                        permissions,
                        type);
            }
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen that lets this package write settings;
     * onActivityResult then checks the outcome and continues with the storage step. Cancel, back
     * or a tap outside clear the pending values.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through.
                            default:
                                pendingPosition = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPosition = -1;
                        pendingRequestCode = -1;
                    }
                });
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // The settings screen's result code is not read; the permission is checked
                    // again instead. When it is granted, the stored group and position continue
                    // into the storage permission step.
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestStorageAndSetSound(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingPosition = -1;
                    pendingRequestCode = -1;
                }
                break;
            }
            default: {
                // Do nothing here. The super class will handle others.
            }
        }
        // Every result, including this one, also goes to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and taps outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast and updates its text rather than creating a new one per message; a null or
     * empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so it is still saved and compared
     * later. The view is looked up lazily; playTrack and onStop set it to null so that
     * setupSeekBar then takes the title from the service.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only while the player plays this activity's playlist, and play shows
        // otherwise; exactly one of the two buttons is visible when both are found.
        boolean showPause = playing && isPlayingOurPlaylist();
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
     * Both time setters look the view up once and cache it; a missing view is ignored.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * False when the service or the playlist is missing; otherwise the service's playlist must be
     * isSameAs ours.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumed true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * telephony. The ringtone entry and the ringtone action depend on it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int position) {

        if (playlist != null) {
            // The local current index moves even when the service is missing, so the play button
            // and share later use this position.
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter at the same position; without an item or a service,
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Restart the player.
            audioService.setPlaylist(playlist);
            // The service gets our playlist with start index 0 and auto-play off, and the track to
            // play travels in the TRACK_INDEX extra.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null; // Will be set to the new item title.

            // Force a re-bind so we can update after the player starts.
            if (!serviceBound) {
                // When the binding was lost, binding again makes onServiceConnected run
                // setupSeekBar; an already bound service gets its seek bar set up at once.
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it. The
     * result returns as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        // Start the service to expand the playlist.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio292530_PlaylistManager.class);
        // The manager gets a playlist built without resources, carrying only the path, modes and
        // class name; the track arrays go as resource ids in the intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292530/playlist_775021_703316_292530";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio292530_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292530_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292530_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292530_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292530_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292530_playlist.json");
        // The manager is asked to save after expanding; the receiver's EXPANDED branch does not
        // call savePlaylist, unlike its LOADED branch.
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved file, passing maxAge in milliseconds. A PLAYLIST_LOADED
     * broadcast delivers the playlist; PLAYLIST_NOT_LOADED makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        // Start the service to load the playlist.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.action.LOAD",
                null, this, Audio292530_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292530_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Runs the CacheRefreshTask over the playlist, replacing one that is still running.
     */
    private void startCacheRefreshTask() {
        // Needs both the playlist and the cache service, so the cache connection and
        // updateRecyclerAdapter both call it, and whichever comes later does the work.
        if (playlist == null || audioCacheService == null) {
            return;
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter the first time and otherwise gives the existing one the new playlist. It
     * then restores the saved scroll index, handles a pending auto-play and reconciles cache
     * state.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio292530));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex comes from saveListState in the activity's own preferences, and is 0 if it
            // was never saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isOurs = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts the first track only when the player is stopped or paused on
                // another playlist, so a paused track of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isOurs)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }

            // The new playlist's rows get their cache states
            startCacheRefreshTask();
        }
    }

    /**
     * Shuffle on keeps the current image and gives it the active tint; sequential and any other
     * mode reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playOrder) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch(playOrder) {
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
     * Repeat one uses the repeat-one icon; repeat all and off use the plain repeat icon, with the
     * active and inactive tint respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF; the name must be a RepeatMode
     * constant. The fallback below is reached only when no preferences object is returned, and
     * tries the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same lookup as loadRepeatMode, for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

    /**
     * Applies the mode to the local playlist, reshuffling it when shuffle is turned on, and then
     * to the service's playlist. It then updates the indicator, stores the name and shows the
     * message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode selectedMode, String message) {
        // Update the UI and the playlist.
        if (playlist != null) {
            playlist.shuffleMode = selectedMode;
            if (selectedMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the audio service playlist.
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        // The service's playlist takes the mode too; with shuffle on, it is reshuffled unless it
        // already has the same order as the local playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = selectedMode;
            if (selectedMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(selectedMode);

        // commit writes synchronously, so a loadShuffleMode call right after sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", selectedMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same steps as setShuffleMode for the repeat mode, which the service and the playlist take as
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode selectedMode, String message) {
        // Update the audio service.
        if (audioService != null) {
            audioService.setRepeatMode(selectedMode);
        }

        // Update the current playlist.
        if (playlist != null) {
            playlist.repeatMode = selectedMode;
        }
        updateRepeatIndicator(selectedMode);

        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", selectedMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the player state and current
     * track when a playlist exists, in this activity's private preferences. onPause calls it, and
     * updateRecyclerAdapter scrolls back to listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the intent is sent; the
     * PLAYLIST_SAVED broadcast that follows changes nothing here.
     */
    private void savePlaylist() {
        // Start the service to save the playlist.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.action.SAVE",
                null, this, Audio292530_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292530_playlist.json");
        Audio292530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With no menu item yet, the request is remembered and replayed by onCreateOptionsMenu; with
     * one, a progress view replaces the refresh icon.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Also clears the remembered request, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Finds the seek bar again on each call, since onStop clears it; the bar is enabled only while
     * the service plays our playlist. It then takes the duration as maximum, the current position,
     * both time texts and, if the title view was reset, the title. While the service is playing,
     * it also starts the one-second progress updates.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports none, so the bar shows 0 and the
                    // text 0:00; the total time follows the same convention.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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

                    // Starts the once-a-second updater. progressUpdater reposts itself only while
                    // playing, so it stops after pause or stop, and this call or a Playing
                    // broadcast starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only in our playlist; the time text follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // When another playlist is playing, or there is no service, the bar stays
                // disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the seek bar and current time from the service, and reposts itself after one second
     * while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(position);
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
     * On connection, adopts the service and reconciles playlists. A non-empty service playlist
     * that matches ours replaces our instance, keeping the service's order and position; a missing
     * or empty one receives ours; a different non-empty one is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, read once here.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            setupSeekBar();
            // A paused player makes the current time blink, as it does after a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play starts the first track now that the service exists.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are refreshed from the stored modes after the playlist choice above.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared here; audioService is left set.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, queues loading the cache service's saved records for this playlist's file and
     * then reconciles the row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio292530_cache.dat");

            startCacheRefreshTask();
        }

        // Forgets the service, so download and delete actions fall back to intents and
        // startCacheRefreshTask returns at once.
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            cacheListener = null;
        }
    };

    /**
     * Visibility to apply on the next blink tick; it alternates on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Toggles the current time between visible and invisible on each tick, and does nothing while
     * the view has not been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the current time visible when blinking ends.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist matches neither the current playlist nor the new
                // one, the service keeps playing its own and is not touched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item. Otherwise the item is searched for in the new playlist, first
                    // by identity and then by uri, and -1 means it was not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            // Try to find by item identity.
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                // Try to find by URI.
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track that was not found leaves the new
                    // playlist's current index as it was loaded.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the player's state before it goes to the service with
                // start index 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the status-change, downloaded and deleted broadcasts. It rebinds
     * all rows, since the broadcast is not read for which track changed.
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
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists are adopted and
     * shown, a missing saved playlist triggers an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying = false;
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Measured before our playlist is replaced: true when the service has no
                    // playlist or one matching ours. wasPlaying is set only when audioService is
                    // non-null, so its later use needs no null check.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        wasPlaying = true;
                    }
                }
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playOrder = loadShuffleMode();
                Playlist loadedPlaylist
                        = Audio292530_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // The service is brought in line before the rows are rebuilt, and the loaded
                    // playlist is afterwards saved back through the manager.
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    // A service that was on our old playlist, or had none, now gets the new
                    // instance.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The player may already be playing this playlist, so the seek bar and
                    // blinking are refreshed.
                    setupSeekBar();
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               // No usable saved playlist came back, so the playlist is rebuilt from resources.
               expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playOrder = loadShuffleMode();
                Playlist loadedPlaylist
                        = Audio292530_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name, and a missing extra is
                    // ignored; only an expansion error is acted on, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Mirrors the player's broadcasts into the controls, and ignores all of them while the service
     * is not playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // The state extra must be the exact name of a PlaybackState constant; a null or
                    // unknown name is ignored.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (RuntimeException e) {
                        return;
                    }
                    switch (state) {
                        // Paused shows the play button and makes the current time blink.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;

                        // Preparing takes the title from the service, shows pause and resets the
                        // progress to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing rebuilds the seek bar, which also restarts the progress updates.
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;

                        // onStop sets seekBar to null, so it is looked up again here. The title is
                        // blanked unless it is the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            // Do nothing.
                            break;
                    }
                    // After any recognised state, all rows are rebound.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheRefreshTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra is read as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. While the player is stopped and the
                    // title shows something else, the title is blanked instead of showing the new
                    // text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a missing message is ignored.
                    String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Binds the player and cache services and registers the four receivers, each only if not
     * already done; onStop undoes every step, so a restart repeats them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with auto-create starts the service if needed; setupSeekBar and the playlist
        // hand-over run in playerConnection once it connects.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null only before the first start or after onStop, so each
        // receiver is registered once per start.
        if (simpleAudioBroadcastReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            simpleAudioBroadcastReceiver = new AudioServiceReceiver();
            if (simpleAudioBroadcastReceiver != null) {
                registerReceiver(simpleAudioBroadcastReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292530.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The cache service keeps each track's cache state, which the rows show
        if (!cacheBound) {
            // Set before binding, as for the player; onStop clears it.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        // On a fresh bind this runs before the service has connected and leaves the bar disabled;
        // onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track info state.
        if (pendingItem != null) {
            // A running lookup is saved so onCreate can restore pendingItem.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise the
        // restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll position here lets updateRecyclerAdapter return to it.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels
     * reconciliation, unbinds both services and unregisters the four receivers. Last, it resets
     * the cached views and the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Quit any active tasks.
        if (playlistExpandable && !Audio292530_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding.
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (simpleAudioBroadcastReceiver != null) {
            unregisterReceiver(simpleAudioBroadcastReceiver);
            simpleAudioBroadcastReceiver = null;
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
        // The cache reference is dropped along with the binding.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        trackTitleView = null; // Forces the service's title to be set again.
        // The seek bar is looked up again by setupSeekBar or the Stopped handler.
        seekBar = null;
        // Also clears any pending animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, an expandable playlist is refreshed according to the manager's state:
        // EXPANDED triggers another expansion and SAVED a load with a one-day maximum age, while
        // other states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio292530_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup that is still running is cancelled and its track forgotten; the blinker is
        // stopped along with it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * A color of -1 leaves the controls' background unchanged; the body text color is passed on
     * either way, with -1 meaning use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * Sets activeColor from the given body text color or, for -1, from the toolbar theme's text
     * color, derives inactiveColor from it, then tints every control.
     */
    private void applyThemeColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute resolves to 0, activeColor keeps its previous value.
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = bodyTextColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator then tint them by mode when the player connects or a playlist
        // arrives.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown as a toolbar action with the
        // share icon.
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
        // The refresh item exists only for an expandable playlist; a refresh animation requested
        // before this point starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display, so the checked shuffle and repeat entries always follow the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem submenuItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                MenuItem submenuItem = null;
                switch (repeatMode) {
                    case OFF:
                        submenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        submenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        submenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        submenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items with a playlist, stop, refresh, go-to-track and share return true. Shuffle
     * items, and repeat items without a playlist, leave result false, so the superclass also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;


            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                }
                break;

            // Stop is sent as an intent only when the service exists, but the item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.refresh:
                // Update the list, if possible.
                saveListState();
                // The scroll position is saved first; then the playlist is rebuilt and the
                // animation started.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The share text is the service's now-playing text, unless it is the no-track text,
            // plus the uri of a remote track. Without a service track, the local current item is
            // formatted instead. If the text is still empty, the listening-to string with the app
            // name is used.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0
                            && !songTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, displayNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;

        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play gives the service our playlist and plays the local current index, or 0
                // without a playlist, through the play action intent.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackNumber);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                // Previous and next go through the service only while it plays our playlist;
                // otherwise they just move the local current index and rebind the rows, without
                // starting playback.
                case R.id.prev:
                    if (isPlayingOurPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingOurPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;

                // The shuffle button toggles between sequential and shuffle and shows a toast.
                case R.id.indicator_shuffle:
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast for the new mode.
                    switch (repeatMode) {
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The menu item id carries the row position and the group id the action, as set up in
     * onCreateItemContextMenu; a position of -1 goes to the superclass. Every known group returns
     * true, even when its own checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean result = true;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs write-settings access first, then storage
                        // permission. With write access the storage step starts at once; otherwise
                        // the settings screen comes first and onActivityResult resumes.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Shares the formatted track line, or the app-name line when that is empty; a
                // missing track or playlist shows an error toast.
                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        AudioItem track = null;
                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                String shareText = formatNowPlaying(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, displayNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // Get Info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            // showDialog creates the progress dialog on first use and calls
                            // onPrepareDialog every time, and that is where the lookup for
                            // pendingItem starts.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a downloadable track that is not a live stream and plays it
                // afterwards. A bound service is called directly; otherwise a DOWNLOAD intent with
                // the uri and AUTOPLAY true starts the service.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download and play, with auto-play off.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; without it nothing happens.
                case 13: // Cancel
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Both play groups start the track at the row position.
                case 14: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is on our playlist and the position is
                // valid. The position itself is not sent, so they act on whatever track the
                // service has.
                case 16: // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isValidIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isValidIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                // When the service is on our playlist at a valid position, reset rewinds the
                // player to 0 and, if the cache is bound, zeroes the row's cached progress.
                // Otherwise it only zeroes the cached progress, which needs the cache. The rows
                // are rebound when either happened.
                case 18: // Reset
                    if (audioService != null && playlist != null) {
                        boolean stop = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isValidIndex(position));
                        if (stop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            stop = true;
                        } else {
                            stop = false;
                        }
                        if (stop) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the track's cached file through the bound service, or with a DELETE
                // intent when the service is not bound.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Builds a row's menu only for a valid position: the header and info entry come from the
     * track, then the sound and share entries that the flags allow, with ringtone also needing
     * telephony. Each entry uses the action as group and the position as item id; row 4's ringtone
     * entry is add(1, 4, ...), which onContextItemSelected reads back as group 1, position 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

/**
 * Receives the live-stream metadata result for one track and forwards it to the activity.
 */
final class TrackResultListener implements MetadataFetchTask.Listener {
	final Audio292530 owner;
	final AudioItem item;

	TrackResultListener(Audio292530 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onResult(StreamInfo trackInfo) {
		// showTrackInfo posts its UI work, so this may run on any thread.
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int result) {
		// Results -1 and -3 record the uri as lastBadHtml, so the next request for that stream
		// skips the fetch; after any other result code the stream is fetched again next time.
		switch (result) {
		case -1:
		case -3:
			owner.lastBadHtml = html;
			break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		// Runs directly rather than through the handler, so the dialog removal and toast happen on
		// the thread that reports the error.
		new TrackInfoErrorRunnable(owner).run();
	}
}

/**
 * Receives tag info for a track that is not a live stream and opens the info dialog with it.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final private Audio292530 owner;
	final private AudioItem item;

	TrackInfoLoadedCallback(Audio292530 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Calls removeDialog and showDialog directly, with no handler post, so it must be called
		// on the main thread.
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// Found tags fill artist, album and year, while a null result blanks them and hides those
		// sections; the description always comes from the playlist item.
		if (trackInfo != null) {
			owner.trackInfoArtist      = trackInfo.artist;
			owner.trackInfoAlbum       = trackInfo.album;
			owner.trackInfoYear        = trackInfo.year;
			owner.trackInfoShoutcast   = "";
			owner.trackInfoDescription = item.description;
		} else {
			owner.trackInfoArtist      = "";
			owner.trackInfoAlbum       = "";
			owner.trackInfoYear        = "";
			owner.trackInfoShoutcast   = "";
			owner.trackInfoDescription = item.description;
		}
		// All fields are set before the scroll is reset and dialog 2 is shown.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}

/**
 * Posted when an asset cannot be opened; it opens the info dialog with only the playlist's title
 * and description.
 */
final class TrackInfoFallback implements Runnable {
	final private Audio292530 owner;
	final private AudioItem item;

	TrackInfoFallback(Audio292530 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

/**
 * Closes the progress dialog and shows a long failure toast; used when no track is pending and
 * when a stream lookup fails.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio292530 owner;

	TrackInfoErrorRunnable(Audio292530 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
