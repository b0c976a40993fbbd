/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls. Playback is handed to a bound AudioService through start intents,
 * and track caching to a bound AudioCacheService. The playlist comes either straight from resource
 * arrays or, when those arrays need expanding, from Audio292482_PlaylistManager, which loads,
 * expands and saves it and reports back through broadcasts; those broadcasts replace the playlist
 * field, sync it to the service and redraw the list. onStart binds both services and registers
 * four receivers, and onStop undoes each step, so the receivers only hear broadcasts between those
 * two calls. Shuffle and repeat modes live in a shared preferences file and are read back on each
 * use, while track info runs as a chain from context menu to progress dialog to background task to
 * info dialog.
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
 * The activity is its own click listener for the control buttons and its own row click and context
 * menu listener for the PlaylistAdapter, which refreshPlaylistView builds by passing this three
 * times.
 */
public class Audio292482
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean analyticsEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; it is only asked whether the
     * parent screen is reachable under the "material" key.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
     * share actions use it for the fallback text when nothing is playing.
     */
    int appLabel = -1;

    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog shows, onPrepareDialog scrolls back to it, and showTrackInfoDialog
     * resets it to 0 so new info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by setTrackInfoText and read by onPrepareDialog,
     * where a null or empty value hides that section's heading, line and text. All six are saved
     * and restored so a recreated dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows. It survives recreation
     * through the saved bundle, so the progress dialog can start the fetch again; it is cleared
     * when the fetch ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; null when no fetch is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewErrorHtml: a live stream whose uri equals this value gets no new
     * metadata request and shows empty info instead. Declared volatile, so a write from another
     * thread is seen by the main thread; it is saved under the "LastBad7Html" key.
     */
    volatile String lastErrorHtml;

    /**
     * The track list and its layout manager; the manager supplies the first fully visible row for
     * saveListPosition and scrolls back to it in refreshPlaylistView.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * it is saved so a recreation knows the dialog was showing.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this activity shows. It is replaced by PlaylistManager broadcasts, or by the
     * service's own playlist object when the service connects with a list that isSameAs this one.
     */
    private Playlist playlist;
    private CacheBinding cacheTracker;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * View references looked up lazily. onStop nulls trackTitleView and seekBar so the next lookup
     * finds the current views, and a null trackTitleView also makes updateSeekBar reload the title
     * from the service.
     */
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text put in the track title view. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should clear the title.
     */
    private String statusText;

    /**
     * Exactly one of these two is visible at a time, chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast reused by showToast, so quick successive mode changes replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors, replaced in onCreate by applyToolbarColors; controlColor tints the active
     * controls and indicatorColor tints shuffle and repeat when they are off.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Background of the music controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    /**
     * Set by playerConnection when binding completes and left null until then, so every use is
     * guarded; onDestroy drops it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceStarted is set before bindService is called, so a second onStart while the bind is
     * still pending does not bind twice; serviceBound is set only by the connection callback, and
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Cache service reference and bind flag; the reference is set when cacheConnection connects
     * and cleared on disconnect or in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and nulls it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The latest cache sync task, kept so a new run or onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refresh menu item, non-null only when onCreateOptionsMenu kept it; startRefreshAnimation and
     * stopRefreshAnimation change its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item; it is true only when the
     * resource arrays hold items that need expanding.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist must go through the PlaylistManager; it gates saving in onStop and
     * reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection plays track 0 and clears it;
     * onCreate starts it false.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    /**
     * Switches for the context menu entries and the toolbar share action; each entry is added, and
     * each choice acted on, only while its switch is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // True while the blinking current time text is hidden
    private boolean timeTextHidden = false;

    /**
     * Handler for the thread that constructs the activity; track info results and error toasts are
     * posted to it so dialog changes run later in that thread's queue.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;

    /**
     * Ringtone choice carried across permission round trips: type 1 is ringtone, 2 notification
     * sound and 3 alarm sound, with the index of the playlist item. -1 means nothing is pending,
     * and every outcome of a request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen can be reached from here.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio292482_activity_title);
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean trackInfoPending;
        int titleRes;
        ViewStub controls;
        Display display;

        // The base class must run first; it sets the content view, so the findViewById calls below
        // can find the layout.
        super.onCreate(savedInstanceState);

        titleRes = R.string.Audio292482_activity_title;
        setToolbarTitle(titleRes);

        // The controls bar is a ViewStub filled with the music_controls layout. NO_ID keeps the
        // inflated root's own id, and the stub is hidden only when inflation returns nothing.
        controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons already found are not looked up again; any control absent from the layout is
        // skipped, and each one present sends its clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Fixed size tells the RecyclerView that row changes do not resize the list itself, so
        // adapter updates skip a full relayout.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appLabel == -1)
        {
            appLabel = AppInfo.getAppNameResId(this);
        }

        // Restoring after recreation: trackInfoPending is true when a fetch was under way or the
        // info dialog was open, and the restored status text is put back into the title view.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        pendingAutoPlay = false;

        // When the manager is idle, the playlist is either fetched through it (expandable arrays)
        // or built here at once from the resource arrays.
        if (!Audio292482_PlaylistManager.isLoadingOrExpanding(this))
        {
            // No playlist is being loaded or expanded
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio292482_track_types,
                    R.array.Audio292482_track_files);
            // Expandable arrays keep the Refresh item and ask the manager to load the saved file.
            // The maximum age passed is 0 when track info was open or being fetched, and otherwise
            // 86400000 ms, the same 24*60*60*1000 value onRestart passes.
            if (playlistExpandable)
            {
                // There are items in the arrays that still need to be expanded
                needRefreshAction = true;
                // Attempt to load the saved playlist
                long interval = (showingTrackInfo || trackInfoPending) ? 0 : 86400000;
                loadPlaylist(interval);
            }
            else
            {
                // Create playlist (no need for playlist manager)
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292482/playlist_775021_703316_292482";
                Playlist.PlaylistExpander withTracks = expander.withResources(this,
                        R.array.Audio292482_track_files,
                        R.array.Audio292482_track_titles,
                        R.array.Audio292482_track_descriptions,
                        R.array.Audio292482_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.className = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy loading or expanding: on a fresh start the Refresh item decision
            // is made here, while after recreation the flags restored from the bundle stand. The
            // result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null)
            {
                // Determine if the playlist can be expanded when refreshed
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio292482_track_types,
                        R.array.Audio292482_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu may not exist yet, in which case startRefreshAnimation only sets
            // refreshSpinning and onCreateOptionsMenu starts the spinner later.
            if (Audio292482_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            screenRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the control color from the toolbar theme;
        // onToolbarSwatchReady later applies swatch colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DialogID.TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills its
                // fields and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Clearing the flag keeps onSaveInstanceState from recording the
                                // dialog as open, so a recreation does not show it again.
                                showingTrackInfo = false;
                                // The next track's info gets a fresh dialog.
                                removeDialog(DialogID.TRACK_INFO);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                                removeDialog(DialogID.TRACK_INFO);
                            }
                        })
                        .create();
                break;

            case DialogID.GETTING_TRACK_INFO:
            {
                // Indeterminate progress shown while onPrepareDialog runs the info fetch; the user
                // can cancel it with the back key.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Abandon the background request for track info
                        if (trackInfoTask != null)
                        {
                            // Cancelling the task and clearing the item stops the result from
                            // opening the info dialog and stops a recreation from fetching again.
                            // With no task running, cancel only dismisses the dialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DialogID.GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the Share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is set in onCreate only when the resource arrays hold items that still
        // need expanding.
        if (needRefreshAction)
        {
            // There are items that need to be expanded; keep the Refresh action.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts spinning now that the item is
            // available.
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // No refresh is required so remove this menu item entirely.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the app's shuffle and repeat modes.
        int id;
        SubMenu sub;
        // Checks the submenu entry that matches the stored shuffle mode: SEQUENTIAL checks "off",
        // any other mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            sub = item.getSubMenu();
            if (sub != null)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;

                item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        // Checks the repeat submenu entry for the stored mode; OFF and any unknown mode check the
        // "off" entry.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int id = item.getItemId();
        switch (id)
        {
            // This entry only tells the user that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
            {
                // Builds the share text. When the service has a track, its now-playing text is
                // used unless it is empty or equals the no_track string, and a remote item's uri
                // is added after a space. Without a track the current playlist item is described
                // instead, and an empty result falls back to the listening_to text with the app
                // name. For example, a remote stream with now-playing text "Song A" shares
                // "listening_to(Song A)" followed by a space and the stream uri.
                String shareText;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                        nowPlaying = this.getString(R.string.listening_to, title);

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                if (nowPlaying.length() == 0)
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, appLabel));
                else
                    shareText = nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    // Commands go to the service as start intents carrying its own action name,
                    // addressed to the service's class.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView scrolls back to the same
                // row when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle entries apply the mode and then leave handled false, so the base class
            // also sees the selection.
            case R.id.shuffle_mode_off:
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;
            // Repeat entries act only when a playlist exists; otherwise the selection passes to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                }
                else
                    handled = false;
                break;

            default:
                handled = false;
                break;

        }

        // The base class is called only for selections not fully handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands this activity's playlist to the service and asks it to start at the
                // playlist's current index, or 0 when there is no playlist, with player type 0.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the selected row in the local playlist moves and the list is
                // redrawn; nothing starts playing.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Toggle current repeat mode (1 of 3)
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indices are ignored; a valid click plays that row.
        if (index >= 0)
        {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses the category as its group id and the track index as its item id, so
        // onContextItemSelected recovers both. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem ai = playlist.getItem(index);
            if (ai != null)
            {
                menu.setHeaderTitle(ai.title);

                menu.add(ContextMenuCategory.TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with telephony; the notification, alarm
            // and share entries depend only on their switches.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(ContextMenuCategory.SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(ContextMenuCategory.SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(ContextMenuCategory.SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(ContextMenuCategory.SHARE_NOW_PLAYING, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem ai;
        boolean handled = true;

        int id = item.getItemId();

        // The item id carries the track index; -1 is not a track, so the base class handles it.
        if (id != -1)
        {
            Intent playIntent;

            switch (item.getGroupId())
            {
                // Each sound choice first needs the write-settings permission. With it, the
                // storage step runs at once; without it, the settings screen is requested and
                // onActivityResult continues the flow. The codes 1, 2 and 3 select ringtone,
                // notification or alarm sound.
                case ContextMenuCategory.SET_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // Prompt to set ringtone
                            requestStoragePermissionAndSet(1, id);
                        }
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;

                case ContextMenuCategory.SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // Prompt to set notification sound
                            requestStoragePermissionAndSet(2, id);
                        }
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;

                case ContextMenuCategory.SET_ALARM_SOUND:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // Prompt to set alarm sound
                            requestStoragePermissionAndSet(3, id);
                        }
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;

                case ContextMenuCategory.SHARE_NOW_PLAYING:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        String shareText;
                        // Shares the chosen row's description, not the current track's, falling
                        // back to the app name text when the description is empty.
                        if (playlist != null)
                        {
                            ai = playlist.getItem(id);
                            if (ai != null)
                            {
                                String nowPlaying = describeNowPlaying(ai);
                                if (nowPlaying.length() == 0)
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, appLabel));
                                else
                                    shareText = nowPlaying;

                                // Create the Intent and start it
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case ContextMenuCategory.TRACK_INFO:
                    // Only stores the item and shows the progress dialog; onPrepareDialog for that
                    // dialog starts the actual fetch.
                    if (playlist != null)
                    {
                        ai = playlist.getItem(id);
                        if (ai != null)
                        {
                            ai.type.isLiveStream();
                            gettingTrackInfoItem = ai;
                            showDialog(DialogID.GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case ContextMenuCategory.DOWNLOAD_TRACK:
                    // Downloads only downloadable, non-live items. A bound cache service is called
                    // directly; otherwise the cache service is started with a DOWNLOAD intent
                    // carrying the uri and the autoplay flag.
                    if (playlist != null)
                    {
                        ai = playlist.getItem(id);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(ai.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case ContextMenuCategory.DOWNLOAD_TRACK_NO_AUTOPLAY:
                    if (playlist != null)
                    {
                        ai = playlist.getItem(id);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(ai.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case ContextMenuCategory.CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; when it is not connected, nothing
                    // happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        ai = playlist.getItem(id);
                        if (ai != null)
                        {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;

                // Both play entries start the chosen row at once through playTrack.
                case ContextMenuCategory.PLAY_TRACK:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case ContextMenuCategory.PLAY_NEXT:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case ContextMenuCategory.PAUSE_TRACK:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track, so a menu on another row does nothing.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            // Pause the item which the menu item represents
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                case ContextMenuCategory.STOP_TRACK:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            // Stop the player which the menu item represents
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                case ContextMenuCategory.RESTART_TRACK:
                    // When the row is the service's current track, the player seeks to 0 and its
                    // cached progress resets; for any other row only the cached progress resets,
                    // which needs the cache service. The list is redrawn only if something was
                    // reset.
                    if (audioService != null && playlist != null)
                    {
                        boolean recued = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Rewind the item which the menu item represents
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            recued = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            recued = true;
                        }
                        if (recued)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case ContextMenuCategory.DELETE_TRACK:
                    // Deletes the cached file through the bound service, or by starting the cache
                    // service with a DELETE intent when not bound.
                    if (playlist != null)
                    {
                        ai = playlist.getItem(id);
                        if (ai != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(ai.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // Static constants for use with onContextItemSelected()
    private class ContextMenuCategory
    {
        /**
         * Used as context menu group ids. The literal codes 1, 2 and 3 that onContextItemSelected
         * passes for the three sound choices equal the values of these first three constants.
         */
        public static final int SET_RINGTONE = 1;
        public static final int SET_NOTIFICATION_SOUND = 2;
        public static final int SET_ALARM_SOUND = 3;
        public static final int SHARE_NOW_PLAYING = 4;
        public static final int TRACK_INFO = 6;
        public static final int DOWNLOAD_TRACK = 11;
        public static final int DOWNLOAD_TRACK_NO_AUTOPLAY = 12;
        public static final int CANCEL_DOWNLOAD = 13;
        public static final int PLAY_TRACK = 14;
        public static final int PLAY_NEXT = 15;
        public static final int PAUSE_TRACK = 16;
        public static final int STOP_TRACK = 17;
        public static final int RESTART_TRACK = 18;
        public static final int DELETE_TRACK = 19;
    }

    // Static constants for use with showDialog(), onCreateDialog(), onPrepareDialog() etc.
    protected class DialogID
    {
        /**
         * Ids passed to showDialog and routed by onCreateDialog and onPrepareDialog.
         */
        public static final int TRACK_INFO = 2;
        public static final int GETTING_TRACK_INFO = 3;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen. On return, a pending
        // choice continues to the storage step if writing is now allowed; otherwise the choice is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                    requestStoragePermissionAndSet(pendingRingtoneType, pendingItemIndex);
            }
            else
            {
                // Clear the pending info
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is pending, so onCreate sees null afterwards and
        // does not restart the fetch.
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise no offset is saved
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        // After using another activity, check if the playlist should be
        // expanded again or reloaded.
        super.onRestart();

        // Only playlists that go through the manager are refreshed. EXPANDED status expands again,
        // SAVED status reloads with a one-day maximum age, and any other status leaves the
        // playlist as it is.
        if (playlistExpandable)
        {
            PlaylistStatus status;
            AdHelper.refresh();
            status = Audio292482_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // The current playlist should be expanded (and saved)
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // The current playlist may be loaded from a file
                long interval = 24 * 60 * 60 * 1000;
                loadPlaylist(interval);
            }
        }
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

        // Saves the first visible row so refreshPlaylistView can scroll back to it later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the stored player type each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0; playerConnection finishes
        // the setup when the service connects.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;

            Intent bindIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, text, position, track and error broadcasts, which
        // AudioServiceReceiver acts on only while this playlist is the one playing.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The manager reports load, save, expand and error outcomes through these actions;
        // PlaylistManagerReceiver applies them.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service keeps each track's cache state. cacheBound is set before binding, as
        // serviceStarted is for the player; onStop clears it after unbinding.
        if (!cacheBound)
        {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Any change in a track's download state redraws the rows.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Refreshes the controls from the service reference held now; playerConnection refreshes
        // them again once binding completes.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        // Unbind from the audio service and unregister the receivers.
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Audio292482_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save the current playlist
            savePlaylist();
        }

        // The sync task reads the activity's service references, which are released below, so it
        // is cancelled first.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player connection starts the blinking again while paused.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cache reference is dropped together with the binding, so startCacheSyncTask does
        // nothing until the next connection.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        trackTitleView = null;
        seekBar = null;

        // The spinner stops here; the manager's later broadcast is not received while the receiver
        // is unregistered.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no background swatch; the foreground color goes to applyToolbarColors, where -1
        // means theme colors.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels a fetch still running so its result does not reach this destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DialogID.TRACK_INFO)
        {
            // Runs each time the info dialog is shown. Sections with no text lose their heading,
            // divider line and text; sections with text show all three.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Show available track info
                TextView textView;
                View header, line;

                // An empty title shows the track_has_no_title text instead of leaving the field
                // blank.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(this.getString(R.string.track_has_no_title));
                }

                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        ScrollView scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null)
                        {
                            final ScrollView end = scrollView;
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content, when the target offset exists.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    end.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DialogID.GETTING_TRACK_INFO)
        {
            // Starts a fetch matched to the item type each time the progress dialog is prepared:
            // stream metadata for live streams, asset metadata for bundled files, and URL metadata
            // for everything else.
            final AudioItem ai = gettingTrackInfoItem;
            if (ai != null)
            {
                if (ai.type.isLiveStream())
                {
                    // A live stream whose uri equals lastErrorHtml gets no new connection and
                    // shows empty info at once.
                    if (isNewErrorHtml(ai.uri))
                    {
                        gettingTrackInfoItem = ai;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio292482_StreamInfoListener(this, ai));
                        trackInfoTask = task;
                        task.execute(ai.uri);
                    }
                    else
                    {
                        // Do not open the connection again for the url that failed last
                        showTrackInfoDialog(ai, StreamInfo.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = ai;
                    TrackInfoCallback listener = new Audio292482_TrackInfoCallback(this, ai);
                    if (ai.isAsset())
                    {
                        // Load metadata from asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist folder when one is set;
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String source = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                source = folder + "/" + source;
                            AssetFileDescriptor afd = getAssets().openFd(source);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // fallback is posted to the handler, so it runs after this preparation
                            // returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio292482_TrackInfoFallback(this, ai));
                            }
                        }
                    }
                    else
                    {
                        // Load metadata from URL
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(ai.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no item to fetch, the progress dialog is removed, with a toast. Posting
                    // defers the removal until the current showDialog call has returned.
                    handler.post(new Audio292482_TrackInfoErrorToast(this));
                }
            }
        }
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
        gettingTrackInfoItem = null;
    }

    /**
     * Called when a fetch finishes. The fetch state is cleared at once; the dialog swap is posted
     * so it runs on the handler's thread after the caller returns, removing the progress dialog
     * before showing the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo trackInfo)
    {
        // Clear these member variables which identified the item and
        // tracked its progress via a background task.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DialogID.GETTING_TRACK_INFO);
                    setTrackInfoText(item, trackInfo);
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(DialogID.TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfoText(AudioItem item, StreamInfo trackInfo)
    {
        // A null value and the object StreamInfo.empty() returns both mean no info; the second
        // test compares references.
        if (trackInfo != null && trackInfo != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            StringBuilder sb;
            String onlineStatus;

            // A song title is placed under the item title after a blank line: item "Radio X" with
            // song "Tune" becomes "Radio X", two line separators, then "Tune".
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Populate all shoutcast related fields
            int status = trackInfo.online;
            // Any non-zero online value counts as online; the listener counts and bitrate follow,
            // one per line.
            if (status != 0)
                onlineStatus = this.getString(R.string.metadata_status_online);
            else
                onlineStatus = this.getString(R.string.metadata_status_offline);
            sb = new StringBuilder();
            sb.append(onlineStatus);
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            sb.append(lineSeparator);
            sb.append(this.getString(R.string.metadata_bitrate, trackInfo.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied, so onPrepareDialog hides those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        // Asks the manager to load the saved JSON file if it is no older than the given age. The
        // outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
        // expand instead.
        Intent serviceIntent = new Intent(
                "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.action.LOAD",
                null,
                this,
                Audio292482_PlaylistManager.class);
        serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292482_playlist.json");
        serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(serviceIntent);
    }

    private void expandPlaylist()
    {
        // Builds an empty playlist carrying the path, the stored modes and this class name, stored
        // in the manager as the one to expand, and passes the resource array ids as extras. The
        // manager saves after expanding, so PLAYLIST_EXPANDED needs no extra save here.
        Intent serviceIntent = new Intent(
                "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio292482_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292482/playlist_775021_703316_292482";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio292482_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292482_track_files);
        serviceIntent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292482_track_titles);
        serviceIntent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292482_track_descriptions);
        serviceIntent.putExtra(
                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292482_track_types);
        serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292482_playlist.json");
        serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        // The playlist is handed over through the manager's static setter, and the same file name
        // as loadPlaylist is used so the next load reads it.
        Intent serviceIntent = new Intent(
                "com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.action.SAVE",
                null,
                this,
                Audio292482_PlaylistManager.class);
        serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292482_playlist.json");
        Audio292482_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void refreshPlaylistView()
    {
        int top;
        boolean play;
        boolean playing;

        if (trackList == null)
            return;

        // The adapter is created once with this activity as all three listeners; later calls only
        // give it the new playlist.
        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292482));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the row saved by saveListPosition, or to the top when none was saved.
            top = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(top);
        }

        // The new playlist's rows get their cache states.
        startCacheSyncTask();

        // Pending autoplay starts track 0 when the service is stopped, or when it is paused on a
        // different playlist; a service paused on this playlist stays paused.
        if (pendingAutoPlay && playlist != null && audioService != null)
        {
            playing = playlist.isSameAs(audioService.getPlaylist());

            play = audioService.isStopped();
            if (!play && (audioService.isPaused() && !playing))
                play = true;
            if (play)
            {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track where possible.
    private void syncPlaylist(Playlist newPlaylist)
    {
        // When the service's list does not match the local playlist but is the same list, the new
        // copy's current index is set to the track the service is playing. The service's own index
        // is used when it points at that track; otherwise the track is found by item and then by
        // uri, and -1 leaves the index unchanged. A service list that is a different list returns
        // early, so nothing is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's player state before replacing the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isCachedFile(AudioCacheService cacheService, String uri)
    {
        // True only with a cache service, a non-empty uri and an existing file at the path the
        // service gives for that uri.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = false;

        // Callers use this to choose between driving the service and only moving the local
        // selection; it is false whenever either object is missing.
        if (audioService != null && playlist != null)
        {
            // The playlist object in the audio service should match the
            // playlist object used in this activity
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }

        return isPlaying;
    }

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Start the progress animation immediately.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            // Note the desired state until the menu is ready.
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // A null action view brings back the icon; clearing refreshSpinning keeps a later
            // onCreateOptionsMenu from starting the spinner again.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    private void saveListPosition()
    {
        int top;
        SharedPreferences prefs;

        if (layoutManager != null)
        {
            // Save the list position and the player state.
            top = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top is stored instead.
            if (top == -1)
                top = 0;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Stores the row, the playlist's player state name and its current index; commit
                // writes synchronously before returning.
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", top);
                    if (playlist != null)
                    {
                        if (playlist.playerState != null)
                            editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
    {
        if (playlist != null)
        {
            // The local playlist is reshuffled each time SHUFFLE is chosen.
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            // The service's list is shuffled only when its order differs from the local one; when
            // both are the same object it has just been shuffled and is not shuffled twice.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(playlistMode);

        // Save the mode to shared preferences so that other activities
        // can use the new state.
        SharedPreferences sp = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Menu selections pass a null message, so only the indicator buttons show a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service and the local playlist both take the mode, so the next track follows it
        // whether or not this list is playing.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save the mode to shared preferences so that other activities
        // can use the new state.
        SharedPreferences sp = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and reused with new text on later calls.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (playlistMode)
            {
                // SHUFFLE tints the button with the active control color; SEQUENTIAL and any other
                // mode reset the icon and use the inactive indicator color.
                case SHUFFLE:
                    shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            switch (repeatMode)
            {
                // ONE_TRACK shows the repeat-one icon, ALL_TRACKS the repeat icon in the active
                // color, and OFF or any other mode the repeat icon in the inactive color.
                case ONE_TRACK:
                    // Set the "repeat current song" image
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // Set the "repeat all songs" image
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    // Set the "repeat off" image
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sp = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        // The stored name is parsed with valueOf, which throws for a name that is not a
        // ShuffleMode constant; a missing key gives SEQUENTIAL. The playlist and service fallbacks
        // apply only when the preferences object is null.
        if (sp != null)
            playlistMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        // Same rule as getShuffleMode: a missing key gives OFF, and the fallbacks apply only when
        // the preferences object is null.
        if (sp != null)
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void updateSeekBar()
    {
        // The seek bar is enabled only while the service is playing this playlist; its maximum is
        // the track duration in milliseconds.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Set the max position (duration).
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        // Refresh the title text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 shows 0 and "0:00"; otherwise the bar and the time text
                    // both follow the position.
                    if (position != -1)
                    {
                        // Set up the progress bar state.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set up the total time text.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // While playing, progressUpdater starts a one-second refresh that keeps
                    // rescheduling itself.
                    if (audioService.isPlaying())
                    {
                        // Schedule an update for the progress bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Listen for updates to the progress bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service is playing this
                        // playlist; the time text follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                // Seek to the correct position in the stream.
                                audioService.seekTo(progress);
                            }

                            // Update the position indicator.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean enablePause)
    {
        // Either the play button or the pause button is shown.
        boolean hopeToPlay = enablePause && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (hopeToPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (hopeToPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking()
    {
        // Blink the current time text.
        if (blinkTimer != null)
        {
            // The blink timer toggles the time text through its runnable until stopped.
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Stop blinking and leave the current time text visible.
        if (blinkTimer != null && currentTimeView != null)
        {
            // Stopping needs the time view, so the text is left visible rather than hidden halfway
            // through a blink.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Reset the progress bar to 0
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        // Reset the current time text to 0:00.
        setCurrentTimeText("0:00");
    }

    private boolean isNewErrorHtml(String uri)
    {
        // A null uri is never new. With lastErrorHtml null, any non-null uri is new; a uri equal
        // to lastErrorHtml is not.
        boolean isNewErrorHtml = false;

        if (uri != null)
        {
            if (!uri.equals(lastErrorHtml))
            {
                // The uri differs from the uri that failed last
                isNewErrorHtml = true;
            }
        }

        return isNewErrorHtml;
    }

    private String getRingtoneTypeName(int type)
    {
        String name;
        // Maps a RingtoneManager type to its display name for error toasts; any other type throws.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                // Set up as the phone ringtone.
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                // Set up as the device notification sound.
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                // Set up as the device alarm sound.
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        // The choice is stored before the dialog so onActivityResult can resume it after the
        // settings screen returns.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        String request = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // User agreed to grant permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system screen that grants this package write-settings access,
                        // with request code 50 so onActivityResult recognizes the return.
                        intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                        Audio292482.this.startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear the pending info
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear the pending info
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(request, listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Before Android M the permission is granted at install, so writing is assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void requestStoragePermissionAndSet(int ringtoneType, int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        // Determine if the app already has permission to access the file system
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The request code equals the ringtone type, so onRequestPermissionsResult can map codes
        // 1, 2 and 3 back to ringtone, notification and alarm.
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user before requesting the permission.
                String request = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed to grant permission
                                ActivityCompat.requestPermissions(Audio292482.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending info
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear the pending info
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(request, listener, cancelListener);
            }
            else
            {
                // No explanation is needed; request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Permission has already been granted; so, set the item...
            switch (ringtoneType)
            {
                case 1:
                    // Set up as the phone ringtone.
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Set up as the device notification sound.
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Set up as the device alarm sound.
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending info
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(
            String request,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // One listener serves both buttons; onClick tells them apart by the which value.
        builder.setMessage(request)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array, as for an interrupted request, counts as denial; a grant
                // sets the item saved in pendingItemIndex.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending info
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    private void setRingtoneFromItem(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // and nothing is started.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem ai = null;
            if (playlist.isValidIndex(index))
            {
                ai = playlist.getItem(index);
            }
            if (ai != null)
            {
                // Live streams cannot become sounds, and the phone ringtone is refused on devices
                // without telephony; other cases start SetRingtoneService with the item, the
                // playlist folder and the type.
                if (ai.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    // Display a message on the Wifi-only device
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Set up the ringtone on an intent service ...
                    Intent serviceIntent = new Intent(
                            this,
                            SetRingtoneService.class);
                    serviceIntent.putExtra(
                            "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM",
                            ai);
                    serviceIntent.putExtra(
                            "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra(
                            "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(serviceIntent);
                }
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
    }

    private boolean hasTelephony()
    {
        // Find out if device is a phone or not
        // (assumes it's a phone if the telephony service is unavailable)
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getAnalyticsEventName()
    {
        // Lower-casing "Audio" gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // Select the played item
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item is looked up through the adapter; without an adapter item or a connected
        // service nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(index);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Nulling the title view makes updateSeekBar reload the title from the service.
            trackTitleView = null;
            // When not bound, the play intent itself is used to bind, and the connection callback
            // refreshes the controls; when bound, they are refreshed now.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even when the title view is absent, so it can be saved and compared
        // later.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private String describeNowPlaying(final AudioItem ai)
    {
        String trackDescription = "";
        if (ai != null)
        {
            boolean remoteAudio;
            String title = ai.title;
            // Builds "title (album, artist, year)" from the parts present: title "Song", album
            // "Best" and year "1999" gives "Song (Best, 1999)". A remote item adds its uri after a
            // space; with no title, the uri alone is used. The result is wrapped in the
            // listening_to string.
            if (title != null && title.length() > 0)
            {
                // Use title, maybe other info too.
                trackDescription = title;

                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Append album, artist, and year...
                    String description = trackDescription + " (";
                    if (hasAlbum)
                    {
                        // Album is present; maybe other info too.
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else
                    {
                        // Album is not present; artist and maybe year too.
                        if (hasArtist)
                        {
                            description += artist;
                            if (hasYear)
                            {
                                description += ", " + year;
                            }
                        }
                        else
                        {
                            // Artist is not present; year only.
                            if (hasYear)
                            {
                                description += year;
                            }
                        }
                    }

                    // Close the matching parenthesis
                    trackDescription = description + ")";
                }

                remoteAudio = ai.isRemote();
                if (remoteAudio)
                {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += ai.uri;
                }
            }
            else if ((title = ai.uri) != null && title.length() > 0)
            {
                // Use uri.
                trackDescription = ai.uri;
            }
        }
        return this.getString(R.string.listening_to, trackDescription);
    }

    private void setCurrentTimeText(String text)
    {
        // The time views are looked up on first use and cached.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void applyToolbarColors(final int swatchColor)
    {
        int themeResId;
        ImageView buttonView;
        TextView textView;

        // -1 means take the toolbar theme's text color; if the theme cannot be resolved,
        // controlColor keeps its previous value.
        if (swatchColor == -1)
        {
            // Determine the color used by default for buttons and indicators
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            controlColor = swatchColor;
        }

        // The indicator color starts equal to the control color and becomes the theme's inactive
        // version of it when the theme resolves.
        indicatorColor = controlColor;
        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }

        // Play, pause, previous, next and the time texts get the control color; shuffle and repeat
        // start with the inactive color until their update methods retint them.
        buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null)
        {
            buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null)
        {
            buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null)
        {
            buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null)
        {
            buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
        {
            buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null)
        {
            buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
    }

    // Bind the activity to the audio service.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // The binder carries a reference to the service object. The seek bar is refreshed, and a
        // paused player restarts the time blink that onStop stopped.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list that isSameAs this one becomes the shared
                // playlist object and adapter source. An empty service gets this playlist, and a
                // service holding another list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service already has a playlist; use it if it matches this one.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service does not have a playlist yet; provide it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are refreshed here because the service's mode is only known once it is
            // connected.
            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    // Bind the activity to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the service object.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.queueLoad("Audio292482_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The binding stays until onStop unbinds it; the service reference goes.
            audioCacheService = null;
            cacheTracker = null;
        }
    };

    // Toggles the visibility of the current time text while blinking.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Flips visibility on each run; nothing changes while the time view has not been looked
        // up.
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeTextHidden)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeTextHidden = !timeTextHidden;
            }
        }
    });

    // Periodically refresh the seek bar progress.
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the bar and time text from the service position, showing "0:00" for -1, and
        // reposts itself a second later only while still playing, so the chain ends when playback
        // stops.
        public void run()
        {
            int millisecondsPlayed;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    millisecondsPlayed = audioService.getPosition();
                    if (millisecondsPlayed != -1)
                    {
                        seekBar.setProgress(millisecondsPlayed);
                        setCurrentTimeText(TimeFormatter.format(millisecondsPlayed));
                    }
                    else
                    {
                        seekBar.setProgress(millisecondsPlayed);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Recheck the progress bar in another second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs on a background thread and reads the activity's playlist and service fields directly;
     * cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio292482 activity;

        CacheSyncTask(Audio292482 activity)
        {
            this.activity = activity;
        }

        /**
         * Without a player, items marked finished whose file is missing, or whose cache is
         * disabled, are unmarked. With a player, queued items start downloading when allowed,
         * stale PLAYING or STREAMING rows become STOPPED, and the service's current item gets
         * PLAYING, STREAMING or PAUSED. For example, row 2 still marked PLAYING while row 3 plays
         * becomes STOPPED, row 3 becomes PLAYING, and the result is true.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean isPlaylistCurrent;
            AudioItem ai, live;
            String uri;
            boolean isPlaying, updatedCache;
            CacheItem.CacheState cacheState;
            int n, count;
            Boolean result;

            updatedCache = false;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if (activity.playlist == null || cacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = cacheService;
                }
            }
            else
            {
                boolean canUseCache = NetworkUtils.isCacheEnabled();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (audioService == null)
                {
                    count = activity.playlist.size();
                    for (n = 0; n < count && !isCancelled(); ++n)
                    {
                        ai = activity.playlist.getItem(n);
                        if (ai != null)
                        {
                            uri = ai.uri;
                            if (cacheService.contains(uri)
                                    && cacheService.getItem(uri).finished
                                    && !(canUseCache && activity.isCachedFile(cacheService, uri)))
                            {
                                cacheService.setFinished(uri, false);
                                updatedCache = true;
                            }
                        }
                    }
                }
                else
                {
                    isPlaylistCurrent = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, items are compared with AudioItem.empty()
                    // rather than with the service's current item.
                    live = isPlaylistCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (n = 0; n < count && !isCancelled(); ++n)
                    {
                        ai = activity.playlist.getItem(n);
                        if (ai != null)
                        {
                            uri = ai.uri;
                            isPlaying = AudioItem.areSame(ai, live);

                            if (cacheService.contains(uri))
                            {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.finished && !(canUseCache && activity.isCachedFile(cacheService, uri)))
                                {
                                    cacheService.setFinished(uri, false);
                                    updatedCache = true;
                                }
                                cacheState = item.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream())
                                    {
                                        cacheService.download(ai.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistCurrent || !isPlaying))
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatedCache = true;
                                }
                            }
                            if (isPlaylistCurrent && isPlaying)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (!audioService.isStreaming())
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    updatedCache = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result indicates if the list should be refreshed or not
            result = new Boolean(updatedCache);
            return result;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the run changed something and was not cancelled by a newer
         * run.
         */
        @Override
        protected void onPostExecute(Object value)
        {
            Boolean result;
            RecyclerView.Adapter adapter;

            result = (Boolean) value;
            if (!isCancelled() && result == true && activity.trackList != null)
            {
                adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Updates the player controls when the audio service reports changes.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
                {
                    // Audio service's state changed...
                    String result = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a missing or unknown
                    // name is ignored.
                    AudioService.PlaybackState state;
                    try
                    {
                        // valueOf throws on null or an unknown name, and the broadcast is then
                        // dropped.
                        state = AudioService.PlaybackState.valueOf(result);
                    }
                    catch (RuntimeException e)
                    {
                        return;
                    }
                    switch (state)
                    {
                        // Preparing shows the service's title and the pause button, stops blinking
                        // and resets the position for the new item.
                        case Preparing:
                            // Show the title of the track in the audio service
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            // Reset the progress indicator to zero for a new item
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // After a stop the no_track message stays visible; any other title is
                            // cleared.
                            if (statusText == null || statusText.equals(Audio292482.this.getString(R.string.no_track)))
                            {
                                // Leave the message visible.
                            }
                            else
                            {
                                // Remove the status message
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
                            // Blink the current time while paused
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Each state change redraws the rows and reruns the cache sync so the current
                    // track's row follows the player.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    // The current track's row follows the player's state.
                    startCacheSyncTask();
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // Update the seek bar with the new position (in milliseconds).
                        int millisecondsPlayed = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(millisecondsPlayed);
                        setCurrentTimeText(TimeFormatter.format(millisecondsPlayed));
                    }
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String result = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string; real text arriving after the player
                    // stopped clears the title instead of showing stale text.
                    if (result == null || result.length() == 0)
                    {
                        result = Audio292482.this.getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(Audio292482.this.getString(R.string.no_track)))
                    {
                        // The player has already stopped; clear the message.
                        result = "";
                    }
                    setTrackTitle(result);
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
                {
                    // Show the error message reported by the audio service
                    String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            PlaylistStatus status;

            if ("com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: the service gets the new list when it has
                // none or holds the old playlist.
                boolean applyPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The stored modes override those saved in the loaded file, so the user's latest
                // choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio292482_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    // The merged playlist is saved again so the file carries the current modes.
                    savePlaylist();
                    if (applyPlaylist)
                    {
                        // Provide loaded items to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        // A service paused on this playlist resumes the time blink.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Attempt to create and expand the playlist...
                expandPlaylist();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same merge as PLAYLIST_LOADED, without the save because the manager saves after
                // expanding; the spinner stops even when no playlist came back.
                boolean applyPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio292482_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    if (applyPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292482.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText shadows the field, so the track title is untouched; only
                // ERROR_EXPANDING changes anything, by stopping the spinner.
                String statusText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Stop spinning the "Refresh" image.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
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

            // Both ringtone outcomes are received without any change to the screen.
            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: the rows show it.
            if (trackList != null)
            {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask()
    {
        // Needs both a playlist and the cache service; it is started from refreshPlaylistView and
        // from cacheConnection, so whichever arrives second runs it.
        if (playlist == null || audioCacheService == null)
            return;
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask(this);
        cacheSyncTask.execute();
    }

}
