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
 * Acts as its own click listener, row click listener and row context menu listener, so every
 * control in the layout and every PlaylistAdapter row routes back into methods of this class.
 */
public class Audio292457 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it; read only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and both share
     * paths pass it to AppInfo.getAppName for their fallback text.
     */
    int themeId = -1;

    /**
     * Mirror of the last text given to setTrackTitle; saved as "StatusText" so a recreated screen
     * shows the same title before the service rebinds, and compared with the no_track string to
     * decide whether a stop blanks the title.
     */
    private String statusText;
    private AudioService audioService; // reference to the audio player service, if bound
    /**
     * True from onServiceConnected until onStop unbinds or onServiceDisconnected runs; onStop
     * unbinds playerConnection only while it is true.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver; // receiver for broadcasts from audio player service
    private AudioCacheService cacheService; // interface to the audio caching service, if bound
    /**
     * onStop unbinds cacheConnection and drops cacheService only while this is true.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver; // receiver for broadcasts from the playlist manager service
    private SetRingtoneReceiver ringtoneReceiver; // receiver for broadcasts from the set ringtone service
    private AudioCacheServiceReceiver cacheReceiver; // receiver for cache state changes from the audio cache service
    private CacheStateTask cacheStateTask; // async task that synchronizes the cache state with player and service state
    private CacheBinding cacheClient;
    private Playlist playlist; // current playlist

    /**
     * Latest toolbar swatch color, also painted behind the music controls so they match the
     * toolbar.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set when a refresh spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * then starts the spinner once the item is there. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays need expansion by Audio292457_PlaylistManager instead of a direct
     * build; it gates saving the playlist on stop and reloading it on restart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the menu is built and after the refresh item was removed; both spinner methods
     * check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set as soon as a bind is asked for, so a second onStart or a playTrack call does not bind
     * again before onServiceConnected sets serviceBound; onStop clears both flags together.
     */
    private boolean bindRequested = false;
    private boolean blinkOn = false;
    /**
     * These views are looked up lazily and cached; onStop clears titleView and seekBar so they are
     * looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * These codes serve three roles at once: context menu group ids, runtime permission request
     * codes and values of pendingRequestCode. Changing one changes how onContextItemSelected,
     * ensureWritePermission and onRequestPermissionsResult match each other up.
     */
    private static final int CONTEXT_MENU_RESULT_CODE_RINGTONE = 1;
    private static final int CONTEXT_MENU_RESULT_CODE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_RESULT_CODE_ALARM = 3;
    private static final int CONTEXT_MENU_RESULT_CODE_SHARE = 4;
    /**
     * Marks that no permission-gated action is waiting.
     */
    private static final int CONTEXT_MENU_RESULT_CODE_NONE = -1;

    /**
     * The action and playlist position waiting on a permission dialog or the system settings
     * screen; every denial, cancel and completion path resets them to
     * CONTEXT_MENU_RESULT_CODE_NONE and -1.
     */
    private int pendingRequestCode = CONTEXT_MENU_RESULT_CODE_NONE;
    private int pendingTrackIndex = -1;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Ids for the showDialog and onCreateDialog pair; they must differ from each other and from
     * ids the superclass handles in its own onCreateDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Cached track information
     */
    int scrollY;
    /**
     * Track info shown in the dialog; setTrackInfo fills these fields, onPrepareDialog reads them,
     * and onSaveInstanceState and onCreate carry them across recreation together with scrollY, the
     * description's scroll offset.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Inflated each time onCreateDialog builds TRACK_INFO_DIALOG, and null until the first time.
     */
    private View trackInfoView;
    /**
     * The track whose info was asked for; it must be set before showDialog(PROGRESS_DIALOG)
     * because onPrepareDialog reads it, and it is saved as a Parcelable so a recreated activity
     * knows a lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * Compared with a live stream's uri by isNewTrackInfo, where an equal uri skips the metadata
     * fetch; volatile so a write on one thread is seen by others, and saved under "LastBad7Html".
     */
    volatile String lastTrackInfoHtml;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
     * only when it is set, and onSaveInstanceState reads the scroll offset only then.
     */
    boolean showingTrackInfo;

    /**
     * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set while a non-configuration instance is being retained, cleared again on pause.
     */
    private boolean retainingInstance;
    /**
     * Defaults until applyThemeColors replaces them during onCreate; accentColor is the inactive
     * tint for the shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * When true, the next refreshAdapter or player service connection starts track 0 and clears
     * it; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * background lookup results reach the dialogs through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read at creation, -1 if no display was returned.
     */
    private int screenRotation = -1;

    /**
     * Switches deciding which context menu entries appear and whether selecting them does
     * anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292457_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * "Audio" lowercased gives "audio", so the result is "audio_event" in every call.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292457_activity_title);

        // The controls come from a ViewStub; passing NO_ID as the inflated id lets the inflated
        // root keep the id its own layout gives it. When the stub is no longer found, the views
        // from an earlier inflation are used as they are.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(View.NO_ID);
            if (playerControlsStub.inflate() == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not cached yet, then wired to onClick, which
        // dispatches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat are optional in the layout, so each one is wired only
        // when found.
        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes never change the list's own size, so fixed size lets RecyclerView
        // skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set survives.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        /*
            Get saved state
         */
        boolean trackInfoPending;
        // A non-null bundle means the activity is being recreated, so dialog state, track info
        // fields, title and refresh flags come back; trackInfoPending is true when a lookup was in
        // flight or the info dialog was up.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrack != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title here shows it before the player service rebinds and sends
                // its own text.
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Autoplay after a refresh is never carried across a recreation.
        refreshPending = false;

        // When the manager service is not already loading, this decides how to get the playlist;
        // when it is, its broadcast will deliver the playlist, so only the flags and the spinner
        // are set up here.
        if (!Audio292457_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292457_track_types, R.array.Audio292457_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; the age limit drops to 0 while track info is showing or
                // pending, and the value is passed to loadPlaylist as MAX_AGE_MILLISECS.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built here synchronously from the four resource
                // arrays, with the persisted shuffle and repeat modes and this class's name, and
                // is shown at once through refreshAdapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio292457/playlist_775021_703316_292457";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio292457_track_files, R.array.Audio292457_track_titles, R.array.Audio292457_track_descriptions, R.array.Audio292457_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreation keeps the values restored
            // from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292457_track_types, R.array.Audio292457_track_files);
                needRefresh = playlistExpandable;
            }
            // While the manager is expanding, show the spinner now, or remember it until the menu
            // exists.
            if (Audio292457_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads into the content ad layout.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // Theme-derived colors come first; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch color of -1 means none was found, so the controls keep their background;
        // titleColor is still applied, with -1 again meaning derive it from the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Apply the toolbar theme colors to the player controls. Pass -1 to derive the color from the theme.
     */
    private void applyThemeColors(int color) {
        // With -1, primaryColor becomes the text color of the toolbar theme, and stays at its
        // previous value when no toolbar theme resolves; any other value is used as given.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.primaryColor = color;
        }
        // The accent starts equal to the primary and becomes the theme's inactive variant of it
        // when a toolbar theme exists; play, pause, prev, next, title and both times take the
        // primary, shuffle and repeat the accent until their indicators are recolored by mode.
        this.accentColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), this.primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is pinned to the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh; if a spinner was requested before the
        // item existed, it starts now.
        if (needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio checks are set from the persisted modes each time the menu is prepared; any
        // shuffle mode other than SEQUENTIAL checks "on", and an unexpected repeat mode checks
        // "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubmenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int modeId;
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatSubmenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave result false, including both shuffle cases, are passed on to the
        // superclass as well.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Saves the list position and current track before expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                // The stop intent targets the service's own class with the service's stop action,
                // so nothing is sent while the service is unbound.
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle changes are applied and persisted even without a playlist, while the
                // repeat cases below act only when a playlist exists.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipping the no_track string,
                // then appends a remote item's uri; for example now-playing "Song A" on a remote
                // item with uri U gives the listening_to text for "Song A", a space, then U.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackText = this.audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0) {
                        if (!trackText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackText);
                        }
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // The last fallback names the app through listening_to.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission gives startActivityForResult; the
        // settings screen's result code is not used, the permission is checked again instead. If
        // granted with an action waiting, the storage permission step follows; otherwise the
        // waiting action is dropped.
        if (requestCode == 50) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (pendingRequestCode != CONTEXT_MENU_RESULT_CODE_NONE && pendingTrackIndex != -1) {
                    ensureWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = CONTEXT_MENU_RESULT_CODE_NONE;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context menu group id that ensureWritePermission passed; a grant
        // acts on pendingTrackIndex, while a denial or empty result does nothing.
        switch (requestCode) {
            case CONTEXT_MENU_RESULT_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_RESULT_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_RESULT_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting action is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = CONTEXT_MENU_RESULT_CODE_NONE;
        pendingTrackIndex = -1;
    }

    /**
     * Handle onCreateContextMenu callback from PlaylistAdapter
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id names the action, so
        // onContextItemSelected gets both back from the MenuItem; without a playlist or with an
        // invalid position the menu stays empty, and group 6 (track info) is added only when the
        // row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone and ring-related settings require phone capability
            if (this.ringtoneEnabled && hasCellularPhone()) {
                menu.add(CONTEXT_MENU_RESULT_CODE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(CONTEXT_MENU_RESULT_CODE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(CONTEXT_MENU_RESULT_CODE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(CONTEXT_MENU_RESULT_CODE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle callback context menu selection from PlaylistAdapter
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist position set in onCreateItemContextMenu, and the group
        // id picks the action; each handled group returns true even when its switch is off or
        // nothing was done, so the selection does not reach the superclass.
        boolean handled = false;
        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Setting a sound takes two gates: on API 23 and later the system write-settings
                // permission, asked through requestWriteSettingsPermission and resumed in
                // onActivityResult, and then the storage permission in ensureWritePermission,
                // which ends in setTrackAsSound.
                case CONTEXT_MENU_RESULT_CODE_RINGTONE:
                    if (this.ringtoneEnabled) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            ensureWritePermission(CONTEXT_MENU_RESULT_CODE_RINGTONE, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RESULT_CODE_RINGTONE, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_RESULT_CODE_NOTIFICATION:
                    if (this.notificationEnabled) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            ensureWritePermission(CONTEXT_MENU_RESULT_CODE_NOTIFICATION, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RESULT_CODE_NOTIFICATION, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_RESULT_CODE_ALARM:
                    if (this.alarmEnabled) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            ensureWritePermission(CONTEXT_MENU_RESULT_CODE_ALARM, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RESULT_CODE_ALARM, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_RESULT_CODE_SHARE:
                    // Shares the long-pressed row's description, which may be a different track
                    // from the one playing.
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuItemIndex);
                            if (item != null) {
                                String text = describeTrack(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    handled = true;
                    break;

                case 6: // track info
                    // pendingTrack is set before the dialog is shown because onPrepareDialog
                    // starts the lookup from it.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Save the item first, the dialog picks it up when it is prepared
                            this.pendingTrack = item;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    handled = true;
                    break;

                case 11: // download to cache and play
                    // Caching is offered only for downloadable non-live items; with the cache
                    // service bound it downloads directly, otherwise a DOWNLOAD intent carrying
                    // the uri and AUTOPLAY true goes to AudioCacheService without binding.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12: // download to cache
                    // Same as the download-and-play group, with autoplay off.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; nothing happens while it is
                    // unbound.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(menuItemIndex);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;

                case 14: // play
                    // Play and resume both pass the row position to playTrack.
                    this.playTrack(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15: // resume
                    this.playTrack(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16: // pause
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; autoplay is switched off and startIndex reset before the
                    // action is sent.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(menuItemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent servicePlayIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(servicePlayIntent);
                    }
                    handled = true;
                    break;

                case 17: // stop
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(menuItemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent servicePlayIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(servicePlayIntent);
                    }
                    handled = true;
                    break;

                case 18: // reset playback position
                    // For the service's current row, playback seeks to 0 and the stored progress
                    // is zeroed; for any other row only the stored progress is zeroed through the
                    // cache service. The rows are redrawn only when one of these happened.
                    if (this.audioService != null && this.playlist != null) {
                        boolean updateAdapter;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(menuItemIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(menuItemIndex), 0);
                            }
                            updateAdapter = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(menuItemIndex), 0);
                            updateAdapter = true;
                        } else {
                            updateAdapter = false;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19: // delete cached file
                    // Deletion goes to the bound cache service directly, or as a DELETE intent
                    // with the uri when it is unbound.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemIndex);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Track info dialog
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // A dialog is created once per id and reused until removeDialog; both exits of the track
        // info dialog remove it, so each new lookup inflates a fresh view.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared before removal, so a later save does not record the dialog
                            // as open.
                            showingTrackInfo = false;
                            // The next track's info gets a fresh dialog.
                            removeDialog(TRACK_INFO_DIALOG);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                            removeDialog(TRACK_INFO_DIALOG);
                        }
                    })
                    .create();
                break;
            case PROGRESS_DIALOG: {
                // Indeterminate, since the lookup reports no progress; cancelling also cancels the
                // task and forgets pendingTrack, so a recreation does not start it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG);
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
     * Display actual track information in dialog
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing and fills the view from the cached fields rather than from the
        // item, so values restored after recreation still display.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows track_has_no_title instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleTextView.setText(trackTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream status and description each have a heading, a
                // divider line and a text that are shown together only when the value is
                // non-empty, and all set to GONE otherwise so no empty section remains.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the view is laid out, so the saved
                            // offset applies to measured content; showTrackInfo sets scrollY to 0
                            // for a fresh lookup.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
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
        } else if (id == PROGRESS_DIALOG) {
            // Picks the lookup by track kind: live streams use MetadataFetchTask unless the uri
            // equals lastTrackInfoHtml, assets use AssetInfoTask over an opened file descriptor,
            // and other tracks use StreamMetadataTask; each is stored in loadTask so it can be
            // cancelled.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                boolean live = item.type.isLiveStream();
                if (live) {
                    // A live stream whose uri differs from lastTrackInfoHtml gets its metadata
                    // fetched in the background. For the same uri, the dialog opens at once with
                    // StreamInfo.empty().
                    if (isNewTrackInfo(item.uri)) {
                        // Save pending item here as well, because track might be done before
                        // dialog shows!
                        this.pendingTrack = item;
                        // Async task for web-based metadata for streams
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio292457_StreamInfoListener(this, item));
                        this.loadTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Save pending item here as well, because track might be done before
                    // dialog shows!
                    this.pendingTrack = item;
                    // One callback serves both the asset and the remote branch.
                    TrackInfoCallback infoListener = new Audio292457_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Async task for file access
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.loadTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A non-empty playlist folder prefixes the asset path: folder "music"
                            // with uri "a.mp3" opens "music/a.mp3".
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // fallback runnable is posted, so it runs on the main thread after
                            // this method returns.
                            e.printStackTrace();
                            loadTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio292457_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Async task for web-based metadata for remote files
                        StreamMetadataTask streamTask = new StreamMetadataTask(infoListener);
                        this.loadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (uiHandler != null) {
                    // Apparently, sometimes onPrepareDialog is called immediately before track info is returned...
                    // The progress dialog goes, with the unable-to-get toast.
                    uiHandler.post(new Audio292457_TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the progress dialog goes.)
     */
    void clearTrackInfoTask() {
        // With loadTask null, neither onDestroy nor cancelling the progress dialog has a task left
        // to cancel.
        loadTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    void resetTrackInfoScroll() {
        scrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    void clearPendingItem() {
        pendingTrack = null;
    }

    /**
     * Close the progress dialog and show the track info dialog for the given item
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The lookup fields are cleared at once, while the dialog work is posted to uiHandler so
        // it runs on the main thread whatever thread calls this. setTrackInfo and showingTrackInfo
        // must both come before showDialog, because onPrepareDialog fills the dialog only when the
        // flag is set.
        loadTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(item, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        // Compared by reference with StreamInfo.empty(). Any other instance, even one with no
        // data, takes the metadata branch.
        if (info != null && info != StreamInfo.empty()) {
            // The song title is put under the item title after two line separators: item "Station
            // A" with song "Tune" gives "Station A", a blank line, then "Tune"; an empty song
            // title leaves the item title alone.
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // The stream status text has five lines from format strings: online or offline by
            // whether online is non-zero, current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            trackShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Both branches leave artist, album and year empty, so onPrepareDialog hides those
        // sections, and both take the description from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, then appends the uri for
        // remote items: title "T" with artist "A" and year "Y" but no album gives "T (A, Y)", and
        // as a remote item "T (A, Y) U" for uri U.
        String trackInfo = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackInfo = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                // Without a title the uri alone is used, or an empty string if there is none; a
                // null item likewise formats listening_to with an empty argument.
                if (item.uri != null && item.uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    private void ensureWritePermission(int requestCode, int menuItemIndex) {
        // The action is stored first so that the later dialog button and
        // onRequestPermissionsResult know what to finish.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = menuItemIndex;

        int permissionCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean permissionAllowed = (permissionCheckResult == PackageManager.PERMISSION_GRANTED);
        if (!permissionAllowed) {
            // When the system asks for a rationale, a confirm dialog comes first; its OK requests
            // the permission with pendingRequestCode, still the code stored above, and any other
            // outcome drops the waiting action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio292457.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = CONTEXT_MENU_RESULT_CODE_NONE;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = CONTEXT_MENU_RESULT_CODE_NONE;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The answer arrives asynchronously in onRequestPermissionsResult, which performs
                // the action and clears the waiting state.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted, so the action runs now; the share code has no case here and only
            // clears the waiting state.
            switch (requestCode) {
                case CONTEXT_MENU_RESULT_CODE_RINGTONE:
                    setTrackAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_RESULT_CODE_NOTIFICATION:
                    setTrackAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_RESULT_CODE_ALARM:
                    setTrackAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = CONTEXT_MENU_RESULT_CODE_NONE;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * If android version indicates, check at runtime whether we can write to system settings, otherwise return true
     *
     * @return true if we already have permission to modify system settings, otherwise false
     */
    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check and canWrite stays true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int menuItemIndex) {
        // The confirm dialog's OK opens the system write-settings screen for this app's package
        // with request code 50, which onActivityResult continues; the negative button and cancel
        // drop the waiting action.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = menuItemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = CONTEXT_MENU_RESULT_CODE_NONE;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = CONTEXT_MENU_RESULT_CODE_NONE;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void startRefreshAnimation() {
        // Either shows the spinner now and clears refreshing, since nothing is left to do, or sets
        // refreshing so onCreateOptionsMenu starts it once the item exists.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshing = false;
        } else {
            this.refreshing = true;
        }
    }

    /**
     * Clears refreshing whether or not the item exists, so a spinner requested earlier does not
     * start after the work is done.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshing = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist returning from stop, status EXPANDED expands again and SAVED
        // reloads with the 24-hour limit; any other status leaves the playlist as it is.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio292457_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType(this);

        // Binds the player with the START action and player type 0; bindRequested is set first so
        // a repeated onStart before the connection does not bind twice.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent playIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls each, so registrations pair one to one.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Bind the cache service, which keeps each track's cache state; set before binding, as
        // for the player, and cleared by onStop after unbinding.
        if (!this.cacheBound) {
            this.cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.cacheReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The player is often not bound yet at this point, so the seek bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track on every pause so refreshAdapter can scroll
        // back to it.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving on every stop, unless a save
        // is already running.
        if (this.playlistExpandable && !Audio292457_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled before the services are released, because the task reads both service fields.
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        // Cleared so they are looked up again after restart; a null seekBar also ends the
        // progressUpdater loop.
        this.titleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the lookup's thread; the pending track and service reference
        // are dropped and the blink timer stopped.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        stopBlinkTimer();
    }

    private boolean hasCellularPhone(){
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        boolean isPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void updateSeekBar() {
        // The seek bar is re-read on each call and enabled only when the service plays this
        // screen's playlist; its max is the service's duration, a position of -1 shows 0 and
        // "0:00", and while playing progressUpdater is scheduled 1000 ms ahead and then keeps
        // itself going.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when titleView was cleared, by
                    // onStop or playTrack, so a title set by a broadcast is not overwritten
                    // otherwise.
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // otherwise the time label follows the drag while playback stays where it
                        // is.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Only the progress and the current time label reset; the max and the total time keep their
     * values.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause while the service plays this playlist,
        // play otherwise, including when the service plays a different playlist.
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // Show play button when not playing
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            // Show pause button when playing
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri is never new, so a live stream without a uri opens the dialog with
     * StreamInfo.empty().
     */
    private boolean isNewTrackInfo(String uri) {
        return (uri != null && !uri.equals(this.lastTrackInfoHtml));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the activity state so we can recreate it if killed while in the background
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending track key is written only when non-null, so restoring yields null otherwise;
        // the scroll offset is read from the live view only while the info dialog shows, and when
        // the key is absent onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.scrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void loadPlaylist(long maxAge) {
        // Sends LOAD for "Audio292457_playlist.json" with maxAge as MAX_AGE_MILLISECS;
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED
        // leads to expandPlaylist.
        Intent playlistManagerIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.action.LOAD", null, this, Audio292457_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292457_playlist.json");
        playlistManagerIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    private void expandPlaylist() {
        // The base playlist reaches the manager through the static setLoadedPlaylist before the
        // intent is sent, so it is in place when EXPAND is handled; the extras name the resource
        // arrays and ask for a save afterwards, and the spinner runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        Intent expandIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292457_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio292457/playlist_775021_703316_292457";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();

        Audio292457_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292457_track_files);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292457_track_titles);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292457_track_descriptions);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292457_track_types);
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292457_playlist.json");
        expandIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Save any state that needs to be retained within the life of the activity (e.g. screen orientation changes)
     */
    private void savePlaybackState() {
        // Uses the first fully visible row, or 0 when none is; without a layout manager
        // NO_POSITION is passed, but the overload below then writes nothing.
        int currentItemPosition = RecyclerView.NO_POSITION;
        if (this.layoutManager != null) {
            currentItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentItemPosition == RecyclerView.NO_POSITION) {
                currentItemPosition = 0;
            }
        }
        savePlaybackState(currentItemPosition);
    }

    private void savePlaybackState(int currentItemPosition) {
        if (this.layoutManager != null) {
            // Per-activity preferences hold listIndex, read back by refreshAdapter, plus the
            // player state name and current track index; commit writes synchronously before
            // returning.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentItemPosition);
                    if (this.playlist != null) {
                        if (this.playlist.playerState != null) {
                            editor.putString("playerState", this.playlist.playerState.name());
                        }
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the bound service's playlist isSameAs this screen's playlist; playback
        // controls and broadcasts depend on it.
        return (this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    private void setTrackTitle(String title) {
        // statusText changes even when no title view exists, so the saved title follows every
        // call.
        statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
        // other; the callers pass only those three.
        String soundName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundName;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or 0 with no playlist; while the service is unbound the button does
                // nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, prev and next are sent to it; otherwise
                // only the local selection moves and the rows redraw, and with no playlist a toast
                // reports it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, while repeat cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void refreshAdapter() {
        if (this.recyclerView != null) {
            // The adapter is created on first use and gets its playlist swapped afterwards, so
            // scroll state and listeners survive a refresh.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio292457));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the saved listIndex, 0 if none was saved.
                int currentItemPosition = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    layoutManager.scrollToPosition(currentItemPosition);
                }
            }

            // Autoplay after a refresh starts track 0 only when the service is stopped, or paused
            // on a different playlist; the flag is cleared once the service was present to check.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean selectedTrackSelected = (this.playlist.isSameAs(this.audioService.getPlaylist()));
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !selectedTrackSelected)) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }

            // The new playlist's rows get their cache states
            startCacheStateTask();
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The mode comes from the "REPEAT_MODE" preference with OFF as default; valueOf throws
        // IllegalArgumentException for a stored name outside the enum, and the fallback chain runs
        // only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
        // Same lookup as getRepeatMode, from "PLAYLIST_MODE" with SEQUENTIAL as default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the indicator with the primary color; SEQUENTIAL and anything else reset
        // the shuffle icon with the accent tint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the persisted modes rather than either playlist.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist is reshuffled each time SHUFFLE is set; the service's playlist is
        // reshuffled only when its order differs from the local one, so when the service holds
        // this same playlist instance it is not shuffled a second time into another order.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle only when the orders don't match
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The new mode is persisted with a synchronous commit, so the getters read it back at
        // once.
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Pushes the mode to the service and the local playlist, then updates the indicator and
        // persists it the same way as the shuffle mode.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through the static setter before the SAVE intent
        // is sent, so the service finds it when it writes the file.
        Intent playlistManagerIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.action.SAVE", null, this, Audio292457_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292457_playlist.json");
        Audio292457_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Hands the given playlist to the player service, keeping the current track when the service
     * already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // With a bound service and a new playlist, this decides what the service keeps. When the
        // service's playlist matches this.playlist, only the player state is copied over. When it
        // is not the same as the new playlist, the method returns without handing anything to the
        // service. Otherwise the service's current track is found in the new playlist.
        if (this.audioService != null && playlist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is kept when it still names the service's current item;
                    // otherwise the item is searched by identity and then by uri, so a track at
                    // index 3 of the old list found at index 5 of the new one makes 5 current.
                    int index = current.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            // A service that held no playlist gets the new one directly.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Changes the track to play.
     *
     * @param index index of media file within the playlist to play
     */
    private void playTrack(int index) {

        // The local current index moves even when the service is unbound, but a play intent is
        // sent only when the adapter has an item at that index and the service is bound.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent intentService = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intentService.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
                startService(intentService);
                // Cleared so the next updateSeekBar fills the title from the service.
                this.titleView = null;
                // When unbound, binding with the same play intent makes onServiceConnected refresh
                // the controls; otherwise they refresh now.
                if (!this.serviceBound) {
                    bindRequested = true;
                    bindService(intentService, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Service connection class for audio player service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connection the seek bar refreshes at once, and a paused player stops the blink.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinkTimer();
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service already holding a non-empty playlist that isSameAs this one lends its
                // instance, so screen and service share index and state; a service with no tracks
                // gets this screen's playlist, and a different non-empty playlist is left alone.
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that asked for autoplay starts track 0 once the service exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and a later onStart
            // binds again.
            serviceBound = false;
        }
    };

    /**
     * Service connection class for audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache file "Audio292457_cache.dat" is queued for loading and the
            // rows' cache states are synchronized.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueLoad("Audio292457_cache.dat");
            startCacheStateTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Runnable that updates the seek bar
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the service is gone, the seek bar is null or playback stopped; a
            // position of -1 sets progress -1 and shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
     * Periodically blink the current time label
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current blinkOn value and then flips it, so the label
            // alternates visible and invisible.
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

    private void startBlinkTimer() {
        // Needs currentTimeView to be cached, which happens on the first setCurrentTime; the label
        // is made visible as the timer starts.
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinkTimer() {
        if (this.blinkHandler != null) {
            this.blinkHandler.stop();
        }
    }

    /**
     * A track counts as cached when the cache service's path for its uri exists on disk; a null or
     * empty uri never does.
     */
    private boolean isCached(AudioCacheService service, String uri) {
        return service != null && uri != null && uri.length() > 0
                && new File(service.getPath(uri)).exists();
    }

    /**
     * Broadcast receiver for audio player service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the service plays another playlist are ignored
            // entirely, so they cannot change this screen's controls.
            String action = intent.getAction();
            boolean isPlayer = isPlayingCurrentPlaylist();
            if (isPlayer) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // A null or unknown STATE extra is ignored, so the service must send a
                    // PlaybackState name.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (RuntimeException e) {
                        return;
                    }
                    // Preparing and Playing show the pause button and start the blink; Stopped
                    // resets the seek bar and blanks a real title; Paused shows play and stops the
                    // blink.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinkTimer();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlinkTimer();
                            if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinkTimer();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinkTimer();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                    // After every state change the rows are redrawn and the cache states
                    // synchronized again.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheStateTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int pos = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track, and while the service is stopped a real title is
                    // blanked instead of showing the new text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if(audioService != null){
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a missing message leaves it.
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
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
     * Broadcast receiver for playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlayer is computed against the old playlist before it is replaced: it is true
                // when the service has no playlist or holds the old one, so the new playlist can
                // be handed over below.
                boolean isPlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current modes are read before the replacement so the loaded playlist keeps
                // the user's modes instead of the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                //Get the current mode before refreshing the playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio292457_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    //Set the current mode(before refresh) to playlist.
                    playlist.shuffleMode = shuffleMode;

                    // The service is synchronized before the rows, indicators and file are
                    // refreshed, and then gets the playlist when isPlayer; the seek bar updates
                    // last, and a paused player stops the blink.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (isPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinkTimer();
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved playlist, the playlist is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a loaded playlist, except it is not saved here because the expand
                // intent asked for a save, and the spinner stops even when no playlist arrived.
                boolean isPlayer= (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                //Get the current mode before refreshing the playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio292457_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    //Set the current mode(before refresh) to playlist.
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    if (isPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292457.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and valueOf throws for any other
                // value; only ERROR_EXPANDING stops the spinner.
                String statusStr = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    private void setTrackAsSound(int menuItemIndex, int ringtoneType) {
        // The checks run in order: mounted external storage, a playlist, a valid row with an item,
        // a track that is not a live stream, and a phone for ringtones; each failure shows its own
        // toast.
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menuItemIndex)) {
                    item = playlist.getItem(menuItemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                       Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder used for assets and the
                        // sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the CacheStateTask over the playlist, replacing one that is still running.
     */
    private void startCacheStateTask() {
        // Needs both a playlist and a bound cache service; refreshAdapter and the cache connection
        // call this again as each of them arrives.
        if (this.playlist == null || this.cacheService == null) {
            return;
        }
        // An older run is cancelled so only the newest one reports; cancel(true) may interrupt its
        // thread.
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
        }
        this.cacheStateTask = new CacheStateTask();
        // activity is set before execute because doInBackground reads it.
        this.cacheStateTask.activity = this;
        this.cacheStateTask.execute();
    }

    /**
     * Synchronizes the cache state of each track with the player and storage state
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {
        /**
         * Runs on a background thread over each playlist item, correcting cache entries against
         * the file system, the network setting and the player state, and returns whether any entry
         * changed so onPostExecute can redraw the rows.
         */
        Audio292457 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            // The services are read once, since onStop or onDestroy may clear the fields while
            // this runs.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            // Without a playlist or cache service it reports no change.
            if (activity.playlist != null && cacheService != null) {
                // With storage unavailable, every finished entry loses its finished mark;
                // networkAvailable gates starting queued downloads.
                boolean storageAvailable = NetworkUtils.isCacheEnabled();
                boolean networkAvailable = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlayer = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(), and isPlayer being false already marks every row as not
                    // current.
                    AudioItem currentItem = isPlayer ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every item, so a run replaced by a newer one stops
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A finished entry whose file is gone, or whose storage is
                                // unavailable, is marked unfinished.
                                if (cacheItem.finished && !(storageAvailable && activity.isCached(cacheService, uri))) {
                                    cacheService.setFinished(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when the network allows it;
                                // entries marked playing or streaming that are not the service's
                                // current track are reset to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayer || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state, STREAMING or PLAYING
                            // while playing and PAUSED while paused; this marks a change on every
                            // run in those states, so the rows redraw each time.
                            if (isPlayer && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the finished marks are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).finished
                                    && !(storageAvailable && activity.isCached(cacheService, uri))) {
                                cacheService.setFinished(uri, false);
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

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the run was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
