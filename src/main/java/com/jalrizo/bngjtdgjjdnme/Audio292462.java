package com.jalrizo.bngjtdgjjdnme;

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
 * Serves as its own click listener for the control buttons and as the row-click and
 * row-context-menu listener that refreshAdapter hands to the PlaylistAdapter, so all those
 * callbacks run against this instance's playlist and service fields.
 */
public class Audio292462
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Option-menu ids held in constants; onOptionsItemSelected compares the selected id against
     * them in an if-chain, and onPrepareOptionsMenu uses them to find the submenu entry to check.
     */
    private static final int MENU_REPEAT_MODE_OFF = R.id.repeat_mode_off;
    private static final int MENU_REPEAT_MODE_SINGLE = R.id.repeat_mode_single;
    private static final int MENU_REPEAT_MODE_ALL = R.id.repeat_mode_all;
    private static final int MENU_SHUFFLE_MODE_OFF = R.id.shuffle_mode_off;
    private static final int MENU_SHUFFLE_MODE_ON = R.id.shuffle_mode_on;
    private static final int MENU_GO_TO_CURRENT_TRACK = R.id.goto_current_track;
    private static final int MENU_REFRESH = R.id.refresh;
    private static final int MENU_STOP = R.id.stop;
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of the activity; isParentReachable queries
     * it with the key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 marks the id as not yet looked up; onCreate fills it once, and the share paths pass it to
     * AppInfo.getAppName when no track text is available.
     */
    int appNameResId = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification sound, 3 alarm) and pendingTrackIndex carry a
     * system-sound request across the confirm dialogs, the system permission prompt and the
     * write-settings screen; -1 in either means nothing is pending, and each outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart; the STREAM value set in the
     * constructor only holds until then.
     */
    private PlayerType playerType;
    /**
     * The activity's own list. It is replaced wholesale when the manager reports a load or
     * expansion, and after onServiceConnected finds a matching list in the service it becomes the
     * very object the service holds.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    private int toolbarColor;
    /**
     * bindRequested stays true from bindService until onStop unbinds, so onStart does not bind a
     * second time while the connection callback is still pending; serviceBound only turns true
     * inside that callback.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Last text given to setTitleText, kept even when the title view is missing; it is saved with
     * the instance state and reapplied in onCreate, and the Stopped and now-playing handlers
     * compare it with the no-track string.
     */
    private String statusText;
    private boolean shareOptionEnabled;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the first place that has both a playlist and a connected service starts track 0
     * and then clears it; onCreate starts it as false.
     */
    private boolean pendingRefresh;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * State for the next blinker tick: true means the next tick shows the current-time view.
     */
    private boolean blinkOn;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * True when the tracks need expanding through the playlist manager; it decides whether
     * onCreate loads the saved list, onRestart reloads it and onStop saves it.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; dialog work
     * from the track-info paths is routed through it.
     */
    private final Handler handler;
    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    /**
     * Set before the cache bind is requested rather than when it completes, so it means requested
     * or connected; onStop uses it to decide whether to unbind, while cacheService is the field
     * that shows a live connection.
     */
    private boolean cacheConnected;
    private CacheBinding pendingCache;
    private CacheSyncTask cacheSyncTask;
    private int lastRotation;
    /**
     * Contents of the track info dialog (id 2): filled by fillTrackInfo, rendered by
     * onPrepareDialog and saved with the instance state so a recreated dialog shows the same text
     * and scroll position.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched for dialog 3; it is saved under "GettingTrackInfo", so
     * after recreation a non-null value makes onPrepareDialog start the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a track's uri by isNewTrackInfo and carried across recreation under the bundle
     * key "LastBad7Html"; volatile makes each write visible to reads on other threads.
     */
    volatile String lastInfoKey;
    private BlinkTimer blinker;
    /**
     * Self-rescheduling seek-bar refresh: each run reads the position and posts itself again after
     * 1000 ms only while the service reports playing, so the loop ends on its own once playback
     * stops and updateSeekBar has to start it again.
     */
    private Runnable progressUpdater;

    /**
     * Runs before onCreate, so it touches no views; it only sets defaults and builds the
     * callbacks, which look views up lazily when they run.
     */
    public Audio292462()
    {
        playerType = PlayerType.STREAM;
        toast = null;
        // Placeholder tints; applyToolbarTheme in onCreate always replaces secondaryColor, and
        // replaces primaryColor whenever a color is passed or the toolbar theme attribute
        // resolves.
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareOptionEnabled = true;
        blinkOn = false;
        handler = new Handler();
        // -1 until onCreate reads the display rotation.
        lastRotation = -1;
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder)
            {
                // The binder carries the service through serviceRef, so audioService stays
                // null until this callback runs. Every audioService access in this class must
                // allow for that window after bindService.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                // updateSeekBar runs first so the bar, times and buttons reflect the service's
                // state before the playlist reconciliation below.
                updateSeekBar();
                // onStop stops the blinker, so a service that was left paused resumes blinking
                // here when the activity comes back.
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinker();
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases: a matching non-empty service list is adopted so the activity
                    // shows the service's own current index and state; a non-empty but different
                    // service list is left alone, so playback of the other list continues; an
                    // empty or missing service list is replaced with this activity's list. In the
                    // first and last cases autoplay is turned off.
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A refresh queued before the connection existed starts playback from the
                    // first track now that the service is available.
                    if(pendingRefresh)
                    {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
                // The indicators are redrawn from the stored modes, which the service may not
                // share.
                refreshIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName)
            {
                // Only the flag is cleared; the audioService field keeps its last value until
                // onDestroy sets it to null.
                serviceBound = false;
            }

        }
        ;
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder)
            {
                // The cache service is asked to load this screen's cache data file, then the sync
                // task reconciles row states; cacheConnected is already true from onStart, and
                // setting it here restores it after a disconnect and reconnect.
                cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheConnected = true;
                cacheService.queueLoad("Audio292462_cache.dat");
                startCacheSyncTask();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName)
            {
                // Dropping the flag means onStop will not unbind this connection; cacheService
                // itself is not cleared here.
                cacheConnected = false;
                pendingCache = null;
            }

        }
        ;
        // The blinker flashes the current time while paused. INVISIBLE keeps the view's space,
        // so the controls do not shift on each blink.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                // currentTimeView is found lazily by setCurrentTimeText, so early ticks may find
                // no view and do nothing.
                if(currentTimeView != null)
                {
                    // Shows or hides according to the flag, then flips it: starting from false the
                    // tick hides the time and sets true, the next tick shows it and sets false,
                    // and so on.
                    if(blinkOn)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    boolean nextBlinkOn;
                    if(!blinkOn)
                        nextBlinkOn = true;
                    else
                        nextBlinkOn = false;
                    blinkOn = nextBlinkOn;
                }
            }

        }
        );
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                // Returns before rescheduling, so the loop stops if the service reference is gone.
                if(audioService == null)
                    return;
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then reads 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        }
        ;
    }

    /**
     * Fills the dialog fields from an item and optional stream info. With no info, or the object
     * returned by StreamInfo.empty() (compared by reference), only the item title is used and the
     * status block is empty. Otherwise a non-empty song title follows a blank line, e.g. "Station"
     * and "Song" give "Station", two separators, "Song", and the status block lists online state,
     * current and unique listeners, peak, maximum and bitrate on five lines. Artist, album and
     * year are cleared on every call and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        if(streamInfo == null || streamInfo == StreamInfo.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else
        {
            String lineSep = System.getProperty("line.separator");
            if(streamInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            StringBuilder builder = new StringBuilder();
            String status;
            // A non-zero online field counts as online.
            if(streamInfo.online != 0)
                status = getString(R.string.metadata_status_online);
            else
                status = getString(R.string.metadata_status_offline);
            trackInfoShoutcast = builder.append(status).append(lineSep).append(getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)
            })).append(lineSep).append(getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streamInfo.peakListeners)
            })).append(lineSep).append(getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streamInfo.maxListeners)
            })).append(lineSep).append(getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streamInfo.bitrate)
            })).toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Carries the service's current track and player state onto a freshly loaded list, then hands
     * that list to the service. It does nothing without a service or a list. At both call sites
     * the playlist field already holds newPlaylist, so the matches check compares the service's
     * list with the new one; when they do not match and isSameAs also fails, it returns early and
     * the service keeps the other list it is on.
     */
    private void syncPlaylistState(Playlist newPlaylist)
    {
        if(audioService == null)
            return;
        if(newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            Playlist.reset();
            if(!servicePlaylist.matches(playlist))
            {
                if(!servicePlaylist.isSameAs(newPlaylist))
                    return;
                // The service's own index is trusted only if it points at the item the service is
                // actually playing; otherwise the playing item is looked up in the new list, first
                // by indexOf and then by uri. For example, with the service playing uri "b" and a
                // new list a, b, c where indexOf finds no match, indexOfUri gives 1.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    int index = -1;
                    if(serviceItem != null)
                    {
                        index = newPlaylist.indexOf(serviceItem);
                        if(index == -1)
                            index = newPlaylist.indexOfUri(serviceItem.uri);
                    }
                    currentIndex = index;
                }
                // An index of -1, from a missing or unfound item, leaves the new list's own index
                // unchanged.
                if(newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            // The player state is stored on the list so savePlaybackState can persist it.
            newPlaylist.playerState = audioService.getState();
        }
        // This is reached when the service had no playlist or when the index was carried over.
        // startIndex is reset so the new list starts with a clean retry budget.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses with empty parts
     * skipped, then the uri for remote items, all placed into the listening_to format string. With
     * title "Song", no artist, album "LP" and year "1999" the label is "Song (LP, 1999)". Without
     * a title the uri alone is used, or an empty label; a null item also gives an empty label, but
     * the formatted string is returned in every case.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label;
        if(item != null)
        {
            label = item.title;
            if(label != null && label.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;
                if(artist != null && artist.length() > 0)
                    haveArtist = true;
                else
                    haveArtist = false;
                if(album != null && album.length() > 0)
                    haveAlbum = true;
                else
                    haveAlbum = false;
                if(year != null && year.length() > 0)
                    haveYear = true;
                else
                    haveYear = false;
                if(haveArtist || haveAlbum || haveYear)
                {
                    String withDetails = label + " (";
                    if(haveArtist)
                    {
                        withDetails = withDetails + artist;
                        if(haveAlbum)
                            withDetails = withDetails + ", " + album;
                        if(haveYear)
                            withDetails = withDetails + ", " + year;
                    } else
                    if(haveAlbum)
                    {
                        withDetails = withDetails + album;
                        if(haveYear)
                            withDetails = withDetails + ", " + year;
                    } else
                    if(haveYear)
                        withDetails = withDetails + year;
                    label = withDetails + ")";
                }
                // Remote items get their uri appended after a space.
                if(item.isRemote())
                {
                    if(label.length() > 0)
                        label = label + " ";
                    label = label + item.uri;
                }
            } else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    label = item.uri;
                else
                    label = "";
            }
        } else
        {
            label = "";
        }
        return getString(R.string.listening_to, new Object[] {
            label
        });
    }

    /**
     * Second step of setting a system sound. The request is stored first because the rationale
     * dialog, the permission result and onActivityResult read it back from the fields. Without
     * storage permission it either explains and then asks, or asks at once, using the sound code 1
     * to 3 as the permission request code that onRequestPermissionsResult switches on. With
     * permission already held it sets the sound now; codes other than 1 to 3 do nothing, and the
     * pending fields are cleared.
     */
    private void requestWriteStorageForSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Anything but the positive button abandons the request.
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio292462.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                }
);
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
        } else
        {
            switch(requestCode)
            {
            case 1:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds that the manager is given for the saved
     * playlist file.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // The manager service loads the saved JSON list, given the age limit as an extra, and
        // answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second makes
        // PlaylistManagerReceiver expand the list from resources instead.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.action.LOAD", null, this, Audio292462_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292462_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch bookkeeping at once, then on the handler's thread swaps the progress dialog
     * (3) for the info dialog (2). The fields are filled before showDialog because onPrepareDialog
     * reads them, and the scroll resets so the new info opens at its top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingTrack = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }

            }
);
    }

    /**
     * SHUFFLE only switches the tint to the primary color and keeps the current icon; SEQUENTIAL
     * and any other mode reload the shuffle icon with the secondary tint. A layout without the
     * indicator is left alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            switch(mode)
            {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
    }

    /**
     * The activity's list is reshuffled on every switch to SHUFFLE. The service's list is
     * reshuffled only when hasSameOrder reports an order different from the activity's.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist;
        SharedPreferences prefs;
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffle;
                if(playlist != null)
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                else
                    reshuffle = true;
                if(reshuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name under PLAYLIST_MODE in a private preferences file shared
        // with loadShuffleMode; commit writes synchronously, so a read right after sees the new
        // value.
        prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and change the mode silently; the indicator button passes a message
        // and shows it as a toast.
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK gets the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the primary
     * color, OFF and any other mode with the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            switch(mode)
            {
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
    }

    /**
     * Applies a repeat mode to the service through its setter, to the activity's list directly,
     * then to the indicator and the REPEAT_MODE preference that loadRepeatMode reads; either the
     * service or the list may be missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener, so callers switch on which; the cancel listener
     * covers dismissal by back or an outside touch, where no button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when isPlaying is true and the service is on this playlist. GONE
     * swaps the two buttons in the same spot.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = false;
        if(isPlaying && isPlayingThisPlaylist())
            showPause = true;
        // Buttons are looked up once and cached; onStop clears the cached title view and seek bar
        // but not these.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri is never new; any other uri unequal to lastInfoKey is, including every uri while
     * lastInfoKey is null.
     */
    private boolean isNewTrackInfo(String uri)
    {
        return uri != null && !uri.equals(lastInfoKey);
    }

    /**
     * First step of setting a system sound where canWriteSettings is false: after confirmation it
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues with requestWriteStorageForSet if the permission is then held.
     * The request is stored before the dialog so that continuation can find it; declining or
     * cancelling clears it.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }
);
    }

    /**
     * A single Toast is created once and reused, so a new message replaces the text of the one
     * showing; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if(message == null || message.length() <= 0)
            return;
        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Looks the view up once and caches it; a layout without it just drops the text.
     */
    private void setTotalTimeText(String time)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls. A textColor of -1 means derive
     * the primary color from the toolbar theme attribute, keeping the old value if the attribute
     * does not resolve; any other value is used as is. secondaryColor is the theme's inactive
     * variant of the primary color, or the primary color itself when no theme resolves. The
     * shuffle and repeat indicators get the secondary tint here regardless of mode;
     * refreshIndicators applies the mode-based tint.
     */
    private void applyToolbarTheme(int textColor)
    {
        ImageView playView;
        TextView titleText;
        ImageView iconView;
        ImageView prevView;
        ImageView nextView;
        ImageView shuffleView;
        TextView timeView;
        int themeId;
        if(textColor == -1)
        {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        } else
        {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView)findViewById(R.id.pause);
        if(iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(primaryColor);
        timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null)
            timeView.setTextColor(primaryColor);
        prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if(iconView != null)
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        timeView = (TextView)findViewById(R.id.time_total);
        if(timeView != null)
            timeView.setTextColor(primaryColor);
    }

    /**
     * Final step of setting a system sound. Checks run in order: external storage mounted, a
     * playlist, a valid index, not a live stream, and, for ringtones only, a device with
     * telephony. If all pass, SetRingtoneService is started with the item, the playlist folder and
     * the RingtoneManager type; each failure shows a long toast instead. soundType must be one of
     * the three RingtoneManager types used here, since getSoundTypeName throws for others.
     */
    private void setAsSystemSound(int position, int soundType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if(item != null)
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(soundType)
                        }), Toast.LENGTH_LONG).show();
                    } else
                    if(hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also caches currentTimeView, which the blinker and stopBlinkAndShowTime need; until the
     * first call those find no view.
     */
    private void setCurrentTimeText(String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Plays the row at position. The list's current index is set first, even when playback cannot
     * start. The item comes from the adapter, so recyclerView must already have one; without an
     * item or a connected service nothing else happens. Otherwise the service receives this list
     * and a play intent carrying the track index.
     */
    private void playTrackAt(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = adapter.getItem(position);
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar look the view up again and show the
            // new now-playing text, since updateSeekBar only sets the title when titleView is
            // null.
            titleView = null;
            // When not bound yet, the same play intent is used to bind, and bindRequested keeps
            // onStart from binding again.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Gives "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value, e.g. 5, throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeName(int type)
    {
        switch(type)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);

        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the broadcast
     * handlers still see the latest title.
     */
    private void setTitleText(String title)
    {
        statusText = title;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(title);
    }

    /**
     * Rebuilds the list from resources through the manager service: a fresh list with the stored
     * shuffle and repeat modes is published as the manager's current playlist, then an EXPAND
     * intent names the four resource arrays and the JSON file and asks for a save afterwards. The
     * spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292462_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292462/playlist_775021_703316_292462";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio292462_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292462_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292462_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292462_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292462_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292462_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Shows the current list: the first call creates the adapter with this activity as its
     * listeners, later calls swap the list into the existing adapter. The scroll position saved as
     * listIndex in the activity's own preferences is restored, a pending refresh may start
     * playback, and cache states are resynced.
     */
    private void refreshAdapter()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292462));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if(pendingRefresh && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !samePlaylist): a stopped
                // service, or one paused on a different list, starts this list from track 0; a
                // service paused on this list is left paused.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                pendingRefresh = false;
            }
            // The new playlist's rows get their cache states
            startCacheSyncTask();
        }
    }

    /**
     * Reads the REPEAT_MODE preference, OFF when absent. Enum.valueOf returns a constant or throws
     * on an unknown name, so the fallback chain through the list, the service and OFF runs only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else
            if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for the PLAYLIST_MODE preference, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else
            if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves, in the activity's own preferences file, the first fully visible row (0 when none is
     * fully visible, since the layout manager then returns -1), plus the list's player state name
     * and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int listIndex = 0;
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible != -1)
                listIndex = firstVisible;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        if(playlist.playerState != null)
                            editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this list, whether playing, paused or stopped; it does not
     * check that playback is active.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 this returns true without any check.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * The view is made visible after stopping, because the blinker may have stopped on a hidden
     * tick.
     */
    private void stopBlinkAndShowTime()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a
     * device without a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, the request is recorded in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a recorded request, so a later menu creation does not show a spinner for a
     * finished operation.
     */
    private void hideRefreshSpinner()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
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

    private void resetSeekBarAndTime()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar from the service. The bar is looked up on every call because onStop
     * nulls it. It is enabled only while the service holds this list; then max, position and both
     * time texts come from the service, the progress loop starts if playing, a seek listener is
     * installed and the play and pause buttons are updated. Otherwise the bar is disabled and left
     * as it is.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if(titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int time = audioService.getPosition();
                    if(time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    time = audioService.getDuration();
                    if(time != -1)
                        setTotalTimeText(TimeFormatter.format(time));
                    else
                        setTotalTimeText("0:00");
                    // Posting here starts the progress loop; Playing broadcasts, onStart and the
                    // service connection all reach it through this method.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this list, but the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                }
);
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
    }

    /**
     * The list is published through the manager's static setter before the SAVE intent, with the
     * JSON file name, is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.action.SAVE", null, this, Audio292462_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292462_playlist.json");
        Audio292462_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinker()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Tints follow the stored preferences rather than the list's own mode fields.
     */
    private void refreshIndicators()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0)
        {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position, which onContextItemSelected decodes. Track info is
     * offered only for an existing item, ringtones only on devices with telephony, and an invalid
     * position gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio292462_activity_title);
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

    /**
     * Uses the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. The result code is not used; the
     * permission is checked again, and if now held a stored request continues to the
     * storage-permission step, otherwise it is dropped. Every result, including 50, still goes to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestWriteStorageForSet(pendingRequestCode, pendingTrackIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop act only with a connected
     * service. Prev and next go to the service when it holds this list; otherwise they only move
     * the activity's own index and redraw the rows without starting playback. Shuffle toggles
     * between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();
            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    // The service is given this list before the play intent, so play starts at
                    // this list's current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(viewId == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(viewId == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(viewId == R.id.indicator_shuffle)
            {
                if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if(viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch(repeatMode)
                {
                default:
                    break;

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

    /**
     * Item ids carry the row position and group ids the action; -1 goes to super. Groups 1 to 3
     * set a system sound, asking for write-settings where needed and then storage; 4 shares the
     * row; 6 opens the track-info progress dialog; 11 and 12 download with and without autoplay;
     * 13 cancels a download; 14 and 15 play the row; 16 and 17 pause or stop it if it is the
     * service's current track; 18 restarts it; 19 deletes its cached file. An unknown group
     * returns super's answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        boolean handled;
        if(position != -1)
        {
            switch(item.getGroupId())
            {
            case 1:
                if(ringtoneMenuEnabled)
                {
                    // Without write-settings permission the settings screen comes first;
                    // onActivityResult then resumes with the storage step.
                    if(canWriteSettings())
                        requestWriteStorageForSet(1, position);
                    else
                        requestWriteSettingsThenSet(1, position);
                }
                break;

            case 2:
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                        requestWriteStorageForSet(2, position);
                    else
                        requestWriteSettingsThenSet(2, position);
                }
                break;

            case 3:
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                        requestWriteStorageForSet(3, position);
                    else
                        requestWriteSettingsThenSet(3, position);
                }
                break;

            case 4:
                if(shareMenuEnabled)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            String shareText = buildTrackLabel(audioItem);
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, new Object[] {
                                    AppInfo.getAppName(this, appNameResId)
                                });
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;

            case 6:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog lets onPrepareDialog for dialog 3
                        // start the fetch, and lets a recreation restart it from the saved state.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The bound cache service is called directly when connected; otherwise an
                        // intent carries the request to AudioCacheService.
                        if(cacheService != null)
                            cacheService.download(audioItem.uri, false, true);
                        else
                        {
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

            case 12:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(cacheService != null)
                            cacheService.download(audioItem.uri, false, false);
                        else
                        {
                            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause applies only when the service holds this list and this row is its current
                // track; other rows are ignored.
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean changed;
                    // For the playing row the service seeks to 0 and the cached progress is reset;
                    // for any other row only the cached progress is reset, which needs the cache
                    // service. Rows are redrawn only if something changed.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else
                    if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else
                        {
                            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in a fixed order: controls and their listeners, the list view, restored
     * state, then the playlist. When the manager is idle, an expandable list is loaded from the
     * saved file and a plain one is built from resources at once; while the manager is busy, a
     * fresh start only records whether the list is expandable and shows the spinner during an
     * expansion. The volume stream, content ad, display rotation and toolbar tint follow.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio292462_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            // onToolbarSwatchReady looks that root up as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if(viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        boolean restoredTrackInfo = false;
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameResId holds the value from AppInfo.getAppNameResId. It is passed to getAppName
        // for the share text.
        if(appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);
        // After recreation, restoredTrackInfo is true when track info was being fetched or shown.
        // That changes the playlist load age chosen below.
        if(bundle != null)
        {
            // Restores what onSaveInstanceState wrote; the status text is reapplied straight away
            // so the title shows before the service reconnects.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastInfoKey = bundle.getString("LastBad7Html");
            pendingTrack = bundle.getParcelable("GettingTrackInfo");
            boolean hadTrackInfo;
            if(pendingTrack != null)
                hadTrackInfo = true;
            else
                hadTrackInfo = showingTrackInfo;
            restoredTrackInfo = hadTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // While the manager is loading or expanding no new load is started; the receiver
        // registered in onStart picks up its result broadcast.
        if(!Audio292462_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292462_track_types, R.array.Audio292462_track_files);
            if(playlistExpandable)
            {
                long maxAge;
                // Age 0 is passed when track info was showing or being fetched; otherwise the
                // larger limit is used.
                if(!showingTrackInfo && !restoredTrackInfo)
                    maxAge = 0x5265c00L;
                else
                    maxAge = 0L;
                needRefresh = true;
                startPlaylistLoad(maxAge);
            } else
            {
                // A non-expandable list needs no manager: it is built from the four resource
                // arrays and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292462/playlist_775021_703316_292462";
                expander = expander.withResources(this, R.array.Audio292462_track_files, R.array.Audio292462_track_titles, R.array.Audio292462_track_descriptions, R.array.Audio292462_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else
        {
            // Only a fresh start recomputes these; after recreation the restored values stand
            // while the manager finishes.
            if(bundle == null)
            {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio292462_track_types, R.array.Audio292462_track_files);
                playlistExpandable = expandable;
                needRefresh = expandable;
            }
            if(Audio292462_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        // Hardware volume keys control playback volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in lastRotation; "window" is the value of
        // Context.WINDOW_SERVICE.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info and 3 is the indeterminate progress shown
     * while it is fetched. Both dismissal paths of 2 clear showingTrackInfo and remove the dialog;
     * cancelling 3 cancels a running fetch and clears its state.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        case 2:
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    showingTrackInfo = false;
                    // The next track's info gets a fresh dialog.
                    removeDialog(2);
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                    removeDialog(2);
                }

            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    if(infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }

            }
);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share item is promoted to the action bar with its icon when sharing is enabled and
     * removed otherwise. The refresh item is kept only when needRefresh is set, and a spinner
     * requested earlier is shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshSpinner();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops references; unbinding and receiver cleanup already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the scroll state and rebuilds the list. Repeat
     * choices need a playlist and otherwise fall through to super. Share prefers the service's
     * now-playing text unless it equals the no-track string, adds the uri of a remote current
     * item, falls back to the list's current item label, and finally to the app name. The shuffle
     * choices report not handled, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled;
        if(itemId == MENU_GO_TO_CURRENT_TRACK)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else
        if(itemId == MENU_REFRESH)
        {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else
        if(itemId == MENU_REPEAT_MODE_ALL)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
        } else
        if(itemId == MENU_REPEAT_MODE_OFF)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
        } else
        if(itemId == MENU_REPEAT_MODE_SINGLE)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
        } else
        if(itemId == R.id.share)
        {
            String shareText = "";
            if(audioService != null && audioService.hasTrack())
            {
                String name = audioService.getNowPlayingText();
                if(name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, new Object[] {
                        name
                    });
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote())
                {
                    if(shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + currentItem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                shareText = buildTrackLabel(playlist.getCurrentItem());
            String sendText;
            if(shareText.length() == 0)
                sendText = getString(R.string.listening_to, new Object[] {
                    AppInfo.getAppName(this, appNameResId)
                });
            else
                sendText = shareText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", sendText);
            startActivity(intent);
            handled = true;
        } else
        if(itemId == MENU_SHUFFLE_MODE_OFF)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else
        if(itemId == MENU_SHUFFLE_MODE_ON)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else
        if(itemId == MENU_STOP)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else
        {
            handled = false;
        }
        // Super is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the scroll position and track for the next refreshAdapter.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including the automatic reshow after recreation.
     * For dialog 2 each section is shown only when its text is non-empty, and the title falls back
     * to the no-title string. For dialog 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would have no content height to move into.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(sv != null)
                            sv.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }

                            }
);
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            // Live streams fetch metadata from the uri. Other tracks read the asset file when the
            // item is an asset, opened under the playlist folder, e.g. folder "music" and uri
            // "a.mp3" give "music/a.mp3", while a null or empty folder gives "a.mp3"; any other
            // track has its stream metadata read from the uri. If the asset cannot be opened, the
            // fetch state is cleared and a fallback is posted.
            final AudioItem item = pendingTrack;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A live stream is fetched again only when its URI differs from lastInfoKey. A
                    // repeat request shows an empty StreamInfo, which fillTrackInfo turns into the
                    // title alone.
                    if(isNewTrackInfo(item.uri))
                    {
                        pendingTrack = item;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio292462_StreamInfoListener(this, item));
                        infoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] {
                            item.uri
                        });
                    } else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else
                {
                    pendingTrack = item;
                    TrackInfoCallback callback = new Audio292462_TrackInfoCallback(this, item);
                    if(item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try
                        {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            assetInfoTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if(handler != null)
                                handler.post(new Audio292462_TrackInfoFallback(this, item));
                        }
                    } else
                    {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                        infoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] {
                            item.uri
                        });
                    }
                }
            } else
            if(handler != null)
                // The spinner goes, with the unable-to-get toast.
                handler.post(new Audio292462_TrackInfoErrorToast(this));
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null)
            {
                MenuItem shuffleChoice = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? MENU_SHUFFLE_MODE_OFF : MENU_SHUFFLE_MODE_ON);
                if(shuffleChoice != null)
                    shuffleChoice.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int choiceId;
                switch(repeatMode)
                {
                case OFF:
                    choiceId = MENU_REPEAT_MODE_OFF;
                    break;

                case ONE_TRACK:
                    choiceId = MENU_REPEAT_MODE_SINGLE;
                    break;

                case ALL_TRACKS:
                    choiceId = MENU_REPEAT_MODE_ALL;
                    break;

                default:
                    choiceId = MENU_REPEAT_MODE_OFF;
                    break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(choiceId);
                if(repeatChoice != null)
                    repeatChoice.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestWriteStorageForSet and set the stored track as
     * ringtone, notification or alarm once granted. An empty result array, given when the request
     * is interrupted, or a denial does nothing. Other codes go to super, and the pending request
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] ==PackageManager.PERMISSION_GRANTED)
                setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] ==PackageManager.PERMISSION_GRANTED)
                setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] ==PackageManager.PERMISSION_GRANTED)
                setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react: after the ad refresh, a list the manager last left EXPANDED is
     * expanded again, one left SAVED is reloaded with the larger age limit, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio292462_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(playlistStatus == PlaylistStatus.SAVED)
                startPlaylistLoad(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. pendingTrack is written only when set, so a restore
     * sees null otherwise; the scroll offset is read from the live dialog only while it is
     * showing, and a missing key restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        bundle.putString("LastBad7Html", lastInfoKey);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services once and registers the four receivers only when not
     * already registered, which onStop undoes. updateSeekBar runs at the end; with no service
     * reference it disables the bar, and onServiceConnected refreshes it again after binding.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed but does not start
            // it; playback intents later go through startService.
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioFilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }
        // The cache service keeps each track's cache state. The flag is set before binding, as
        // for the player, and cleared by onStop after unbinding.
        if(!cacheConnected)
        {
            cacheConnected = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the sync task, unbinds the services that are bound, unregisters the receivers and
     * stops the blinker with the time left visible. titleView and seekBar are dropped so the next
     * start looks them up again, and the spinner is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio292462_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(cacheConnected)
        {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheService = null;
        }
        // The blinker starts again from onServiceConnected while the service is paused.
        if(blinker != null)
            blinker.stop();
        if(currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A color of -1 leaves the control bar's background alone; the text color goes to
     * applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
        }
    }


    /**
     * Applies manager results. LOADED and EXPANDED adopt the manager's current list with the
     * stored modes, reconcile it with the service, redraw and retint, and hand it to the service
     * when the earlier check allows. LOADED also saves the list back, refreshes the seek bar and
     * resumes blinking when paused; EXPANDED hides the spinner, the save having been requested
     * with the expand intent. NOT_LOADED falls back to expanding from resources, SAVED is ignored,
     * and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isPlaying;
                // isPlaying is computed before the playlist field is replaced below. The service is
                // handed the new list only if it has none or is playing the old one; a service
                // busy with another list keeps it.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isPlaying = false;
                else
                    isPlaying = true;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio292462_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshAdapter();
                    refreshIndicators();
                    savePlaylist();
                    if(isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list blinks again after the list swap.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinker();
                }
            } else
            if("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying;
                // Same service check as for LOADED, made before the field changes.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isPlaying = false;
                else
                    isPlaying = true;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio292462_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshAdapter();
                    refreshIndicators();
                    if(isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else
            if(!"com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // valueOf throws on a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                    default:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    }
                }
            }
        }
    }


    /**
     * Registered in onStart for the cache service's status, downloaded and deleted broadcasts; any
     * of them redraws all rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: the rows show it
            if(recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Ignores every broadcast unless the service holds this list. State changes update the title,
     * buttons, seek bar and blinker, then redraw the rows and resync cache states; position
     * changes move the bar; new now-playing text goes to the title; errors show their message
     * there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state;
                // A missing state gives a NullPointerException and an unknown one an
                // IllegalArgumentException; both are RuntimeExceptions, so the broadcast is
                // dropped.
                try
                {
                    state = AudioService.PlaybackState.valueOf(stateString);
                }
                catch(RuntimeException e)
                {
                    return;
                }
                switch(state)
                {
                case Preparing:
                    if(audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinkAndShowTime();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBarAndTime();
                    updatePlayPauseButtons(false);
                    stopBlinkAndShowTime();
                    // The title is blanked unless it already shows the no-track string.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;

                case Playing:
                    // updateSeekBar restarts the progress loop, which stopped when playback paused
                    // or stopped.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinkAndShowTime();
                    break;

                case Paused:
                    // The position stays on screen and blinks while paused.
                    updatePlayPauseButtons(false);
                    startBlinker();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                // The current track's row follows the player's state
                startCacheSyncTask();
            } else
            if("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else
            if("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text is blanked while the
                // service is stopped and the title shows something other than no-track, matching
                // the Stopped handler.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else
            if(!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action) && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }


    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask()
    {
        // Both a list and a connected cache service are needed. A running task is cancelled with
        // interruption before the new one starts, and the activity reference is set before execute
        // because doInBackground reads it.
        if(playlist == null || cacheService == null)
            return;
        if(cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles each row's cache entry with files on disk and with the player on a background
     * thread, reading the activity's playlist and services directly. It returns whether any entry
     * changed, and onPostExecute redraws the rows on the main thread unless cancelled. The loops
     * check isCancelled so a replaced task stops early.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio292462 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean needUiUpdate;
            AudioCacheService cacheService = activity.cacheService;
            AudioService service = activity.audioService;
            if(activity.playlist != null && cacheService != null)
            {
                // A finished entry stays finished only when isCacheEnabled is true, its uri is
                // non-empty and a file exists at getPath; otherwise it is marked unfinished. With
                // isCacheEnabled false, every finished entry the loop reaches is reset.
                boolean cleanupEnabled = NetworkUtils.isCacheEnabled();
                boolean queueEnabled = NetworkUtils.isDownloadAllowed();
                if(service != null)
                {
                    boolean isThisPlaylist = activity.playlist.isSameAs(service.getPlaylist());
                    // When the service is on another list the current item is AudioItem.empty()
                    // and isThisPlaylist is false, so no row gets a player state below.
                    AudioItem currentItem = isThisPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int j = activity.playlist.size();
                    needUiUpdate = false;
                    for(int i = 0; i < j && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = AudioItem.areSame(audioItem, currentItem);
                            if(cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if(cacheItem.finished && !(cleanupEnabled && uri != null && uri.length() > 0 && (new File(cacheService.getPath(uri))).exists()))
                                {
                                    cacheService.setFinished(uri, false);
                                    needUiUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are sent to download again when downloads are
                                // allowed and the item is downloadable and not live; playing or
                                // streaming labels left on any row that is not the service's
                                // current track of this list become STOPPED.
                                if(queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        cacheService.download(audioItem.uri, false, false);
                                } else
                                if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrentTrack))
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUiUpdate = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // entry as it is. needUiUpdate is set whenever a status is written,
                            // even if it did not change.
                            if(isThisPlaylist && isCurrentTrack)
                            {
                                if(service.isPlaying())
                                {
                                    if(service.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUiUpdate = true;
                                    } else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUiUpdate = true;
                                    }
                                } else
                                if(service.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUiUpdate = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a player only the finished-file check runs.
                    int k = activity.playlist.size();
                    needUiUpdate = false;
                    for(int l = 0; l < k && !isCancelled(); l++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(l);
                        if(audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if(cacheService.contains(uri) && cacheService.getItem(uri).finished && !(cleanupEnabled && uri != null && uri.length() > 0 && (new File(cacheService.getPath(uri))).exists()))
                            {
                                cacheService.setFinished(uri, false);
                                needUiUpdate = true;
                            }
                        }
                    }
                }
            } else
            {
                if(activity.playlist != null)
                {
                    AudioCacheService audioCacheService = cacheService;
                }
                needUiUpdate = false;
            }
            return new Boolean(needUiUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; a task cancelled by a newer one leaves the rows alone.
            Boolean needUiUpdate = (Boolean)result;
            if(!isCancelled() && needUiUpdate && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
