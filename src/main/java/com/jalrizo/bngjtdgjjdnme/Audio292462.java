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
 * Player screen for one fixed playlist. It binds to AudioService for playback and to
 * AudioCacheService for downloads, and it loads or expands the playlist through
 * Audio292462_PlaylistManager.
 */
public class Audio292462
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static final int MENU_REPEAT_MODE_OFF = R.id.repeat_mode_off;
    private static final int MENU_REPEAT_MODE_SINGLE = R.id.repeat_mode_single;
    private static final int MENU_REPEAT_MODE_ALL = R.id.repeat_mode_all;
    private static final int MENU_SHUFFLE_MODE_OFF = R.id.shuffle_mode_off;
    private static final int MENU_SHUFFLE_MODE_ON = R.id.shuffle_mode_on;
    private static final int MENU_GO_TO_CURRENT_TRACK = R.id.goto_current_track;
    private static final int MENU_REFRESH = R.id.refresh;
    private static final int MENU_STOP = R.id.stop;
    private static boolean firstLaunch = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    int appNameResId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    private int toolbarColor;
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private String statusText;
    private boolean shareOptionEnabled;
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean pendingRefresh;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private boolean blinkOn;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private boolean playlistExpandable;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private View trackInfoView;
    private boolean retainingInstance;
    private final Handler handler;
    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    private CacheBinding pendingCache;
    private CacheSyncTask cacheSyncTask;
    private int lastRotation;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrack;
    TrackInfoTask infoTask;
    /**
     * Marked volatile so that a write from one thread is seen by reads on another.
     */
    volatile String lastInfoKey;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    public Audio292462()
    {
        playerType = PlayerType.STREAM;
        toast = null;
        // A translucent white (alpha 0xDF) used until applyToolbarTheme resolves the real colors
        // in onCreate.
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
        lastRotation = -1;
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder carries the service through serviceReference, so audioService stays
                // null until this callback runs. Every audioService access in this class must
                // allow for that window after bindService.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                updateSeekBar();
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinker();
                if(playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    if(playlist1 != null && playlist1.size() != 0)
                    {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's instance instead of keeping its own. After that, index
                        // changes made by either side are seen by both. A non-empty but different
                        // service playlist is left as it is, and so is the activity's own list.
                        if(playlist.isSameAs(playlist1))
                        {
                            playlist = playlist1;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(playlistadapter != null)
                                playlistadapter.setPlaylist(playlist1);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // pendingRefresh asks for track 0 to start once the service is reachable. It
                    // is cleared here so that a second connect does not restart playback.
                    if(pendingRefresh)
                    {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
                refreshIndicators();
            }

            // Only the bound flag drops here; audioService keeps its last reference.
            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        }
        ;
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheConnected = true;
                cacheService.queueLoad("Audio292462_cache.dat");
                startCacheSyncTask();
            }

            // The cache connection's pending binding is dropped when the service goes away.
            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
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
                if(currentTimeView != null)
                {
                    if(blinkOn)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    boolean flag;
                    if(!blinkOn)
                        flag = true;
                    else
                        flag = false;
                    blinkOn = flag;
                }
            }

        }
        );
        // A one-second loop driven by postDelayed. It ends by itself when the service is gone or
        // no longer playing.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if(audioService == null)
                    return;
                if(seekBar != null)
                {
                    int i = audioService.getPosition();
                    // A position of -1 means the service has no position yet, and the time label
                    // shows "0:00".
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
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
     * Fills the fields read by dialog 2. Artist, album and year are always blanked here, so those
     * sections are hidden for every track shown this way.
     */
    private void fillTrackInfo(AudioItem audioitem, StreamInfo streamInfo)
    {
        if(streamInfo == null || streamInfo == StreamInfo.empty())
        {
            trackInfoTitle = audioitem.title;
            trackInfoShoutcast = "";
        } else
        {
            String s1 = System.getProperty("line.separator");
            // With a song title, the station title and song are joined by a blank line: "Radio X"
            // and "Tune" give "Radio X", an empty line, then "Tune".
            if(streamInfo.getSongTitle().length() > 0)
                trackInfoTitle = audioitem.title + s1 + s1 + streamInfo.getSongTitle();
            else
                trackInfoTitle = audioitem.title;
            StringBuilder stringbuilder = new StringBuilder();
            String s2;
            // Any non-zero status counts as online.
            if(streamInfo.online != 0)
                s2 = getString(R.string.metadata_status_online);
            else
                s2 = getString(R.string.metadata_status_offline);
            trackInfoShoutcast = stringbuilder.append(s2).append(s1).append(getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)
            })).append(s1).append(getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streamInfo.peakListeners)
            })).append(s1).append(getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streamInfo.maxListeners)
            })).append(s1).append(getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streamInfo.bitrate)
            })).toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Moves playback state onto a freshly loaded or expanded playlist before it replaces the
     * service's list. Both calls in this class pass the playlist field itself.
     */
    private void syncPlaylistState(Playlist playlist1)
    {
        if(audioService == null)
            return;
        if(playlist1 == null)
            return;
        // The service's list and the incoming list can be distinct objects for one logical
        // playlist, so the current index is carried over by item identity.
        Playlist playlist2 = audioService.getPlaylist();
        if(playlist2 != null)
        {
            Playlist.reset();
            // The comparison here is against the activity's playlist field. When the service's
            // list is not isSameAs the incoming one, the method returns without calling
            // setPlaylist, so the service keeps playing its own list.
            if(!playlist2.matches(playlist))
            {
                if(!playlist2.isSameAs(playlist1))
                    return;
                int j = playlist2.getCurrentIndex();
                // The service's own index is used only if it still points at the item actually
                // playing. Otherwise the item is looked up in the new list, first as an object and
                // then by URI. If both lookups fail the index stays -1 and nothing is set.
                if(j == -1 || !AudioItem.areSame(playlist2.getItem(j), audioService.getCurrentItem()))
                {
                    AudioItem audioitem = audioService.getCurrentItem();
                    int k = -1;
                    if(audioitem != null)
                    {
                        k = playlist1.indexOf(audioitem);
                        if(k == -1)
                            k = playlist1.indexOfUri(audioitem.uri);
                    }
                    j = k;
                }
                // An index that is out of range for the new list is dropped rather than set.
                if(playlist1.isValidIndex(j))
                    playlist1.setCurrentIndex(j);
            }
            // The playback state is copied only when the service had a playlist. A service with
            // none leaves the incoming list's state as it was.
            playlist1.playerState = audioService.getState();
        }
        // This is reached when the service had no playlist or when the index was carried over.
        // retryCount is reset so the new list starts with a clean retry budget.
        audioService.setPlaylist(playlist1);
        audioService.startIndex = 0;
    }

    /**
     * Null gives an empty label; a title with artist "A" and year "1999" gives "Title (A, 1999)".
     * An item without a title falls back to its URI, and remote items get their URI appended. The
     * label is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioitem)
    {
        String s1;
        if(audioitem != null)
        {
            s1 = audioitem.title;
            if(s1 != null && s1.length() > 0)
            {
                String s3 = audioitem.artist;
                String s4 = audioitem.album;
                String s5 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if(s3 != null && s3.length() > 0)
                    flag = true;
                else
                    flag = false;
                if(s4 != null && s4.length() > 0)
                    flag1 = true;
                else
                    flag1 = false;
                if(s5 != null && s5.length() > 0)
                    flag2 = true;
                else
                    flag2 = false;
                if(flag || flag1 || flag2)
                {
                    String s6 = s1 + " (";
                    if(flag)
                    {
                        s6 = s6 + s3;
                        if(flag1)
                            s6 = s6 + ", " + s4;
                        if(flag2)
                            s6 = s6 + ", " + s5;
                    } else
                    if(flag1)
                    {
                        s6 = s6 + s4;
                        if(flag2)
                            s6 = s6 + ", " + s5;
                    } else
                    if(flag2)
                        s6 = s6 + s5;
                    s1 = s6 + ")";
                }
                if(audioitem.isRemote())
                {
                    if(s1.length() > 0)
                        s1 = s1 + " ";
                    s1 = s1 + audioitem.uri;
                }
            } else
            {
                String s2 = audioitem.uri;
                if(s2 != null && s2.length() > 0)
                    s1 = audioitem.uri;
                else
                    s1 = "";
            }
        } else
        {
            s1 = "";
        }
        return getString(R.string.listening_to, new Object[] {
            s1
        });
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4 (ringtone, notification, alarm). The
     * pending pair survives the permission round trip. Every path that ends the request resets
     * both fields to -1.
     */
    private void requestWriteStorageForSet(int i, int j)
    {
        pendingRequestCode = i;
        pendingTrackIndex = j;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k)
                    {
                        // Anything but the positive button abandons the request.
                        switch(k)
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
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                }
);
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
        } else
        {
            switch(i)
            {
            case 1:
                setAsSystemSound(j, 1);
                break;

            case 2:
                setAsSystemSound(j, 2);
                break;

            case 3:
                setAsSystemSound(j, 4);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * l is the maximum age in milliseconds that the manager is given for the saved playlist file.
     */
    private void startPlaylistLoad(long l)
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.action.LOAD", null, this, Audio292462_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292462_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Fetch callbacks can arrive while the spinner is still up, so the swap from dialog 3 to
     * dialog 2 is posted to the main handler. The task fields are cleared first so that a later
     * cancel finds nothing to stop.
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
                    // A new track's info always opens at the top. Only a restored dialog reuses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }

            }
);
    }

    /**
     * SHUFFLE only recolors the button and keeps its current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
            switch(shufflemode)
            {
            case SHUFFLE:
                imagebutton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
    }

    /**
     * The activity's list is reshuffled on every switch to SHUFFLE. The service's list is
     * reshuffled only when matchesOrder reports an order different from the activity's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s1)
    {
        Playlist playlist1;
        SharedPreferences sharedpreferences;
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        playlist1 = null;
        if(audioService != null)
            playlist1 = audioService.getPlaylist();
        if(playlist1 != null)
        {
            playlist1.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean flag;
                if(playlist != null)
                    flag = !playlist1.hasSameOrder(playlist);
                else
                    flag = true;
                if(flag)
                    playlist1.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        sharedpreferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // Modes are stored by enum name and read back with valueOf. Renaming a constant
                // makes valueOf throw IllegalArgumentException on the old stored value.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(s1 != null && s1.length() > 0)
            showToast(s1);
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. Active modes use the primary color, OFF the
     * secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
            switch(repeatmode)
            {
            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                return;

            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s1)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s1 != null && s1.length() > 0)
            showToast(s1);
    }

    private void showConfirmDialog(String s1, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(s1).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Pause is shown only when the flag is true and the service is on this playlist. GONE
     * swaps the two buttons in the same spot.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        boolean flag1 = false;
        if(flag && isPlayingThisPlaylist())
            flag1 = true;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(flag1)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(flag1)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null URI never counts as new. Any other URI that differs from lastInfoKey does.
     */
    private boolean isNewTrackInfo(String s1)
    {
        return s1 != null && !s1.equals(lastInfoKey);
    }

    /**
     * Used when WRITE_SETTINGS is missing. The system settings screen returns through
     * onActivityResult with request code 50, which then continues into the storage-permission
     * step.
     */
    private void requestWriteSettingsThenSet(int i, int j)
    {
        pendingRequestCode = i;
        pendingTrackIndex = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k)
            {
                switch(k)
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
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }
);
    }

    /**
     * One Toast is reused so that rapid toggles replace its text instead of queueing messages.
     * Null or empty text shows nothing.
     */
    private void showToast(String s1)
    {
        if(s1 == null || s1.length() <= 0)
            return;
        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.setText(s1);
            toast.show();
        }
    }

    private void setTotalTimeText(String s1)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s1);
    }

    /**
     * -1 means "take the color from the toolbar theme". Since -1 is also opaque white, that color
     * always goes through the theme path. The secondary color is derived from the primary, or
     * equals it when there is no toolbar theme.
     */
    private void applyToolbarTheme(int i)
    {
        ImageView imageview;
        TextView textview;
        ImageView imageview1;
        ImageView imageview2;
        ImageView imageview3;
        ImageView imageview4;
        TextView textview2;
        int j;
        if(i == -1)
        {
            j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(j != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
        } else
        {
            primaryColor = i;
        }
        secondaryColor = primaryColor;
        j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(j != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, j), primaryColor);
        imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview1 = (ImageView)findViewById(R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(primaryColor);
        textview2 = (TextView)findViewById(R.id.time_current);
        if(textview2 != null)
            textview2.setTextColor(primaryColor);
        imageview2 = (ImageView)findViewById(R.id.prev);
        if(imageview2 != null)
            imageview2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview3 = (ImageView)findViewById(R.id.next);
        if(imageview3 != null)
            imageview3.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview4 = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageview4 != null)
            imageview4.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageview1 = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview1 != null)
            imageview1.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textview2 = (TextView)findViewById(R.id.time_total);
        if(textview2 != null)
            textview2.setTextColor(primaryColor);
    }

    /**
     * Type must be 1, 2 or 4; getSoundTypeName throws for any other value. External storage must
     * be mounted, and live streams are always refused.
     */
    private void setAsSystemSound(int i, int j)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem = null;
                if(playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                if(audioitem != null)
                    if(audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(j)
                        }), Toast.LENGTH_LONG).show();
                    } else
                    if(hasTelephony() || j != 1)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", j);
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
                getSoundTypeName(j)
            }), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String s1)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s1);
    }

    /**
     * The playlist index moves even when the service is not reachable. Playback starts only when
     * the adapter returns an item and audioService is set.
     */
    private void playTrackAt(int i)
    {
        AudioItem audioitem = null;
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem1 = audioitem;
        if(playlistadapter != null)
            audioitem1 = playlistadapter.getItem(i);
        if(audioitem1 != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar reload the title for the new track.
            titleView = null;
            // bindRequested is set before bindService so that onStart does not bind a second time
            // while this bind is pending.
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

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The values follow RingtoneManager: 1 is ringtone, 2 notification, 4 alarm. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int i)
    {
        switch(i)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + i);

        case 1:
            return getString(R.string.ringtone);

        case 4:
            return getString(R.string.alarm_sound);

        case 2:
            return getString(R.string.notification_sound);
        }
    }

    private void setTitleText(String s1)
    {
        statusText = s1;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(s1);
    }

    /**
     * The expander must be registered with setCurrentPlaylist before startService, because the
     * manager builds on that shared playlist. The result is saved once expansion finishes.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292462_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Audio292462/playlist_775021_703316_292462";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = loadShuffleMode();
        playlistexpander.repeatMode = loadRepeatMode();
        playlistexpander.className = getClass().getName();
        Audio292462_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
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
     * The adapter is created once and afterwards only given the new playlist, so the scroll
     * position and view holders survive reloads.
     */
    private void refreshAdapter()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292462));
            else
            {
                PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                int i = sharedpreferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist. It is cleared either way.
            if(pendingRefresh && playlist != null && audioService != null)
            {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrackAt(0);
                pendingRefresh = false;
            }
            // The new playlist's rows get their cache states
            startCacheSyncTask();
        }
    }

    /**
     * With no stored value the default is OFF. The fallbacks below run only if
     * getSharedPreferences returned null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatmode == null)
        {
            if(playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shufflemode == null)
        {
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row (0 when none is) together with the playlist state and
     * index. currentTrack can be -1 when nothing is selected.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int i = 0;
            int j = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(j != -1)
                i = j;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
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

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is needed.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * The time view is forced visible on stop, so a blink cannot leave it hidden.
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
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists there is no refresh item. The request is remembered, and
     * onCreateOptionsMenu starts the spinner then.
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
     * The seek bar is looked up again on every call, because onStop drops the cached view. It is
     * enabled only while the service is on this playlist.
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
                    int i = audioService.getDuration();
                    seekBar.setMax(i);
                    // titleView is null after onStop and after playTrackAt. In those cases the
                    // title is refreshed from the service's now-playing text.
                    if(titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int j = audioService.getPosition();
                    if(j != -1)
                    {
                        seekBar.setProgress(j);
                        setCurrentTimeText(TimeFormatter.format(j));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    j = audioService.getDuration();
                    if(j != -1)
                        setTotalTimeText(TimeFormatter.format(j));
                    else
                        setTotalTimeText("0:00");
                    // One progress tick is queued only while playing. progressUpdater then
                    // re-posts itself each second until playback stops.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
                    {
                        if(flag && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(i);
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                }
);
                // The play and pause buttons follow the service state each time the bar is
                // rebuilt.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
    }

    /**
     * The playlist is passed through the manager's static setter, not the intent, so it must be
     * set before startService.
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

    private void refreshIndicators()
    {
        Playlist.ShuffleMode shufflemode = loadShuffleMode();
        updateShuffleIndicator(shufflemode);
        Playlist.RepeatMode repeatmode = loadRepeatMode();
        updateRepeatIndicator(repeatmode);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int i)
    {
        if(i >= 0)
        {
            playTrackAt(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The track index goes into the item id so that onContextItemSelected can recover it. Group
     * ids 1 to 4 and 6 pick the action.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsSystemSound.
            if(ringtoneMenuEnabled && hasTelephony())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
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

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // The storage step resumes only if both pending values survived. Being denied settings
        // access drops the request.
        if(i == 50)
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestWriteStorageForSet(pendingRequestCode, pendingTrackIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 when there is no playlist. PLAYER_TYPE 0
     * matches the value used when binding.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int i = view.getId();
            if(i == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j;
                    if(playlist != null)
                        j = playlist.getCurrentIndex();
                    else
                        j = 0;
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", j);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if(i == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
            } else
            if(i == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
            } else
            if(i == R.id.prev)
            {
                // With the service on this playlist, prev and next go through the service.
                // Otherwise only the local cursor moves and the list is redrawn.
                if(isPlayingThisPlaylist())
                {
                    Intent intent3 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent3);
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
            if(i == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent4);
                } else
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if(adapter1 != null)
                        adapter1.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(i == R.id.indicator_shuffle)
            {
                // The current mode is read from preferences, not from the playlist, so the toggle
                // also works before any playlist exists.
                if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if(i == R.id.indicator_repeat)
            {
                // Each tap cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                switch(repeatmode)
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
     * For the track context menu, the item id carries the track index and the group id selects the
     * action. Id -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        boolean flag;
        if(i != -1)
        {
            // Groups 1 to 3 set a system sound. Settings access is checked before storage
            // permission, because the settings screen chains back into the storage request.
            switch(menuitem.getGroupId())
            {
            case 1:
                if(ringtoneMenuEnabled)
                {
                    if(canWriteSettings())
                        requestWriteStorageForSet(1, i);
                    else
                        requestWriteSettingsThenSet(1, i);
                }
                break;

            case 2:
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                        requestWriteStorageForSet(2, i);
                    else
                        requestWriteSettingsThenSet(2, i);
                }
                break;

            case 3:
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                        requestWriteStorageForSet(3, i);
                    else
                        requestWriteSettingsThenSet(3, i);
                }
                break;

            case 4:
                if(shareMenuEnabled)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String s1 = buildTrackLabel(audioitem);
                            // The share text falls back to the app name whenever the built label
                            // is empty.
                            if(s1.length() == 0)
                                s1 = getString(R.string.listening_to, new Object[] {
                                    AppInfo.getAppName(this, appNameResId)
                                });
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s1);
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
                    AudioItem audioitem1 = playlist.getItem(i);
                    if(audioitem1 != null)
                    {
                        // pendingTrack must be set before showDialog(3); onPrepareDialog reads it
                        // to start the fetch.
                        audioitem1.type.isLiveStream();
                        pendingTrack = audioitem1;
                        showDialog(3);
                    }
                }
                break;

            // Group 11 downloads and plays, group 12 only downloads. When the cache service is not
            // bound, the same request goes out as an intent.
            case 11:
                if(playlist != null)
                {
                    AudioItem audioitem9 = playlist.getItem(i);
                    if(audioitem9 != null && audioitem9.isDownloadable() && !audioitem9.type.isLiveStream())
                    {
                        if(cacheService != null)
                            cacheService.download(audioitem9.uri, false, true);
                        else
                        {
                            Intent intent1 = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioitem9.uri);
                            intent1.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                            startService(intent1);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if(playlist != null)
                {
                    AudioItem audioitem10 = playlist.getItem(i);
                    if(audioitem10 != null && audioitem10.isDownloadable() && !audioitem10.type.isLiveStream())
                    {
                        if(cacheService != null)
                            cacheService.download(audioitem10.uri, false, false);
                        else
                        {
                            Intent intent2 = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioitem10.uri);
                            intent2.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;

            case 13:
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioitem8 = playlist.getItem(i);
                    if(audioitem8 != null)
                        cacheService.cancelDownload(audioitem8.uri);
                }
                break;

            case 14:
                playTrackAt(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing. Otherwise the selection is ignored.
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets the saved position to 0. The player also seeks to 0 when the row is the track
            // now playing. The list is redrawn only if something changed.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean flag1;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setProgress(playlist.getUri(i), 0);
                        flag1 = true;
                    } else
                    if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(i), 0);
                        flag1 = true;
                    } else
                    {
                        flag1 = false;
                    }
                    if(flag1)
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
                    AudioItem audioitem11 = playlist.getItem(i);
                    if(audioitem11 != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioitem11.uri);
                        } else
                        {
                            Intent intent3 = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioitem11.uri);
                            startService(intent3);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
            flag = true;
        } else
        {
            flag = super.onContextItemSelected(menuitem);
        }
        return flag;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio292462_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            // onToolbarSwatchReady looks that root up as R.id.music_controls.
            viewstub.setInflatedId(View.NO_ID);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton1 = (ImageButton)findViewById(R.id.next);
        if(imagebutton1 != null)
            imagebutton1.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        ImageButton imagebutton3 = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imagebutton3 != null)
            imagebutton3.setOnClickListener(this);
        boolean flag1 = false;
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; this is the one view used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameResId holds the value from AppInfo.getAppNameResId. It is passed to getAppName
        // for the share text.
        if(appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);
        // After recreation, flag1 is true when track info was being fetched or shown. That changes
        // the playlist load age chosen below.
        if(bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastInfoKey = bundle.getString("LastBad7Html");
            pendingTrack = bundle.getParcelable("GettingTrackInfo");
            boolean flag;
            if(pendingTrack != null)
                flag = true;
            else
                flag = showingTrackInfo;
            flag1 = flag;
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
        // When the playlist manager is already loading or expanding, no second request is sent.
        // Its broadcast will deliver the playlist.
        if(!Audio292462_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292462_track_types, R.array.Audio292462_track_files);
            if(playlistExpandable)
            {
                long l;
                // 0x5265c00 is 86,400,000 ms, i.e. 24 hours. The age drops to 0 when a track-info
                // dialog was open or being fetched before recreation.
                if(!showingTrackInfo && !flag1)
                    l = 0x5265c00L;
                else
                    l = 0L;
                needRefresh = true;
                startPlaylistLoad(l);
            } else
            {
                // A non-expandable playlist is built directly from the resource arrays, and no
                // manager round trip is made.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Audio292462/playlist_775021_703316_292462";
                playlistexpander = playlistexpander.withResources(this, R.array.Audio292462_track_files, R.array.Audio292462_track_titles, R.array.Audio292462_track_descriptions, R.array.Audio292462_track_types);
                playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistexpander.shuffleMode = loadShuffleMode();
                playlistexpander.repeatMode = loadRepeatMode();
                playlistexpander.className = getClass().getName();
                playlist = playlistexpander.build();
                refreshAdapter();
            }
        } else
        {
            // The flags are recomputed only on a fresh start. A restored bundle already carried
            // them.
            if(bundle == null)
            {
                boolean flag3 = Playlist.isExpandable(this, R.array.Audio292462_track_types, R.array.Audio292462_track_files);
                playlistExpandable = flag3;
                needRefresh = flag3;
            }
            if(Audio292462_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        // Hardware volume keys control playback volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch(i)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both the button and a cancel clear showingTrackInfo. Otherwise a saved state would
            // reopen the dialog after a rotation.
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int k)
                {
                    showingTrackInfo = false;
                    // The next track's info gets a fresh dialog.
                    removeDialog(2);
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                    removeDialog(2);
                }

            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            // Cancelling the spinner stops the fetch and removes the dialog. removeDialog makes
            // the next showDialog(3) build and prepare it again.
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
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
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareOptionEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is possible. A spinner requested earlier is
        // started now that the item exists.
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
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * The info task is cancelled so that its callback does not post into a destroyed activity.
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
     * The shuffle entries return false and fall through to the superclass after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        boolean flag;
        if(i == MENU_GO_TO_CURRENT_TRACK)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
        } else
        if(i == MENU_REFRESH)
        {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            flag = true;
        } else
        if(i == MENU_REPEAT_MODE_ALL)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
            } else
            {
                flag = false;
            }
        } else
        if(i == MENU_REPEAT_MODE_OFF)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
            } else
            {
                flag = false;
            }
        } else
        if(i == MENU_REPEAT_MODE_SINGLE)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
            } else
            {
                flag = false;
            }
        } else
        if(i == R.id.share)
        {
            String s2 = "";
            // The service's now-playing text is used unless it equals the "no track" string.
            // Remote items append their URI after a space.
            if(audioService != null && audioService.hasTrack())
            {
                String s1 = audioService.getNowPlayingText();
                if(s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                    s2 = getString(R.string.listening_to, new Object[] {
                        s1
                    });
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isRemote())
                {
                    if(s2.length() > 0)
                        s2 = s2 + " ";
                    s2 = s2 + audioitem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                s2 = buildTrackLabel(playlist.getCurrentItem());
            String s3;
            if(s2.length() == 0)
                s3 = getString(R.string.listening_to, new Object[] {
                    AppInfo.getAppName(this, appNameResId)
                });
            else
                s3 = s2;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s3);
            startActivity(intent);
            flag = true;
        } else
        if(i == MENU_SHUFFLE_MODE_OFF)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag = false;
        } else
        if(i == MENU_SHUFFLE_MODE_ON)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag = false;
        } else
        if(i == MENU_STOP)
        {
            if(audioService != null)
            {
                Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent1);
            }
            flag = true;
        } else
        {
            flag = false;
        }
        return flag || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Each section is hidden (GONE) together with its heading and divider when its text is null or
     * empty, so no empty heading is left behind.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titletext = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titletext != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titletext.setText(trackInfoTitle);
                    else
                        titletext.setText(getString(R.string.track_has_no_title));
                }
                View artistheading = trackInfoView.findViewById(R.id.artist_heading);
                View artistline = trackInfoView.findViewById(R.id.artist_line);
                TextView artisttext = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistheading != null)
                        artistheading.setVisibility(View.VISIBLE);
                    if(artistline != null)
                        artistline.setVisibility(View.VISIBLE);
                    if(artisttext != null)
                    {
                        artisttext.setText(trackInfoArtist);
                        artisttext.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistheading != null)
                        artistheading.setVisibility(View.GONE);
                    if(artistline != null)
                        artistline.setVisibility(View.GONE);
                    if(artisttext != null)
                        artisttext.setVisibility(View.GONE);
                }
                View albumheading = trackInfoView.findViewById(R.id.album_heading);
                View albumline = trackInfoView.findViewById(R.id.album_line);
                TextView albumtext = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumheading != null)
                        albumheading.setVisibility(View.VISIBLE);
                    if(albumline != null)
                        albumline.setVisibility(View.VISIBLE);
                    if(albumtext != null)
                    {
                        albumtext.setText(trackInfoAlbum);
                        albumtext.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumheading != null)
                        albumheading.setVisibility(View.GONE);
                    if(albumline != null)
                        albumline.setVisibility(View.GONE);
                    if(albumtext != null)
                        albumtext.setVisibility(View.GONE);
                }
                View yearheading = trackInfoView.findViewById(R.id.year_heading);
                View yearline = trackInfoView.findViewById(R.id.year_line);
                TextView yeartext = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearheading != null)
                        yearheading.setVisibility(View.VISIBLE);
                    if(yearline != null)
                        yearline.setVisibility(View.VISIBLE);
                    if(yeartext != null)
                    {
                        yeartext.setText(trackInfoYear);
                        yeartext.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearheading != null)
                        yearheading.setVisibility(View.GONE);
                    if(yearline != null)
                        yearline.setVisibility(View.GONE);
                    if(yeartext != null)
                        yeartext.setVisibility(View.GONE);
                }
                View shoutcastheading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcasttext = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastheading != null)
                        shoutcastheading.setVisibility(View.VISIBLE);
                    if(shoutcastline != null)
                        shoutcastline.setVisibility(View.VISIBLE);
                    if(shoutcasttext != null)
                    {
                        shoutcasttext.setText(trackInfoShoutcast);
                        shoutcasttext.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastheading != null)
                        shoutcastheading.setVisibility(View.GONE);
                    if(shoutcastline != null)
                        shoutcastline.setVisibility(View.GONE);
                    if(shoutcasttext != null)
                        shoutcasttext.setVisibility(View.GONE);
                }
                View descriptionheading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionline = trackInfoView.findViewById(R.id.description_line);
                TextView descriptiontext = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionheading != null)
                        descriptionheading.setVisibility(View.VISIBLE);
                    if(descriptionline != null)
                        descriptionline.setVisibility(View.VISIBLE);
                    if(descriptiontext != null)
                    {
                        descriptiontext.setText(trackInfoDescription);
                        descriptiontext.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after the new text is laid out.
                        // Scrolling before layout would be clamped to the old content height.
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
                    if(descriptionheading != null)
                        descriptionheading.setVisibility(View.GONE);
                    if(descriptionline != null)
                        descriptionline.setVisibility(View.GONE);
                    if(descriptiontext != null)
                        descriptiontext.setVisibility(View.GONE);
                }
            }
        } else
        if(i == 3)
        {
            // Dialog 3 is the "getting track info" spinner. Preparing it is what launches the
            // fetch, so showDialog(3) must be preceded by setting pendingTrack.
            final AudioItem audioitem = pendingTrack;
            if(audioitem != null)
            {
                if(audioitem.type.isLiveStream())
                {
                    // A live stream is fetched again only when its URI differs from lastInfoKey. A
                    // repeat request shows an empty StreamInfo, which fillTrackInfo turns into the
                    // title alone.
                    if(isNewTrackInfo(audioitem.uri))
                    {
                        pendingTrack = audioitem;
                        MetadataFetchTask metadatafetchtask = new MetadataFetchTask(new Audio292462_StreamInfoListener(this, audioitem));
                        // infoTask is stored before execute so that cancelling the spinner can
                        // stop this exact task.
                        infoTask = metadatafetchtask;
                        metadatafetchtask.execute(new String[] {
                            audioitem.uri
                        });
                    } else
                    {
                        showTrackInfo(audioitem, StreamInfo.empty());
                    }
                } else
                {
                    pendingTrack = audioitem;
                    TrackInfoCallback callback1 = new Audio292462_TrackInfoCallback(this, audioitem);
                    if(audioitem.isAsset())
                    {
                        AssetInfoTask assetinfotask = new AssetInfoTask(callback1);
                        infoTask = assetinfotask;
                        try
                        {
                            String s1 = audioitem.uri;
                            String s2 = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder. With folder
                            // "music" and uri "a.mp3" the path is "music/a.mp3"; a null or empty
                            // folder uses the uri as it stands.
                            String s3 = s2 != null && !"".equals(s2) ? s2 + "/" + s1 : s1;
                            assetinfotask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(s3)
                            });
                        }
                        catch(IOException ioexception)
                        {
                            // A missing asset still ends in the info dialog, with empty metadata.
                            // The spinner never stays up after a failed open.
                            ioexception.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if(handler != null)
                                handler.post(new Audio292462_TrackInfoFallback(this, audioitem));
                        }
                    } else
                    {
                        StreamMetadataTask streammetadatatask = new StreamMetadataTask(callback1);
                        infoTask = streammetadatatask;
                        streammetadatatask.execute(new String[] {
                            audioitem.uri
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
     * Ticks the submenu entries that match the stored modes. An unknown repeat mode ticks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                MenuItem menuitem1 = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? MENU_SHUFFLE_MODE_OFF : MENU_SHUFFLE_MODE_ON);
                if(menuitem1 != null)
                    menuitem1.setChecked(true);
            }
        }
        MenuItem menuitem2 = menu.findItem(R.id.repeat_mode);
        if(menuitem2 != null)
        {
            SubMenu submenu1 = menuitem2.getSubMenu();
            if(submenu1 != null)
            {
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                int i;
                switch(repeatmode)
                {
                case OFF:
                    i = MENU_REPEAT_MODE_OFF;
                    break;

                case ONE_TRACK:
                    i = MENU_REPEAT_MODE_SINGLE;
                    break;

                case ALL_TRACKS:
                    i = MENU_REPEAT_MODE_ALL;
                    break;

                default:
                    i = MENU_REPEAT_MODE_OFF;
                    break;
                }
                MenuItem menuitem3 = submenu1.findItem(i);
                if(menuitem3 != null)
                    menuitem3.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each request code maps to the same sound type as in requestWriteStorageForSet. An empty
     * grant array, seen when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int grantresults[])
    {
        switch(i)
        {
        case 1:
            if(grantresults.length > 0 && grantresults[0] ==PackageManager.PERMISSION_GRANTED)
                setAsSystemSound(pendingTrackIndex, 1);
            break;

        case 2:
            if(grantresults.length > 0 && grantresults[0] ==PackageManager.PERMISSION_GRANTED)
                setAsSystemSound(pendingTrackIndex, 2);
            break;

        case 3:
            if(grantresults.length > 0 && grantresults[0] ==PackageManager.PERMISSION_GRANTED)
                setAsSystemSound(pendingTrackIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, as, grantresults);
            break;
        }
        // The pending values are cleared whatever the result, including unrelated request codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A playlist the manager reports as EXPANDED is expanded again. A SAVED one is reloaded with
     * the 24-hour age used in onCreate.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Audio292462_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(playliststatus == PlaylistStatus.SAVED)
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

    /**
     * retainingInstance is set here on a configuration change and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones read back in onCreate. "LastBad7Html" is the key
     * under which lastInfoKey is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        bundle.putString("LastBad7Html", lastInfoKey);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a restored dialog reopens where
        // the user left it.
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
     * bindRequested stops a second bind while the first is still pending. Each receiver is
     * registered once here and removed in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, intentfilter2);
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
            IntentFilter intentfilter3 = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentfilter3.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentfilter3.addAction(AudioCacheService.BROADCAST_DELETED);
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentfilter3);
        }
        updateSeekBar();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding it. The cached views
     * are dropped because the next onStart looks them up again.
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
        // Unbinding only happens while bound. Resetting bindRequested lets the next onStart bind
        // again.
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
     * A first value of -1 leaves the controls' background untouched. The second value is passed
     * through, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(j);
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


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean flag;
                // The flag is computed before the playlist field is replaced below. The service is
                // handed the new list only if it has none or is playing the old one; a service
                // busy with another list keeps it.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    flag = false;
                else
                    flag = true;
                // Repeat and shuffle come from preferences rather than from the loaded file, so
                // the user's last choice wins over whatever the saved playlist carried.
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                Playlist.ShuffleMode shufflemode = loadShuffleMode();
                Playlist playlist1 = Audio292462_PlaylistManager.getCurrentPlaylist();
                if(playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncPlaylistState(playlist);
                    refreshAdapter();
                    refreshIndicators();
                    // A loaded playlist is written straight back. The manager's copy then holds
                    // the merged modes and index.
                    savePlaylist();
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinker();
                }
            } else
            if("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if("com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean flag1;
                // Same ordering rule as the loaded case: the service check must use the previous
                // playlist, before the field is reassigned.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    flag1 = false;
                else
                    flag1 = true;
                Playlist.RepeatMode repeatmode1 = loadRepeatMode();
                Playlist.ShuffleMode shufflemode1 = loadShuffleMode();
                Playlist playlist2 = Audio292462_PlaylistManager.getCurrentPlaylist();
                if(playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    syncPlaylistState(playlist);
                    refreshAdapter();
                    refreshIndicators();
                    if(flag1)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else
            if(!"com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.jalrizo.bngjtdgjjdnme.Audio292462.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes the screen; it stops the refresh spinner. Any
                // status name outside PlaylistStatus makes valueOf throw.
                String s1 = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if(s1 != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
                    switch(playliststatus)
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
     * Player broadcasts are ignored while the service plays some other playlist, so another list's
     * playback never moves this screen.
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
                String s1 = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackstate;
                try
                {
                    playbackstate = AudioService.PlaybackState.valueOf(s1);
                }
                catch(RuntimeException runtimeexception)
                {
                    return;
                }
                switch(playbackstate)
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
                    // A stopped track clears the title, unless the title already shows the "no
                    // track" text.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;

                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinkAndShowTime();
                    break;

                case Paused:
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
                    int i = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
            } else
            if("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s2 = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. While stopped, new text is blanked
                // unless the title currently shows "no track".
                if(s2 != null && s2.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s2 = "";
                } else
                {
                    s2 = getString(R.string.no_track);
                }
                setTitleText(s2);
            } else
            if(!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action) && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
            {
                String s3 = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                if(s3 != null)
                    setTitleText(s3);
            }
        }
    }


    /**
     * Reconciles the cache service's per-URI records with the files on disk and with what the
     * player is doing. It returns TRUE only when a record changed, and the list is redrawn only
     * then.
     */
    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask()
    {
        if(playlist == null || cacheService == null)
            return;
        if(cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    final class CacheSyncTask extends AsyncTask
    {

        Audio292462 activity;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            boolean flag;
            AudioCacheService cacheservice = activity.cacheService;
            AudioService audioservice = activity.audioService;
            if(activity.playlist != null && cacheservice != null)
            {
                // These are read once per run. A cache that becomes readable or writable during
                // the loop is not seen until the next run.
                boolean flag1 = NetworkUtils.isCacheEnabled();
                boolean flag2 = NetworkUtils.isDownloadAllowed();
                if(audioservice != null)
                {
                    boolean flag3 = activity.playlist.isSameAs(audioservice.getPlaylist());
                    // When the service plays another playlist, no item here counts as current.
                    // Every PLAYING or STREAMING marker in this list is then reset to STOPPED
                    // below.
                    AudioItem audioitem = flag3 ? audioservice.getCurrentItem() : AudioItem.empty();
                    int j = activity.playlist.size();
                    flag = false;
                    // The loop checks isCancelled on every item, so cancel(true) from onStop ends
                    // a long list early.
                    for(int i = 0; i < j && !isCancelled(); i++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(i);
                        if(audioitem1 != null)
                        {
                            String s1 = audioitem1.uri;
                            boolean flag4 = AudioItem.areSame(audioitem1, audioitem);
                            if(cacheservice.contains(s1))
                            {
                                CacheItem cacheitem = cacheservice.getItem(s1);
                                // A record marked finished loses that mark when the cache cannot
                                // be read or its file is missing. With a 3-item list where one
                                // file was deleted, exactly one setFinished(false) happens and the
                                // result is TRUE.
                                if(cacheitem.finished && !(flag1 && s1 != null && s1.length() > 0 && (new File(cacheservice.getPath(s1))).exists()))
                                {
                                    cacheservice.setFinished(s1, false);
                                    flag = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // Queued entries start downloading only when the cache is
                                // writable. Live streams and non-downloadable items stay queued.
                                if(flag2 && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioitem1.isDownloadable() && !audioitem1.type.isLiveStream())
                                        cacheservice.download(audioitem1.uri, false, false);
                                } else
                                if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag3 || !flag4))
                                {
                                    cacheservice.setStatus(s1, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // The playing item's marker is set after the reset above, so a track
                            // that is playing ends as PLAYING or STREAMING, not STOPPED.
                            if(flag3 && flag4)
                            {
                                if(audioservice.isPlaying())
                                {
                                    if(audioservice.isStreaming())
                                    {
                                        cacheservice.setStatus(s1, CacheItem.CacheState.STREAMING);
                                        flag = true;
                                    } else
                                    {
                                        cacheservice.setStatus(s1, CacheItem.CacheState.PLAYING);
                                        flag = true;
                                    }
                                } else
                                if(audioservice.isPaused())
                                {
                                    cacheservice.setStatus(s1, CacheItem.CacheState.PAUSED);
                                    flag = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // With no player bound, only the finished-versus-file check runs. Playing
                    // markers are left untouched.
                    int k = activity.playlist.size();
                    flag = false;
                    for(int l = 0; l < k && !isCancelled(); l++)
                    {
                        AudioItem audioitem2 = activity.playlist.getItem(l);
                        if(audioitem2 != null)
                        {
                            String s2 = audioitem2.uri;
                            if(cacheservice.contains(s2) && cacheservice.getItem(s2).finished && !(flag1 && s2 != null && s2.length() > 0 && (new File(cacheservice.getPath(s2))).exists()))
                            {
                                cacheservice.setFinished(s2, false);
                                flag = true;
                            }
                        }
                    }
                }
            } else
            {
                if(activity.playlist != null)
                {
                    AudioCacheService audiocacheservice = cacheservice;
                }
                flag = false;
            }
            return new Boolean(flag);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // A cancelled task never touches the list, even if doInBackground had already
            // finished.
            if(!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
