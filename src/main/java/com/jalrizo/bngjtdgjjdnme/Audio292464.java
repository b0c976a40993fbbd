/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, seek, previous, next,
 * shuffle and repeat controls, and per-track context actions. Playback runs in AudioService and
 * download or cache state lives in AudioCacheService; onStart binds both and registers the
 * broadcast receivers, and onStop undoes all of it. The playlist is either built at once from
 * resource arrays or requested from Audio292464_PlaylistManager, whose broadcasts hand back a
 * loaded or expanded list. The activity and the bound service each hold a Playlist, and every
 * hand-over resets the service's startIndex. Shuffle and repeat modes persist in shared
 * preferences, and "set as sound" runs a chain: write-settings screen, storage permission, then
 * SetRingtoneService.
 */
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
import android.media.MediaMetadataRetriever;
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
 * The activity listens for its own control buttons and for the PlaylistAdapter's item clicks and
 * context-menu requests. refreshList passes this instance three times when it builds the adapter.
 */
public class Audio292464
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Extra carrying the index of the track to start. onClick puts the playlist's current index
     * here and playIndex puts the chosen row.
     */
    private static final String EXTRA_EPISODE_INDEX = "com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX";
    /**
     * Player-type extra, always sent as 0 by this class on play and start intents.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE";
    /**
     * Cache state file that cacheConnection asks the cache service to load, through queueLoad, as
     * soon as it connects.
     */
    private static final String FILENAME_CACHE = "Audio292464_cache.dat";
    /**
     * Playlist file that the PlaylistManager loads, saves and writes after expanding.
     * loadPlaylist, savePlaylistFile and expandPlaylist all pass it.
     */
    private static final String FILENAME_PLAYLIST = "Audio292464_playlist.json";
    /**
     * Path given to every Playlist.PlaylistExpander here: the synchronous build in onCreate and
     * the seed list in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio292464/playlist_775021_703316_292464";
    /**
     * Request code for the system write-settings screen. onActivityResult matches it, and it stays
     * apart from the 1 to 3 codes used for the storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Maximum playlist age passed to loadPlaylist: 24 * 60 * 60 * 1000 = 86,400,000 ms. The
     * product is computed in int arithmetic, where it fits well below 2,147,483,647, and then
     * widened to long.
     */
    private static final long TWENTY_FOUR_HOURS_IN_MILLISECONDS =
            24 * 60 * 60 * 1000;
    private static boolean analyticsEnabled = true;
    /**
     * Static and shared by every instance. isParentReachable asks it about the "material" theme.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Playback service taken from the binder in playerConnection. It stays null until the first
     * connection and is cleared in onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set to true when the cache bind is requested, not when it connects, so onStart never binds
     * twice. onStop clears it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync runs at a time, because startCacheSyncTask cancels the previous task before
     * it starts another.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track-info dialog. onPrepareDialog restores it when a description
     * is shown, and it is reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by fillTrackInfo, survive recreation through the saved
     * bundle and are read by onPrepareDialog. A null or empty value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", so a recreated
     * activity's onPrepareDialog starts the lookup again for it.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it with
     * interrupt.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream's uri equal to this value skips the metadata fetch in onPrepareDialog.
     * volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Whether the list comes from the PlaylistManager rather than straight from resources. It
     * controls onRestart reloading and onStop saving, and is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0. onCreate always clears
     * it.
     */
    private boolean refreshPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while refreshNeeded is true. It is null until
     * onCreateOptionsMenu runs, and the spinner methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed. onCreateOptionsMenu shows it
     * once refreshMenuItem is available.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item. It is true only when the playlist is expandable, and is saved
     * as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be on screen. onCreate uses it to choose a 0
     * max age, so the reload does not wait on the cache age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding pendingCache;
    /**
     * The view fields are looked up lazily. onStop nulls titleView and progressBar, so the next
     * updateProgress finds them again and refreshes the title from the service.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate resolves it once, and the share fallback text uses it
     * for the app name.
     */
    int appNameResId = -1;
    /**
     * A pending "set as sound" request is kept here across the settings screen and the permission
     * prompt. requestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and
     * requestTrackIndex is the track index. -1 in both means nothing is pending.
     */
    private int requestCode = -1;
    private int requestTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick mode changes replace the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyColors in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarted marks a bind that is in flight, and serviceBound marks one that has
     * connected. onStart binds only when both are false, so a second onStart before the connection
     * does not bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * All menu switches start true. The context menu and options menu builders, and the matching
     * handlers, check them before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. It delivers
     * dialog and info-result work after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * On connect, the activity and service playlists are brought together: the activity adopts the
     * service's list if it is the same one, or gives the service its own list if the service has
     * none.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, and the service comes out of its serviceRef.
            Audio292464.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio292464.this.serviceBound = true;
            // Runs before the playlist hand-over. updateProgress enables the seek bar only when
            // isPlayingPlaylist is already true.
            Audio292464.this.updateProgress();
            if (Audio292464.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio292464.this.blinkStop();
            }
            // If the service holds a different non-empty list, neither side changes. The activity
            // keeps its own list, and the controls stay disabled until the service plays it.
            if (Audio292464.this.playlist != null && Audio292464.this.audioService != null) {
                Playlist servicePlaylist = Audio292464.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the lists are the same, the activity takes the service's instance, so
                    // its current index and player state follow the player. The adapter is pointed
                    // at that instance too.
                    if (Audio292464.this.playlist.isSameAs(servicePlaylist)) {
                        Audio292464.this.playlist = servicePlaylist;
                        // After any hand-over, startIndex goes back to 0 and setAutoPlay(false)
                        // is called. Binding alone is not meant to start a track.
                        Audio292464.this.audioService.startIndex = 0;
                        Audio292464.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio292464.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio292464.this.audioService.setPlaylist(Audio292464.this.playlist);
                    Audio292464.this.audioService.startIndex = 0;
                    Audio292464.this.audioService.setAutoPlay(false);
                }
                if (Audio292464.this.refreshPending) {
                    Audio292464.this.playIndex(0);
                    Audio292464.this.refreshPending = false;
                }
            }
            // The indicators are redrawn here because the shuffle and repeat lookups can fall back
            // to the service once it is bound.
            Audio292464.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio292464.this.serviceBound = false;
        }
    };
    /**
     * On connect, the cache file is queued for loading and a cache sync starts. This sync path
     * does not depend on a playlist reload, because startCacheSyncTask returns early while
     * cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio292464.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio292464.this.cacheBound = true;
            Audio292464.this.cacheService.queueLoad(FILENAME_CACHE);
            Audio292464.this.startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With cacheService null again, later sync requests return early and the context
            // actions use intents instead of direct calls.
            Audio292464.this.cacheService = null;
            Audio292464.this.pendingCache = null;
        }
    };
    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio292464.this.currentTimeView != null) {
                // Each tick flips blinkOn, so the label alternates between VISIBLE and
                // INVISIBLE. INVISIBLE keeps the label's space, so the controls don't shift
                // while it blinks.
                if (Audio292464.this.blinkOn) {
                    Audio292464.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio292464.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio292464.this.blinkOn = !Audio292464.this.blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed label once a second. It reposts itself only while the
     * service reports playing, so the loop ends on pause or stop and updateProgress starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio292464.this.audioService != null) {
                if (Audio292464.this.progressBar != null) {
                    int position = Audio292464.this.audioService.getPosition();
                    // -1 is the service's value for an unknown position. The label then shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        Audio292464.this.progressBar.setProgress(position);
                        Audio292464.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio292464.this.progressBar.setProgress(position);
                        Audio292464.this.setCurrentTime("0:00");
                    }
                    if (Audio292464.this.audioService.isPlaying()) {
                        Audio292464.this.progressBar.postDelayed(Audio292464.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292464_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.requestCode != -1 && this.requestTrackIndex != -1) {
                    this.requestStoragePermission(this.requestCode, this.requestTrackIndex);
                }
            } else {
                this.requestCode = -1;
                this.requestTrackIndex = -1;
            }
        }
        // The superclass sees every result, including this request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's list to the service, resets startIndex, and starts
                    // the service with the play action and the list's current index, or 0 when
                    // there is no list. Sending it through startService, not only binding, keeps
                    // the service running after onStop unbinds.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra(EXTRA_EPISODE_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, previous and next are sent to the
                // service. Otherwise only the local selection moves and the rows redraw, and no
                // playback starts.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Each step
                // shows its status toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index and the group id selects the action, as built in
        // onCreateItemContextMenu. Items whose id is -1 go straight to the superclass.
        int index = menuItem.getItemId();
        boolean handled;
        if (index != -1) {
            // Groups 1 to 3 all run the same permission chain and differ only in the request code,
            // which later selects ringtone, notification or alarm. Group 4 shares, 6 shows info,
            // 11 to 13 download or cancel, 14 and 15 play, 16 to 18 pause, stop or rewind, and 19
            // deletes the cached file.
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // With write-settings already allowed, the chain skips to the storage
                        // permission. Otherwise the settings screen is asked for first. Both paths
                        // store the pending request before any dialog opens.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, index);
                            break;
                        }
                        this.requestWriteSettings(1, index);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, index);
                            break;
                        }
                        this.requestWriteSettings(2, index);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, index);
                            break;
                        }
                        this.requestWriteSettings(3, index);
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(index);
                            if (item != null) {
                                // The shared text names the item and, for a remote item, adds its
                                // uri. An empty result falls back to "listening to" with the app
                                // name.
                                String text = this.buildNowPlayingText(item);
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to choose and start the lookup.
                            this.pendingItem = item;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        // Only downloadable items that are not live streams are downloaded. A
                        // bound cache service is called directly. Otherwise an explicit DOWNLOAD
                        // intent carries the uri, and the third download argument and the AUTOPLAY
                        // extra are true here and false for group 12.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service. There is no intent path for it.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start the chosen index.
                    this.playIndex(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playIndex(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service is playing this list and isCurrentIndex
                    // accepts the index.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Rewind: for the current track of the list being played, the player seeks to
                    // 0 and the saved progress is cleared. For any other track only the cache's
                    // saved progress is cleared, which needs the cache service. Rows redraw only
                    // if something was reset.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            if (this.cacheService != null) {
                                // Deletion goes straight to a bound cache service, or else through
                                // a DELETE intent carrying the uri.
                                this.cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go to the superclass, and its result is returned instead of
                    // true.
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio292464_activity_title);
        // Loads the music controls from their own layout into the stub. If inflating yields
        // nothing, the stub is hidden instead.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // These keys mirror onSaveInstanceState exactly. A key read here must also be written
        // there.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A lookup that was in progress, or a dialog that was open, counts as restoring.
            // Example: rotating with the info dialog open makes loadPlaylist(0), while a fresh
            // launch passes 86,400,000.
            restoringTrackInfo = this.pendingItem != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown only when one was saved. setTrackTitle also stores it back
            // into statusText.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.refreshPending = false;
        // There are three paths here. If the manager is not loading or expanding and the list is
        // expandable, it is loaded asynchronously and arrives through PlaylistManagerReceiver. If
        // it isn't expandable, it is built synchronously from the resource arrays. If the manager
        // is already at work, its playlist arrives through PlaylistManagerReceiver.
        if (!Audio292464_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio292464_track_types, R.array.Audio292464_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? TWENTY_FOUR_HOURS_IN_MILLISECONDS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                // The four resource arrays supply files, titles, descriptions and types. The
                // persisted modes are applied before build, so the synchronous list starts with
                // the same shuffle and repeat state as a loaded one.
                Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Audio292464_track_files, R.array.Audio292464_track_titles, R.array.Audio292464_track_descriptions, R.array.Audio292464_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = this.getShuffleMode();
                filledExpander.repeatMode = this.getRepeatMode();
                filledExpander.className = this.getClass().getName();
                this.playlist = filledExpander.build();
                this.refreshList();
            }
        } else {
            // Only on a first launch while the manager is already busy are the flags recomputed.
            // After recreation the restored flags are kept.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio292464_track_types, R.array.Audio292464_track_files);
            }
            // The spinner may not show yet. Before the options menu exists, showRefreshSpinner
            // only records progressPending.
            if (Audio292464_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name. The rotation is recorded once here.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyColors to take the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        this.applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept, so onPrepareDialog can fill its rows and
                // onSaveInstanceState can read the scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio292464.this.showingTrackInfo = false;
                        // The next track's info gets a fresh dialog.
                        Audio292464.this.removeDialog(DIALOG_TRACK_INFO);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio292464.this.showingTrackInfo = false;
                        Audio292464.this.removeDialog(DIALOG_TRACK_INFO);
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With a lookup running, it is cancelled with interrupt, and its item is
                        // dropped so a recreation does not restart it. The dialog is then removed
                        // so the next request builds a fresh one.
                        if (Audio292464.this.pendingTask != null) {
                            Audio292464.this.pendingTask.cancel(true);
                            Audio292464.this.pendingTask = null;
                            Audio292464.this.pendingItem = null;
                            Audio292464.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before this point, through progressPending, is applied now that
            // the refresh item exists.
            if (this.progressPending) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position and current track first, so refreshList can
                // scroll back once the expanded list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // The shared text prefers what the service is playing: its now-playing text,
                // unless it is empty or the no_track placeholder, plus the uri of a remote item.
                // With no track in the service, it uses the activity's current item.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // Example: no service track and no current index leave text empty, so the share
                // reads "listening to" with the app name.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // The superclass is consulted only for items this switch did not report as handled.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each field row (heading, rule line and text) is shown only when its value is
            // non-empty. Otherwise the row is set to GONE, so missing data leaves no blank
            // space.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // The title row is always shown. With no title, the track_has_no_title text
                // appears.
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content. It is restored only when a description row is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio292464.this.trackInfoScrollY);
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
            // The lookup depends on the item type. A live stream gets a metadata fetch, unless its
            // uri equals lastBadHtml, in which case it shows empty info at once. A packaged asset
            // is read through an asset file descriptor. Anything else is read from its uri.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.hasNewStatus(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio292464_StreamInfoListener(this, item));
                        this.pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback mp3InfoCallback = new Audio292464_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask mp3InfoTask = new AssetInfoTask(mp3InfoCallback);
                        this.pendingTask = mp3InfoTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            mp3InfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException iOException) {
                            iOException.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio292464_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(mp3InfoCallback);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, the progress dialog is removed, with a toast.
                this.handler.post(new Audio292464_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    // A mode that maps to no entry checks "off".
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.requestTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.requestTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.requestTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.requestCode = -1;
        this.requestTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio292464_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(TWENTY_FOUR_HOURS_IN_MILLISECONDS);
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
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is written only while it is showing and its scroll view is
        // found. Otherwise onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and
            // player type travel on the bind intent.
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Player broadcasts: state changes, now-playing text, position, track change and
            // errors, all with the DEFAULT category.
            IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // The cache service keeps each track's cache state. cacheBound is set before binding, as
        // serviceStarted is for the player; onStop clears it after unbinding.
        if (!this.cacheBound) {
            this.cacheBound = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, intentFilter);
        }
        // On a first start the service is usually not yet connected, so this leaves the seek bar
        // disabled until playerConnection calls it again.
        this.updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio292464_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            // Clearing serviceStarted lets the next onStart bind again.
            this.serviceStarted = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        // Nulling titleView makes the next updateProgress reload the title from the service.
        this.titleView = null;
        this.progressBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no per-app write-settings permission, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // "phone" is the telephony service name. The result hides the ringtone menu entry and
        // blocks setting a ringtone when false.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // PHONE_TYPE_NONE means no voice radio. A missing TelephonyManager counts as having
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item gets a space and its uri appended. With no title the uri alone is used, or "" if there
     * is none. The text is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * The request is stored first because the answer arrives later in a callback. Without the
     * storage permission, either a rationale dialog asks first or the system prompt opens at once.
     * With it, the sound is set right away and the request is cleared.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        this.requestCode = requestCode;
        this.requestTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio292464.this.requestCode = -1;
                                Audio292464.this.requestTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field still holds the code stored on entry, so the result
                                // comes back to onRequestPermissionsResult under the same 1 to 3
                                // code.
                                ActivityCompat.requestPermissions(Audio292464.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio292464.this.requestCode);
                                break;
                            }
                            default: {
                                Audio292464.this.requestCode = -1;
                                Audio292464.this.requestTrackIndex = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio292464.this.requestCode = -1;
                        Audio292464.this.requestTrackIndex = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            this.requestCode = -1;
            this.requestTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * page and the flow resumes in onActivityResult. Cancel, back or any other button drops the
     * request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.requestCode = requestCode;
        this.requestTrackIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio292464.this.requestCode = -1;
                        Audio292464.this.requestTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" uri opens the settings page for this app.
                        intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                        Audio292464.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        Audio292464.this.requestCode = -1;
                        Audio292464.this.requestTrackIndex = -1;
                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio292464.this.requestCode = -1;
                Audio292464.this.requestTrackIndex = -1;
            }

        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument. The
        // cancel listener covers back or an outside touch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL redraws the plain shuffle icon in the inactive color. SHUFFLE keeps the
        // current drawable and only applies the active tint.
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is applied to the activity's list, which shuffles when the mode is SHUFFLE, and
        // to the service's list. Then the indicator is redrawn, the mode is persisted as
        // PLAYLIST_MODE and the optional toast is shown.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when there is no local list or hasSameOrder
            // reports that it differs from the activity's list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, and the lookups read this preference back right
                // away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showStatusToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told first, then the local list, then the indicator and the preference
        // REPEAT_MODE. A null or empty message skips the toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showStatusToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The persisted name is the source of truth, with "OFF" as the default when nothing is
        // stored. valueOf throws IllegalArgumentException for a stored name that matches no
        // constant.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup for shuffle under PLAYLIST_MODE, with "SEQUENTIAL" as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only while playing and while the
        // service's list is this activity's list.
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewStatus(String uri) {
        // False for a null uri or for the uri recorded in lastBadHtml, which skips the live
        // metadata fetch.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private boolean hasCachedFile(AudioCacheService cacheService, String uri) {
        // Checks that the cache's file for the uri exists on disk. A null service or an empty uri
        // counts as not cached.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private void showStatusToast(String message) {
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

    /**
     * -1 takes the toolbar theme's text color when the theme attribute resolves. The inactive
     * color derives from the active one, or equals it when the theme is missing. The transport
     * controls and labels get the active color, and shuffle and repeat start inactive until their
     * indicators are redrawn.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * These setters find their views lazily and do nothing while the view is missing.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it is still saved and restored
        // across recreation.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Moves the local selection first. Playback starts only if the adapter has a row at that index
     * and a service reference exists. The play intent doubles as the bind intent when the
     * connection is not up.
     */
    private void playIndex(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(EXTRA_EPISODE_INDEX, index);
            this.startService(intent);
            // Nulling titleView lets updateProgress, or the next connection, reload the title for
            // the new track.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateProgress();
            }
        }
    }

    /**
     * Asks the manager to load the saved list if it is no older than maxAge. The answer arrives as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.action.LOAD", null, this, Audio292464_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.action.SAVE", null, this, Audio292464_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // The playlist travels through a static setter rather than the intent, and it is set
        // before the SAVE intent starts.
        Audio292464_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0 so the
            // scroll restore stays in range.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        if (this.playlist.playerState != null) {
                            editor.putString("playerState", this.playlist.playerState.name());
                        }
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It restores the saved
     * scroll row, refreshes cache states, and may start playback when refreshPending is set.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio292464));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // The new playlist's rows get their cache states.
            this.startCacheSyncTask();
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                // This reads as stopped, or else paused on a different list. Example: stopped
                // starts track 0, paused on another list starts track 0, and paused on this list
                // leaves the player alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playIndex(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Expansion starts from an empty expander list carrying the path, the modes and the class
     * name. The resource array ids go in extras so the manager can fill it. SAVE_AFTER_EXPANDING
     * writes the result to the playlist file, and PLAYLIST_EXPANDED delivers it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio292464_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = PLAYLIST_KEY;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio292464_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292464_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292464_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292464_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292464_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Before onCreateOptionsMenu the refresh item is null, so the request is only recorded in
     * progressPending.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on every call. It is enabled only while the service plays
     * this list, with its maximum set to the track duration, and the one-second ticker starts only
     * while playing.
     */
    private void updateProgress() {
        this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The title is set from the service only when titleView is null, which happens
                    // after onStop or a new playIndex. A title set by a broadcast is not
                    // overwritten.
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.progressBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the progressUpdater's own setProgress calls
                        // never feed back into the player. The label follows the drag even when
                        // the service plays another list.
                        if (fromUser && Audio292464.this.audioService != null) {
                            if (Audio292464.this.isPlayingPlaylist()) {
                                Audio292464.this.audioService.seekTo(progress);
                            }
                            Audio292464.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the seek bar and elapsed label back at zero without touching the player.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Needs the elapsed label to exist. The label is made visible as blinking starts.
     */
    private void blinkStart() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkStop() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Maps the three RingtoneManager types to their names. Any other type throws
     * IllegalArgumentException, and the callers pass only these three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    private void setAsSound(int index, int type) {
        // "mounted" is Environment's mounted-storage state. Without it the request ends with a
        // toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound, and a ringtone needs telephony.
                    // Otherwise SetRingtoneService gets the item, the playlist folder and the
                    // type, and reports back by broadcast.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: item title "Station" and song title "Tune" give "Station", two line separators,
     * then "Tune". The status block holds five lines: online or offline, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared here, so
     * those rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo trackInfo) {
        // StreamInfo.empty() is compared by reference. A failed or skipped fetch passes it in, and
        // only the title and description are then shown.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.online != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends the track info lookup: the task is done. (The stream info listener, track info callback
     * and fallback call it.)
     */
    void clearTrackInfoTask() {
        this.pendingTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Forgets the item whose info was asked for, so a recreation does not ask again.
     */
    void clearPendingItem() {
        this.pendingItem = null;
    }

    /**
     * The task and item are cleared at once, so a recreation does not restart the lookup. The
     * dialog work is posted so it runs on the handler's thread after this call returns: drop the
     * progress dialog, fill the fields, start at the top, then show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio292464.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio292464.this.fillTrackInfo(item, trackInfo);
                    Audio292464.this.trackInfoScrollY = 0;
                    Audio292464.this.showingTrackInfo = true;
                    Audio292464.this.showDialog(DIALOG_TRACK_INFO);
                    Audio292464.this.hasNewStatus(item.uri);
                }
            });
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list neither matches the current one nor is the same as the new one,
        // nothing is handed over. Otherwise the current track is carried across, the new list gets
        // the player's state, and it replaces the service's list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept if it still points at the item the service
                    // is playing. Otherwise the new list is searched for that item, then for its
                    // uri. Example: an item found only by uri at position 4 makes 4 current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Every hand-over in this class resets startIndex to 0 right after setPlaylist. Keep
            // the two together.
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            this.playIndex(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status-change, downloaded and deleted
     * broadcasts.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it.
            if (Audio292464.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio292464.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's list, so another list's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio292464.this.isPlayingPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a missing or unknown one
                    // is ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (RuntimeException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, starts blinking and
                        // zeroes the progress.
                        case Preparing: {
                            if (Audio292464.this.audioService != null) {
                                Audio292464.this.setTrackTitle(Audio292464.this.audioService.getNowPlayingText());
                            }
                            Audio292464.this.updatePlayPauseButtons(true);
                            Audio292464.this.blinkStart();
                            if (Audio292464.this.progressBar != null) {
                                Audio292464.this.progressBar.setProgress(0);
                            }
                            Audio292464.this.setCurrentTime("0:00");
                            break;
                        }
                        // Stopped resets the progress and shows play. The title is blanked unless
                        // it already shows the no_track placeholder.
                        case Stopped: {
                            Audio292464.this.resetProgress();
                            Audio292464.this.updatePlayPauseButtons(false);
                            Audio292464.this.blinkStart();
                            if (Audio292464.this.statusText != null && !Audio292464.this.statusText.equals(Audio292464.this.getString(R.string.no_track))) {
                                Audio292464.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Playing runs updateProgress, which restarts the one-second ticker that
                        // stops whenever playback halts.
                        case Playing: {
                            Audio292464.this.updateProgress();
                            Audio292464.this.updatePlayPauseButtons(true);
                            Audio292464.this.blinkStart();
                            break;
                        }
                        case Paused: {
                            Audio292464.this.updatePlayPauseButtons(false);
                            Audio292464.this.blinkStop();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows redraw on every known state change.
                    RecyclerView.Adapter adapter = Audio292464.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state.
                    Audio292464.this.startCacheSyncTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio292464.this.progressBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        Audio292464.this.progressBar.setProgress(position);
                        Audio292464.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder. While stopped, a new text is
                    // blanked unless the current title is that placeholder.
                    String nowPlaying = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio292464.this.audioService != null && Audio292464.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio292464.this.statusText != null
                                && !Audio292464.this.statusText.equals(Audio292464.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio292464.this.getString(R.string.no_track);
                    }
                    Audio292464.this.setTrackTitle(nowPlaying);
                } else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio292464.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask() {
        if (this.playlist == null || this.cacheService == null) {
            return;
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        // Each run needs a new task, because an AsyncTask instance can be executed only once.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Runs off the main thread and brings each row's cache entry in line with the player.
     * onPostExecute redraws only when something changed.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        Audio292464 activity;

        @Override
        protected Boolean doInBackground(Void ... params) {
            boolean changed;
            AudioCacheService cacheService = this.activity.cacheService;
            AudioService audioService = this.activity.audioService;
            if (this.activity.playlist != null && cacheService != null) {
                // The two NetworkUtils flags decide whether a finished entry keeps its flag when
                // its file exists, and whether queued entries download now.
                boolean wifiOnly = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, the empty item stands in, so areSame compares
                    // each row against it.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Example: with wifiOnly false, every finished entry has its flag
                                // cleared. With it true, only entries whose file is missing are
                                // cleared.
                                if (cacheItem.finished && !(wifiOnly && this.activity.hasCachedFile(cacheService, uri))) {
                                    cacheService.setFinished(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's state: STREAMING or PLAYING while
                            // it plays, PAUSED when paused, and unchanged otherwise.
                            if (playingThisPlaylist && isCurrent) {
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
                    // Without a bound player, only the finished flags are checked.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).finished && !(wifiOnly && this.activity.hasCachedFile(cacheService, uri))) {
                                cacheService.setFinished(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = cacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled or unchanged run does not redraw.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Takes the manager's results. LOADED and EXPANDED adopt the new list, NOT_LOADED starts an
     * expansion, and ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before the field is replaced, against the old list. The service
                // is updated only if its list is absent or the same as the old one.
                if (Audio292464.this.audioService == null
                        || Audio292464.this.audioService.getPlaylist() != null && !Audio292464.this.audioService.getPlaylist().isSameAs(Audio292464.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio292464.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio292464.this.getShuffleMode();
                Playlist loadedPlaylist = Audio292464_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio292464.this.playlist = loadedPlaylist;
                    // The persisted modes override whatever the loaded list carries.
                    Audio292464.this.playlist.repeatMode = repeatMode;
                    Audio292464.this.playlist.shuffleMode = shuffleMode;
                    Audio292464.this.syncServicePlaylist(Audio292464.this.playlist);
                    Audio292464.this.refreshList();
                    Audio292464.this.updateModeIndicators();
                    // The adopted list is written back through the manager.
                    Audio292464.this.savePlaylistFile();
                    if (updateService) {
                        Audio292464.this.audioService.setPlaylist(Audio292464.this.playlist);
                        Audio292464.this.audioService.startIndex = 0;
                    }
                    Audio292464.this.updateProgress();
                    if (Audio292464.this.audioService != null && Audio292464.this.isPlayingPlaylist()
                            && Audio292464.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio292464.this.blinkStop();
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                Audio292464.this.expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio292464.this.audioService == null
                        || Audio292464.this.audioService.getPlaylist() != null && !Audio292464.this.audioService.getPlaylist().isSameAs(Audio292464.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio292464.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio292464.this.getShuffleMode();
                Playlist expandedPlaylist = Audio292464_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio292464.this.playlist = expandedPlaylist;
                    Audio292464.this.playlist.repeatMode = repeatMode;
                    Audio292464.this.playlist.shuffleMode = shuffleMode;
                    Audio292464.this.syncServicePlaylist(Audio292464.this.playlist);
                    Audio292464.this.refreshList();
                    Audio292464.this.updateModeIndicators();
                    if (updateService) {
                        Audio292464.this.audioService.setPlaylist(Audio292464.this.playlist);
                        Audio292464.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                Audio292464.this.hideRefreshSpinner();
            } else if (!"com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.Audio292464.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio292464.this.hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
