/*
 * Shows one audio playlist with transport controls and keeps it in step with a bound AudioService,
 * which plays it, and a bound AudioCacheService, which holds each track's cache and download
 * state. onCreate either builds the playlist at once from resource arrays or asks the
 * Audio292424_PlaylistManager service to load or expand it; the result comes back as a broadcast
 * that PlaylistManagerReceiver handles. onStart binds both services and registers four receivers,
 * and onStop saves the playlist and undoes all of it in the same pairs. Whenever the playlist, the
 * player state or the cache binding changes, CacheCleanupTask runs on a background thread to bring
 * the cache records in line with the player, then redraws the rows. The track info dialog and its
 * spinner are managed dialogs: onPrepareDialog starts the lookup, and showTrackInfo fills the
 * fields and swaps the dialogs. Shuffle and repeat choices persist in SharedPreferences and are
 * reapplied to every playlist that arrives.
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

public class Audio292424 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sDefaultFlag = true;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean configRetained;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * -1 means not yet filled; onCreate fills it once, and the share actions later pass it to
     * AppInfo.getAppName to build the fallback share text.
     */
    int defaultAccentColor = -1;

    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner. It is kept across recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing so that it
     * can be saved and shown again after recreation.
     */
    private String statusText;
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is running or about to start; a non-null value is saved as a
     * parcelable, so a recreated activity starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's uri by isNewHtml; when they are equal the live-stream lookup is
     * skipped and the dialog opens with empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's description, read from the view when state is saved and
     * restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and clears it;
     * onCreate always resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * pendingRingtoneType and pendingItemId hold a set-as-sound request while the settings screen
     * or the permission prompt is open; -1 in either means no request.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlayerType streamType = PlayerType.STREAM;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService call while a bind is still waiting for
     * onServiceConnected; onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheBinding cacheObserver;
    private CacheCleanupTask cacheCleanupTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A single toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * IDs for the managed dialogs; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    private static final String PLAYLIST_FILENAME = "Audio292424_playlist.json";

    /**
     * Preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys; it is separate from the
     * activity's own getPreferences file used for the scroll position.
     */
    private static final String PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";

    /**
     * ARGB white at alpha 0xDF until applyThemeColors derives both tints from the toolbar theme.
     */
    private int activeTintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean blinkOn = false;

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // currentTimeView is only looked up lazily by setCurrentTime, so ticks that come
            // before that lookup do nothing.
            if(currentTimeView != null)
            {
                if(blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes the view alternate on each tick; with blinkOn
                // starting false the first tick hides the time and the second shows it again.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity, so runnables posted to it run on the UI thread; the track info
     * code posts dialog changes through it.
     */
    private final Handler handler = new Handler();

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int screenRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activities are listed in a string array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio292424_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Background pass over the playlist that fixes up the cache service's records: finished flags
     * whose files are gone or whose caching is disabled, queued downloads, stale playing states,
     * and the current track's state. The caller must set activity before execute, because
     * doInBackground reads the activity's fields directly. The Boolean result says whether
     * anything changed, and only then are the rows redrawn.
     */
    final class CacheCleanupTask extends AsyncTask
    {
        /**
         * Assigned by startCacheCleanupTask before execute; every field access in doInBackground
         * runs off the UI thread.
         */
        Audio292424 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheChanged = false;
            // Read once, because onStop clears the activity's field on the UI thread.
            AudioCacheService cacheService = activity.cacheService;

            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned, so no redraw follows.
            if(activity.playlist != null && cacheService != null)
            {
                // Both network flags are read once per run, so a settings change during the loop
                // shows up only on the next run.
                boolean cleanupAllowed = NetworkUtils.isCacheEnabled();
                boolean queueAllowed = NetworkUtils.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    // When the service is playing another playlist, AudioItem.empty() is compared
                    // instead and playingCurrentPlaylist stays false, so no row of this playlist
                    // counts as current.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    // The size is read once, and each iteration checks isCancelled, so a cancel
                    // from startCacheCleanupTask or onStop stops the loop and keeps whatever
                    // changes it has already made.
                    int n = activity.playlist.size();
                    for(int i = 0; i < n; i++)
                    {
                        if(isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            // The item's uri is the key for every cache service call.
                            String fileName = item.uri;
                            boolean itemIsCurrent = AudioItem.areSame(item, currentItem);

                            if(cacheService.contains(fileName))
                            {
                                CacheItem cacheItem = cacheService.getItem(fileName);

                                // Mark the item uncached if its cached file can't be used.
                                if(cacheItem.finished)
                                {
                                    // The finished flag survives only if caching is enabled and
                                    // the cached file is on disk; with caching disabled it is
                                    // cleared even when the file exists.
                                    boolean deleteAllowed = cleanupAllowed &&
                                            activity.cachedFileExists(cacheService, fileName);
                                    if(!deleteAllowed)
                                    {
                                        cacheService.setFinished(fileName,
                                                false);
                                        cacheChanged = true;
                                    }
                                }

                                // Queued items are downloaded when downloads are allowed.
                                // Playing or streaming items that are no longer current are stopped.

                                CacheItem.CacheState cacheState =
                                    cacheItem.state;

                                // A queued item starts downloading with the same arguments the
                                // plain download menu action uses; live streams and
                                // non-downloadable items stay queued. This call does not set
                                // cacheChanged.
                                if(queueAllowed && 
                                   cacheState == CacheItem.CacheState.QUEUED)
                                {

                                    if(item.isDownloadable() &&
                                       !item.type.isLiveStream())
                                    {
                                        cacheService.download(
                                                item.uri, false,
                                                false);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist ||
                                         !itemIsCurrent))
                                {

                                    cacheService.setStatus(
                                            fileName,
                                            CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Update the current item's cache state from the player state.
                            if(playingCurrentPlaylist && itemIsCurrent)
                            {
                                // Playing becomes STREAMING or PLAYING depending on isStreaming,
                                // and paused becomes PAUSED; any other player state leaves the
                                // record as it is.
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        cacheService.setStatus(
                                                fileName,
                                                CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(
                                                fileName,
                                                CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    cacheService.setStatus(
                                            fileName,
                                            CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the finished-file check runs and no play
                    // state is touched.
                    int n = activity.playlist.size();
                    for(int i = 0; i < n; i++)
                    {
                        if(isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String fileName = item.uri;
                            if(cacheService.contains(fileName))
                            {
                                CacheItem cacheItem = cacheService.getItem(fileName);
                                if(cacheItem.finished)
                                {
                                    boolean deleteAllowed = cleanupAllowed &&
                                            activity.cachedFileExists(cacheService, fileName);
                                    if(!deleteAllowed)
                                    {
                                        cacheService.setFinished(fileName,
                                                false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if(activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. AsyncTask calls onCancelled instead of this method for a
         * cancelled task, so the isCancelled test below is a second guard.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean cacheChangedResult = (Boolean) result;
            if(!isCancelled() && cacheChangedResult)
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        // The whole list is redrawn, because any row's cache state may have
                        // changed.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs the CacheCleanupTask over the playlist, replacing one that is still running.
     */
    private void startCacheCleanupTask()
    {
        // Does nothing until both the playlist and the cache service exist; cacheConnection calls
        // this again once the service binds.
        if(playlist == null || cacheService == null) {
            return;
        }
        if(cacheCleanupTask != null) {
            // Cancelling the old task stops its loop at the next isCancelled check and keeps its
            // redraw from running.
            cacheCleanupTask.cancel(true);
        }
        cacheCleanupTask = new CacheCleanupTask();
        // The task reads the activity's fields in doInBackground, so it has to be linked before
        // execute.
        cacheCleanupTask.activity = this;
        cacheCleanupTask.execute();
    }

    /**
     * False for a null or empty uri, or with no cache service, so those never count as cached
     * files.
     */
    private boolean cachedFileExists(AudioCacheService service, String uri)
    {
        return service != null && uri != null && uri.length() > 0 &&
               new File(service.getPath(uri)).exists();
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio292424_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep its
        // own id, which onToolbarSwatchReady later finds as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if(v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six transport and mode controls send clicks to onClick; play and pause are kept in
        // fields because updatePlayPauseButtons toggles their visibility.
        if(playButton ==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton ==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }


        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Rows use a vertical LinearLayoutManager; the adapter is attached later by
        // refreshPlaylistView once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getAppNameResId(this);
        }

        // True when the restored state shows the info dialog or has a lookup pending; the playlist
        // load then takes a stored copy of any age (0) instead of one at most 86400000 ms, or 24
        // hours, old.
        boolean startedAsynchronousTask = false;
        if(state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            startedAsynchronousTask = showingTrackInfo;
            // The keys must match those written in onSaveInstanceState.
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                startedAsynchronousTask = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Restores the last status line before the service connects and replaces it.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // If the manager is idle: an expandable playlist is loaded through the manager and its
        // result arrives by broadcast, while a fixed playlist is built here from the resource
        // arrays and shown at once. If the manager is busy, the pending result will arrive through
        // PlaylistManagerReceiver, so only the flags are set and the spinner is started while
        // expanding.
        if(!Audio292424_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio292424_track_types,
                            R.array.Audio292424_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(startedAsynchronousTask ? 0L : 86400000L);
            }
            else {
                // The builder takes the tracks from the resource arrays and the saved shuffle and
                // repeat modes, so a fixed playlist starts in the user's chosen modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292424/playlist_775021_703316_292424";
                expander = expander.withResources(this, R.array.Audio292424_track_files,
                        R.array.Audio292424_track_titles,
                        R.array.Audio292424_track_descriptions,
                        R.array.Audio292424_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            if(state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292424_track_types,
                        R.array.Audio292424_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio292424_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            screenRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the tints from the toolbar theme;
        // onToolbarSwatchReady repeats the call later with the swatch color.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, accepting a stored copy no older than
     * maxAgeMilliseconds. The reply is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent =
                new Intent("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.action.LOAD", null,
                        this, Audio292424_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds a new dialog whenever the id has no cached instance; both dialogs call removeDialog
     * when they close, so each showing gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id) {
        case TRACK_INFO_DIALOG_ID:
            // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can read
            // its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                            // The next track's info gets a fresh dialog.
                            removeDialog(TRACK_INFO_DIALOG_ID);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                            removeDialog(TRACK_INFO_DIALOG_ID);
                        }
                    }).create();
            break;
        case GETTING_TRACK_INFO_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the lookup and clears the pending item, so a
            // recreated activity will not start the lookup again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    private static String getEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on each showDialog. For the info dialog it fills five sections from the trackInfo
     * fields; for the spinner it starts the lookup that will later call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case TRACK_INFO_DIALOG_ID:
            // After a removal and recreation the view is new, so everything is filled again from
            // the fields rather than from the old views.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View titleLabel;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty title still shows a line, using the track_has_no_title string.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section is a heading, a rule and a text view that are shown or
                // hidden as one group; an empty or null value hides all three. Album, year, stream
                // status and description below follow the same pattern.
                titleLabel = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(titleLabel != null) {
                        titleLabel.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(titleLabel != null) {
                        titleLabel.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleLabel = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(titleLabel != null) {
                        titleLabel.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(titleLabel != null) {
                        titleLabel.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleLabel = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(titleLabel != null) {
                        titleLabel.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(titleLabel != null) {
                        titleLabel.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The stream status block built by showTrackInfo; it is empty for non-stream
                // tracks, so the section is hidden.
                titleLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(titleLabel != null) {
                        titleLabel.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(titleLabel != null) {
                        titleLabel.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleLabel = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(titleLabel != null) {
                        titleLabel.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text has been laid
                        // out; showTrackInfo sets the offset to 0 for a fresh track, and a
                        // restored state supplies the saved one.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(titleLabel != null) {
                        titleLabel.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case GETTING_TRACK_INFO_DIALOG_ID:
            // With no pending item, nothing is started; the spinner is only cleared by the posted
            // error runnable.
            if(pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // Live streams use the metadata fetch unless the uri equals lastBadHtml, in which
                // case the dialog opens at once with empty stream info.
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        trackInfoTask = new MetadataFetchTask(new Audio292424_StreamInfoListener(this, item));
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio292424_TrackInfoCallback(this, item);
                    // Asset paths are relative to the playlist folder when it has one: folder
                    // "music" and uri "a.mp3" open "music/a.mp3".
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uriString = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                uriString = folder + "/" + item.uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets()
                                    .openFd(uriString)});
                        }
                        catch(IOException e) {
                            // A missing asset clears the request and shows the dialog with the
                            // item's own fields and no tags.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Audio292424_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        // Any other track, neither an asset nor a live stream, has its tags read
                        // from its uri.
                        StreamMetadataTask streamTask =
                                new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // The spinner is removed, with a toast, on a later turn of the message loop.
                if(handler != null) {
                    handler.post(new Audio292424_TrackInfoErrorToast(this));
                }
            }
            break;
        }
    }

    /**
     * Ends a failed lookup: the spinner goes, the task and pending item are cleared so nothing
     * restarts after recreation, and the message appears in the shared toast.
     */
    private void resetOnError(String message)
    {
        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        showToast(message);
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the dialog's progress ends.)
     */
    static void clearTrackInfoTask(Audio292424 activity)
    {
        activity.trackInfoTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    static void resetTrackInfoScroll(Audio292424 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    static void clearPendingItem(Audio292424 activity)
    {
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Final step of a stream lookup. The task and pending fields are cleared on the calling
     * thread, and the dialog swap is posted so that it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // Compared by identity with StreamInfo.empty(), so only that instance counts
                    // as no info. With info present, the stream title goes under the item title
                    // after a blank line, and the status block lists online state, listeners,
                    // peak, maximum and bitrate, one per line.
                    if(info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");

                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + sep + sep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                sep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no tags, so only the title, stream status and description
                    // sections show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =
                            item.description;
                    // A new track's description always starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) apps need no runtime grant to write system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               Settings.System.canWrite(this);
    }

    private boolean isPhoneDevice()
    {
        // Only PHONE_TYPE_NONE counts as not a phone, for example a device with no telephony; a
        // missing manager is treated as a phone.
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * SHUFFLE only recolors the icon it already has; SEQUENTIAL and any other mode put back the
     * plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(activeTintColor , PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            // valueOf either returns a constant or throws on an unknown stored name, so the
            // fallback chain below runs only when no preferences object came back.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            // Same lookup as loadShuffleMode, with REPEAT_MODE defaulting to OFF.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Derives the active tint from the argument or from the toolbar theme's text color (-1 selects
     * the theme; without a theme attribute the previous value stays), then derives the inactive
     * tint from it. Playback controls and texts get the active tint; shuffle and repeat start
     * inactive until their update methods recolor them by mode.
     */
    private void applyThemeColors(int themeColor)
    {
        if(themeColor == -1)
        {
            int toolbarThemeId =
                    ThemeUtils.resolveResourceId(this,
                            R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                activeTintColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            activeTintColor = themeColor;
        }
        inactiveTintColor = activeTintColor;
        int toolbarThemeId =
                ThemeUtils.resolveResourceId(this,
                        R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            inactiveTintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), activeTintColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if(icon != null) {
            icon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if(icon != null) {
            icon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeTintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeTintColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if(icon != null) {
            icon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if(icon != null) {
            icon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            icon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if(icon != null) {
            icon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeTintColor);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // Return from the system write-settings screen. If the grant is now present, the stored
        // request continues to the storage permission step; otherwise it is dropped.
        switch(requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if(canWriteSettings()) {
                if(pendingRingtoneType != -1 && pendingItemId != -1) {
                    applySoundWithPermission(pendingRingtoneType,
                            pendingItemId);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isNewHtml(String uri)
    {
        // With lastBadHtml null, every non-null uri counts as new; a null uri never does.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    public void onClick(View view)
    {
        if(view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts the current index, or 0 without a
            // playlist. The later track-list actions go through playTrackAt instead.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev) {
                // When the service owns this playlist it moves the track; otherwise only the local
                // cursor moves and the rows are redrawn to show the new current row.
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // The stored mode, not the playlist's, decides the toggle: SEQUENTIAL becomes
                // SHUFFLE and anything else becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch(mode) {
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
                }
            }
        }
    }

    // Context menu groups; the first three also serve as permission request codes.
    private final static int RINGTONE_ID = 1;
    private final static int NOTIFICATION_ID = 2;
    private final static int ALARM_ID = 3;

    /**
     * onCreateItemContextMenu adds groups by their literal values 6, 1, 2, 3 and 4, which must
     * stay equal to these constants.
     */
    private final static int TRACK_INFO_ID = 6;
    private final static int SHARE_ID = 4;

    private final static int PAUSE_ID = 16;
    private final static int STOP_ID = 17;
    private final static int RESET_ID = 18;

    private final static int DOWNLOAD_AND_PLAY_ID = 11;
    private final static int DOWNLOAD_ID = 12;

    private final static int UPDATE_CACHE_ID = 13;

    private final static int PLAY_ID = 14;
    private final static int DELETE_CACHE_ID = 19;

    private final static int PLAY_TRACK_ID = 15;

    /**
     * Request code for the system write-settings screen, kept apart from the 1 to 3 codes used for
     * the storage permission.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Every item's id is the row position, so onContextItemSelected reads the position back from
     * getItemId and the action from the group. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone can only be set on a phone, so the entry is hidden elsewhere;
            // setItemAsSound checks again.
            if(ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        // The position comes back as the item id; a -1 id skips the switch and goes to the
        // superclass.
        int index = menuItem.getItemId();
        if(index != -1) {
            switch(menuItem.getGroupId()) {
            // Setting a sound takes two grants: writing system settings (API 23 and up), asked for
            // first, then external storage, asked for inside applySoundWithPermission.
            case RINGTONE_ID:
                handled = true;
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings()) {
                        applySoundWithPermission(RINGTONE_ID, index);
                    }
                    else {
                        requestWriteSettingsFor(RINGTONE_ID,
                                index);
                    }
                }
                break;

            case NOTIFICATION_ID:
                handled = true;
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        applySoundWithPermission(NOTIFICATION_ID,
                                index);
                    }
                    else {
                        requestWriteSettingsFor(NOTIFICATION_ID, index);
                    }
                }
                break;

            case ALARM_ID:
                handled = true;
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        applySoundWithPermission(ALARM_ID, index);
                    }
                    else {
                        requestWriteSettingsFor(ALARM_ID, index);
                    }
                }
                break;

            // Shares a plain-text line built from the item's fields; a missing item or playlist
            // shows an error toast and sends nothing.
            case SHARE_ID:
                handled = true;
                if(shareMenuEnabled) {
                    String shareText = "";
                    Intent shareIntent = null;

                    if(playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if(item != null) {
                            shareText = buildListeningText(item);

                            if(shareText.length() == 0) {
                                shareText =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, defaultAccentColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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

                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the item and shows the spinner; onPrepareDialog for that spinner starts
            // the actual lookup.
            case TRACK_INFO_ID:
                handled = true;
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null) {
                        item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(Audio292424.GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            case PAUSE_ID:
                handled = true;
                // Pause and stop act only when the service owns this playlist and the row is its
                // current track; autoplay is switched off first.
                if(audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case STOP_ID:
                handled = true;
                if(audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Resetting the current track also seeks the player to 0. Any track's stored cache
            // progress goes back to 0 when the cache service is bound, and the rows are redrawn
            // when something changed.
            case RESET_ID:
                handled = true;
                if(audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    if(currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                    }
                    else {
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                    }

                    if(currentTrack || cacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_ID:
                handled = true;
                if(playlist != null){
                    AudioItem item = playlist.getItem(index);
                    // Live streams and non-downloadable items are skipped. With the cache service
                    // bound it is called directly; otherwise an intent starts it with the uri and
                    // AUTOPLAY true, the same flag the direct call passes as its third argument.
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        }

                        else {
                            Intent serviceIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case DOWNLOAD_ID:
                handled = true;
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        }

                        else {
                            Intent serviceIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case UPDATE_CACHE_ID:
                handled = true;
                if(playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null) {
                        // Cancels the item's download; this needs the bound service and has no
                        // intent fallback.
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case PLAY_ID:
                handled = true;
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PLAY_TRACK_ID:
                handled = true;
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case DELETE_CACHE_ID:
                handled = true;
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null) {
                        if(cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }
        }

        // Every known group sets handled, so the superclass only sees items of an unknown group or
        // an id of -1.
        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the share text and wraps it in the listening_to string. Title "Song" with artist "A"
     * and album "B" gives "Song (A, B)"; with only a year Y it gives "Song (Y)". Remote items
     * append a space and the uri. With no title the uri alone is used, or an empty string.
     */
    private String buildListeningText(AudioItem item)
    {
        String shareText = "";

        if(item != null) {
            shareText = item.title;
            if(shareText != null && shareText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if(hasArtist || hasAlbum || hasYear) {
                    shareText += " (";

                    if(hasArtist) {
                        shareText += artist;

                        if(hasAlbum) {
                            shareText += ", " + album;
                        }

                        if(hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        shareText += album;

                        if(hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        shareText += year;
                    }

                    shareText += ")";
                }

                if(item.isRemote()) {
                    if(shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
            else {
                String uriString = item.uri;
                if(uriString != null && uriString.length() > 0) {
                    shareText = item.uri;
                }
                else {
                    shareText = "";
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * The time and title views are looked up lazily and kept; onStop and playTrackAt null
     * titleView so that updateSeekBar takes the title from the service again.
     */
    private void setTotalTime(String text)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    // ActivityCompat.OnRequestPermissionsResultCallback

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes are the RINGTONE_ID, NOTIFICATION_ID and ALARM_ID values passed by
        // applySoundWithPermission; each maps to its RingtoneManager type. The stored request is
        // cleared afterwards in every case, granted or not.
        switch(requestCode) {
        case RINGTONE_ID:
            if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_ID:
            if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_ID:
            if(grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the request, then either sets the sound at once (storage already granted), asks for
     * the storage permission directly, or first shows a rationale dialog whose OK asks for it. The
     * permission result comes back in onRequestPermissionsResult with the ringtone id as request
     * code.
     */
    private void applySoundWithPermission(int ringtoneType, int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemId = index;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
           != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio292424.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio292424.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // ringtoneType here is one of this class's menu ids, which are mapped to
            // RingtoneManager types; setItemAsSound and getSoundTypeName expect the
            // RingtoneManager values.
            switch(ringtoneType) {
            case RINGTONE_ID:
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_ID:
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_ID:
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // the cancel listener covers back and outside touches.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Opens the system write-settings screen for this package. The answer comes back through
     * onActivityResult with REQUEST_WRITE_SETTINGS, and declining or cancelling drops the stored
     * request.
     */
    private void requestWriteSettingsFor(final int ringtoneType, final int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemId = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                    Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused, and ringtones
     * only go ahead on phones; otherwise the item, the playlist folder and the type go to
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setItemAsSound(int index, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item =
                        (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(isPhoneDevice() ||
                            ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        // Ringtones can only be set on devices with telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        String typeName;

        switch(type) {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

        default:
            // Only the three RingtoneManager types are named; callers map to exactly those before
            // calling.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The START intent also serves as the binding intent; the service's fields become usable
        // only in onServiceConnected.
        if(!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, which pairs every registration
        // with the unregister and null reset in onStop.
        if(audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache service keeps each track's cache state; onStop unbinds it.
        if(!cacheServiceBound) {
            cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // On a first start the service is not yet connected, so this disables the seek bar;
        // onServiceConnected runs it again.
        updateSeekBar();
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, which must be set
     * before the service starts; the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.action.SAVE", null,
                this, Audio292424_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio292424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A running expansion saves its own result through SAVE_AFTER_EXPANDING, so saving is
        // skipped then.
        if(playlistExpandable && !Audio292424_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound and cacheService is nulled below; a run
        // already in progress works from its own copy of the reference.
        if(cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if(cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // The service connection starts the blinking again when the player is paused.
        if(blinker != null) {
            blinker.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Nulling these makes updateSeekBar find the seek bar again and take the title from the
        // service on the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private boolean isPlayingCurrentPlaylist()
    {
        return  (audioService != null && playlist != null &&
                 playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The pending item is written only when present; onCreate treats its absence as no lookup
        // to resume.
        if(pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, as the field only holds the value
        // from the last restore or save.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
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

        // Saves the scroll position and current track before the activity may be stopped or
        // destroyed.
        savePlaybackPosition();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int normalColor, int darkColor)
    {
        // -1 means the swatch has no normal color, so the controls keep their background; the dark
        // color still goes to applyThemeColors, where -1 means using the theme.
        if(normalColor != -1) {
            toolbarColor = normalColor;
            LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On connection the activity and the service settle on one playlist object: a non-empty
     * service playlist that isSameAs ours replaces ours, an empty or missing one receives ours,
     * and a different non-empty one is left alone. A paused player starts the time blinking.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When servicePlaylist is non-empty and different, neither side changes, and the
                // seek bar stays disabled because isPlayingCurrentPlaylist is false.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds the same playlist, use the service's copy.
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that waited for the service starts the first track now.
                if(pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Loads the saved cache records before the cleanup pass compares them with the
            // playlist.
            cacheService.queueLoad("Audio292424_cache.dat");

            startCacheCleanupTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Moves the seek bar and time once a second while playing. It reschedules itself on the seek
     * bar, so the chain ends when playback stops or onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    int msec = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    if(msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    }
                    else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is enabled only while the service plays this playlist; its maximum is the
     * duration in milliseconds. A -1 position or duration shows "0:00". When the player is
     * playing, the progress updater is started.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null after onStop or playTrackAt, which is the cue to take the
                    // title from the service.
                    if(titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int msec = audioService.getPosition();
                    if(msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }


                    int durationMsec = audioService.getDuration();
                    if(durationMsec != -1) {
                        setTotalTime(TimeFormatter.format(durationMsec));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        // Only user drags count. The player seeks only when it owns this playlist,
                        // but the time label follows the drag either way.
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {

        // Playing some other playlist counts as not playing here, so play stays visible; exactly
        // one of the two buttons is shown.
        playing = playing && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background an expandable playlist is refreshed from the manager's
        // state: EXPANDED expands again, SAVED loads the stored copy of at most 24 hours.
        if(playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus =
                    Audio292424_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Gives the manager a playlist with path, modes and class name but no tracks; the manager
     * fills it from the resource ids in the intent, saves it, and replies with PLAYLIST_EXPANDED
     * or ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio292424_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292424/playlist_775021_703316_292424";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio292424_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292424_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292424_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292424_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292424_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * If the options menu is not built yet, the request is kept in startProgressWhenReady and
     * onCreateOptionsMenu applies it.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaybackPosition()
    {
        if(layoutManager != null) {
            // -1 (no row fully visible) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            // Uses the activity's own preferences, not PREFS_NAME.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);

                    if(playlist != null) {
                        if(playlist.playerState != null) {
                            editor.putString("playerState", playlist.playerState.name());
                        }
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaybackPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The adapter is created once; later playlists are swapped into it. A pending refresh starts
     * track 0 only if the player is stopped, or paused on another playlist, so a running track is
     * not cut off.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio292424));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            loadPlaybackPosition();

            if(pendingRefresh && playlist != null && audioService != null) {
                boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsCurrent)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }

            // The new playlist's rows get their cache states
            startCacheCleanupTask();
        }
    }

    /**
     * The row comes from the adapter, so no adapter or no item there means nothing plays, although
     * the playlist's index has already moved. Nulling titleView makes updateSeekBar fetch the new
     * title.
     */
    private void playTrackAt(int position)
    {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
                adapter.getItem(position) : null);
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
                startService(intent);

                titleView = null;

                // Without a binding, the play intent is also used to bind, and updateSeekBar waits
                // for onServiceConnected.
                if(!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if(position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the mode on both the local and the service playlist. The service's copy is not shuffled
     * again when hasSameOrder reports it already matches the local order, as when both fields hold
     * the same object. The choice is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the local playlist, the indicator and REPEAT_MODE all get the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists the manager can expand; a spinner requested
        // earlier starts now that the item exists.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry for the stored mode; a missing submenu or entry is skipped.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem modeItem = shuffleSubMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on));
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if(repeatSubMenu != null) {
                int resId;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch(mode) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;

                case OFF:
                default:
                    resId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem modeItem = repeatSubMenu.findItem(resId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch(item.getItemId()) {
        case R.id.stop:
            if(audioService != null) {
                startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // These two return false, so the superclass also receives the item after the mode changes.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Repeat changes from the menu need a loaded playlist; otherwise the item goes to the
        // superclass.
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // The scroll position is saved before the expansion replaces the playlist.
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.share:
        {
            String playlistName = "";

            AudioService as = audioService;
            // The service's now-playing text is preferred unless it is the no_track string; a
            // remote current item adds its uri. Without a track, the local current item is used,
            // and with neither, the app name.
            if(as != null && as.hasTrack()) {
                String title = as.getNowPlayingText();
                if(title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    playlistName = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = as.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(playlistName.length() > 0) {
                        playlistName += " ";
                    }
                    playlistName += currentItem.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                playlistName = buildListeningText(currentItem);
            }

            if(playlistName.length() == 0) {
                playlistName = getString(R.string.listening_to,
                        AppInfo.getAppName(this, defaultAccentColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playlistName);
            startActivity(shareIntent);
            break;
        }

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. When the service holds the same
     * list, the current track carries over: the service's index if it still points at the
     * service's current item, or else the new list's position for that item, by object and then by
     * uri. In both callers shown, the playlist field already refers to newPlaylist.
     */
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.reset();

                if(!servicePlaylist.matches(playlist)) {
                    // A service playlist that neither matches nor isSameAs the new one belongs to
                    // other content, so the method returns before setPlaylist.
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        // A different playlist: leave the service as it is.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index =
                                        newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied onto the new list so that rows draw the right state
                // before the next broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Acts only while the service plays this playlist; broadcasts about other playlists are
     * ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(isPlayingCurrentPlaylist()) {
                if("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE",
                                    0);
                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState state;
                    // A null state throws NullPointerException and an unknown name
                    // IllegalArgumentException; both are RuntimeExceptions, so the broadcast is
                    // dropped.
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    }
                    catch(RuntimeException e) {
                        return;
                    }
                    switch(state) {
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title after a stop unless it already reads no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;

                    // updateSeekBar starts the progress updater, since the player is now playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // After any state change the rows are redrawn and the cleanup pass copies the
                    // new player state into the current track's cache record.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheCleanupTask();
                }
                else if("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".
                        equals(action)) {
                    String nowPlaying =
                            intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty text that arrives after a stop
                    // blanks the title unless it already reads no_track.
                    if(nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if(audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                }
                else if(!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    String error =
                            intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if(error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: the rows show it
            if(recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist takes the stored shuffle and
     * repeat modes, goes to the service and the list, and a load is saved again. A failed load
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the previous list; a service with no playlist counts as the same.
                boolean sameAsCurrent =
                        (audioService != null &&
                         (audioService.getPlaylist() == null ||
                          audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio292424_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;        // Use the repeat and shuffle modes that
                    playlist.shuffleMode = shuffleMode;      // the user set, rather than the built-in ones.

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded playlist is written back, so the stored copy carries the modes just
                    // applied.
                    savePlaylist();

                    if(sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused player on this list starts the time blinking again, as
                    // onServiceConnected does.
                    if(audioService != null &&
                       isPlayingCurrentPlaylist() &&
                       audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                expandPlaylist();
            }
            else if("com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                boolean sameAsCurrent =
                        (audioService != null &&
                         (audioService.getPlaylist() == null ||
                          audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio292424_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;        // Use the repeat and shuffle modes that
                    playlist.shuffleMode = shuffleMode;      // the user set, rather than the built-in ones.

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Unlike a load, an expansion is not saved here, as SAVE_AFTER_EXPANDING asks
                    // the manager to save it.
                    if(sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            }
            else if(!"com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.jalrizo.bngjtdgjjdnme.Audio292424.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING leads to any
                    // action.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch(status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }
}
