/*
 * Runs one playlist screen: a list of audio tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar, a track info dialog and per-track actions to set a sound, share,
 * cache or control playback. The playlist comes either straight from resource arrays or from
 * Audio292532_PlaylistManager, which gets LOAD, EXPAND and SAVE intents and answers with
 * broadcasts to PlaylistManagerReceiver. Playback runs in a bound AudioService that takes commands
 * as startService intents and reports back by broadcast, and CacheSyncTask reconciles the cache
 * states held by a bound AudioCacheService. onStart binds and registers and onStop undoes it, so
 * most methods first check that the playlist and services are there.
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

public class Audio292532 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen started in ensureWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending set-as-sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 serve twice: as runtime permission request codes and as context menu group ids
     * in onCreateItemContextMenu, so onContextItemSelected can pass the group id straight on as
     * the request code and onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE_PERM = 1;
    private static final int REQUEST_NOTIFY_SOUND_PERM = 2;
    private static final int REQUEST_ALARM_SOUND_PERM = 3;
    /**
     * Name of the saved playlist file, sent as the FILENAME extra with every LOAD, EXPAND and SAVE
     * intent to the playlist manager, so all three work on the same file.
     */
    private static final String FILENAME_PLAYLIST = "Audio292532_playlist.json";
    /**
     * File the cache service is told to load through queueLoad as soon as cacheConnection
     * connects.
     */
    private static final String FILENAME_CACHELIST = "Audio292532_cache.dat";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key pairs with
     * the field of the same meaning, so adding saved state means adding a key on both sides.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean sFirstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share actions use it to name the
     * app when no track text is available.
     */
    int appNameResId;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshItem is found, and the flag is saved
     * across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist can be expanded,
     * since only then does refreshing have anything to do.
     */
    private boolean needRefreshAction;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code and track position carried across the permission dialogs, the write-settings
     * screen and the permission result; -1 in either field means nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermArg = -1;
    private PlayerType playerType;
    private int toolbarColor;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Set by applyColorTheme; controls that are on (shuffle on, repeat on) use activeColor and
     * controls that are off use inactiveColor.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarted is set before
     * bindService so onStart and playTrackAt do not bind a second time while a connection is
     * pending; onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, which is why nearly every caller checks it.
     */
    private AudioService audioService;
    /**
     * Set to true before binding in onStart rather than on connection, so a second onStart during
     * a pending bind does not bind again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheObserver;
    /**
     * At most one sync runs: startCacheSyncTask cancels the previous task before starting a new
     * one, and onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;
    // Receives cache state changes from the audio cache service
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is up; onPrepareDialog fills the dialog only when it
     * is set, and it is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog sections; a null or empty value hides that section's heading,
     * divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; saved as a
     * Parcelable so a recreated activity can start the fetch again from onPrepareDialog.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from a worker thread is seen by the UI thread; isNewBadHtml compares a
     * stream URI against it to decide whether to fetch live metadata.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Text last put into the title view, saved across recreation and compared against the no_track
     * string by the service receiver.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the first track plays as soon as both the playlist and the player service are
     * ready; refreshPlaylistView and onServiceConnected each check it, and whichever sees both
     * first plays and clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Switches for the context menu items and the share action; each gates both adding the item
     * and acting on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Created on the thread that builds the activity, so runnables posted to it from task
     * callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    int lastRotation = -1;

    /**
     * Lowercases the type name, so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the defaults used before onCreate; activeColor and inactiveColor start equal and keep
     * that value until applyColorTheme finds a toolbar theme or tint.
     */
    public Audio292532() {
        super();
        this.appNameResId = -1;
        this.playerType = PlayerType.STREAM;
        this.retainingInstance = false;
        this.showingTrackInfo = false;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.playlistExpandable = false;
        this.refreshAnimating = false;
        this.needRefreshAction = false;
        this.ringtoneReceiver = null;
        this.playlistReceiver = null;
        this.pendingAutoPlay = false;
    }

    // Toggles the current time text so it blinks while playback is paused.
    private class BlinkRunnable implements Runnable {
        /**
         * Starts false, so the first run hides the time text and the next shows it again.
         */
        private boolean blinkOn;

        private BlinkRunnable() {
            super();
            this.blinkOn = false;
        }

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after each run, so successive runs alternate hidden and shown; a null
                // currentTimeView leaves the flag unchanged.
                blinkOn = !blinkOn;
            }
        }
    }

    /**
     * Drives BlinkRunnable while playback is paused; stopBlinking also forces the time text
     * visible so a stop between two runs cannot leave it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new BlinkRunnable());

    /**
     * Polls the player once a second while it plays: each run copies the position into the seek
     * bar and time text, then reposts itself on the seek bar only if the player is still playing,
     * so the loop ends on its own after pause or stop and refreshSeekBar restarts it.
     */
    private class ProgressUpdater implements Runnable {
        @Override
        public final void run() {
            int position;

            if (audioService != null && seekBar != null) {
                position = audioService.getPosition();
                // A position of -1 means the player has none; the text then shows 0:00 instead of
                // a formatted -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    }

    private Runnable progressUpdater = new ProgressUpdater();

    /**
     * The activity field must be set before execute, since doInBackground reads the playlist and
     * both services from it; startCacheSyncTask does this.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio292532 activity;

        @Override
        protected final void onCancelled() {
        }

        // Brings the cache states of the playlist items in line with the files and the player.
        @Override
        protected final Boolean doInBackground(Void... params) {
            int count;
            boolean clearFinished;
            int i;
            String uri;
            // Both services are copied to locals first because onStop on the UI thread can null
            // the fields while this loop runs, and the loop must keep using the same objects.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (activity.playlist != null && cacheService != null) {
                // storageReady decides whether finished downloads can count as present on disk;
                // downloadOnWifi decides whether queued items may start downloading now.
                boolean storageReady = NetworkUtils.isCacheEnabled();
                boolean downloadOnWifi = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service plays a different playlist, current becomes an empty item,
                    // so no row here matches and any row left marked as playing is stopped.
                    boolean matchesPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = matchesPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    clearFinished = false;
                    // The cancel check on every pass lets a newer sync take over without waiting
                    // for this loop to reach the end of a long playlist.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean matches = AudioItem.areSame(audioItem, current);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A download marked finished whose file cannot be used, because
                                // storage is not ready or the file is gone, loses the finished
                                // mark; for example a deleted file turns the row back to not
                                // downloaded.
                                if (cacheItem.finished && !(storageReady && activity.cachedFileExists(cacheService, uri))) {
                                    cacheService.setFinished(uri, false);
                                    clearFinished = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when allowed, skipping items that
                                // cannot be downloaded and live streams, which have no end.
                                if (downloadOnWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesPlaylist || !matches)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    clearFinished = true;
                                }
                            }
                            // The current item's row takes the player's state: STREAMING or
                            // PLAYING while it plays, PAUSED when paused; a stopped player leaves
                            // the row as it is.
                            if (matchesPlaylist && matches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        clearFinished = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        clearFinished = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    clearFinished = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the finished marks can be checked, so play states are
                    // left untouched.
                    count = activity.playlist.size();
                    clearFinished = false;
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).finished
                                    && !(storageReady && activity.cachedFileExists(cacheService, uri))) {
                                cacheService.setFinished(uri, false);
                                clearFinished = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                clearFinished = false;
            }

            // True when any cache state changed, which tells onPostExecute whether the list needs
            // redrawing.
            return Boolean.valueOf(clearFinished);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread and redraws the whole list only when the task was not
            // cancelled, something changed and the list still exists.
            if (!(isCancelled() || !changed.booleanValue() || activity.playlistView == null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * joined by ", " with missing ones skipped, then the URI after a space if the item is remote,
     * all wrapped in the listening_to string. For example title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". An item with no title uses its URI, or an empty string, and
     * then gets no details or URI appended.
     */
    private String describeNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String description;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    title = description + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Saves the list scroll position and the playlist's player state and current index whenever
     * the screen leaves the foreground, so refreshPlaylistView can restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveViewState();
        this.retainingInstance = false;
    }

    /**
     * Last step before setAsSound: stores the request so an asynchronous answer can be matched,
     * then either asks for storage write permission, after a rationale dialog if Android says one
     * is due, or, when already granted, maps codes 1 to 3 to ringtone, notification or alarm and
     * sets the sound at once. A granted request later arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int requestCode, int songIndex) {
        this.pendingPermRequest = requestCode;
        this.pendingPermArg = songIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer but the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermRequest so the answer comes back
                                // under the same code onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio292532.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermRequest);
                                return;
                            default:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE_PERM:
                    setAsSound(songIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFY_SOUND_PERM:
                    setAsSound(songIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_PERM:
                    setAsSound(songIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished here, so the pending fields are cleared to keep
            // onActivityResult from replaying it.
            this.pendingPermRequest = -1;
            this.pendingPermArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * the playlist from resources. onCreate and onRestart pass 86,400,000 ms, which is 24 hours,
     * as the maximum age, and onCreate passes 0 while track info is being shown or restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.action.LOAD", null, this, Audio292532_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends the track info lookup: the task is done.
     */
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    static void resetTrackInfoScroll(Audio292532 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    static void clearPendingItem(Audio292532 activity) {
        activity.gettingTrackInfo = null;
    }

    /**
     * Clears the pending request first, then does the dialog work in a runnable posted to the
     * handler, so it runs on the UI thread whichever thread calls this. The runnable closes the
     * progress dialog, sets the track info fields and only then calls showDialog(2), because
     * onPrepareDialog reads those fields when the dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Without stream info only the item title is shown and the empty shoutcast
                    // text hides that section. With info, a non-empty song title follows a blank
                    // line, so item "Radio X" and song "Tune" give "Radio X", an empty line, then
                    // "Tune", and the shoutcast text gets five lines: online or offline status,
                    // current and unique listeners, peak, maximum and bitrate.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = new StringBuilder().append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
                    }
                    // Artist, album and year are emptied so their sections stay hidden, and the
                    // scroll is reset so the dialog opens at its top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; onPrepareDialog skips the live
     * metadata fetch for a stream whose URI equals lastBadHtml and shows empty info instead.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Checks the cache service's path for the URI on disk; a missing service or a null or empty
     * URI counts as no file.
     */
    private boolean cachedFileExists(AudioCacheService service, String uri) {
        return service != null && uri != null && uri.length() > 0 && new File(service.getPath(uri)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292532_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers the back key and touches outside the dialog, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * Exactly one of the two buttons is visible: pause only when the player is playing and is
     * playing this screen's playlist, otherwise play. Both views are looked up on first use and
     * then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean replaceWithPause = isPlaying && isPlayingOwnPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (replaceWithPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (replaceWithPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass an optional text such as the null
     * from the menu paths.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * On Android 6 and later, setting a system sound needs the write-settings grant, which only
     * the system settings screen can give. OK opens that screen for this package, and
     * onActivityResult, matched by REQUEST_WRITE_SETTINGS, continues to ensureStoragePermission
     * with the stored request and position; any other answer drops the request.
     */
    private void ensureWriteSettingsPermission(int requestId, int trackPosition) {
        this.pendingPermRequest = requestId;
        this.pendingPermArg = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermArg = -1;
            }
        });
    }

    /**
     * Looks the view up on first use and caches it; onStop does not reset this one, unlike the
     * title and seek bar.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Cancels a running info fetch with interruption and stops the blinker so neither touches
     * views of a destroyed activity; the service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    /**
     * A headingColor of -1 means no tint was given, so the toolbar theme's text color is used; if
     * the theme attribute is missing too, activeColor keeps its previous value. inactiveColor is
     * then derived from activeColor through the theme. Transport buttons and time texts get the
     * active color, while shuffle and repeat start inactive until updateShuffleIcon and
     * updateRepeatIcon recolor them. onCreate passes -1 and onToolbarSwatchReady passes the light
     * tint.
     */
    private void applyColorTheme(int headingColor) {
        int themeId;
        TextView title;
        if (headingColor != -1) {
            this.activeColor = headingColor;
        } else {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        // Without a toolbar theme the inactive color stays equal to the active one, so on and off
        // indicators look the same.
        this.inactiveColor = this.activeColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }
    }

    /**
     * The checks run in order: storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio if the sound is a ringtone. Each failure shows a long toast
     * instead of starting the service.
     */
    private void setAsSound(int trackPosition, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        boolean hasExternalStorage = "mounted".equals(externalStorageState);
        String ringtoneTypeName;
        AudioItem item;
        Intent intent;
        if (hasExternalStorage) {
            if (this.playlist != null) {
                item = null;
                if (this.playlist.isValidIndex(trackPosition)) {
                    item = this.playlist.getItem(trackPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            ringtoneTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches on the view id; every button here sends a command to the player or changes a
     * mode, and a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play does nothing until the service is bound. It hands the service this
                // playlist, resets its start index and sends the play action with the playlist's
                // current index (0 without a playlist) and player type 0.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player is on this playlist, previous and next go to the player;
                // otherwise only this screen's selection moves and the rows redraw, and nothing
                // starts playing.
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and setPlaylistMode saves the
                // choice and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Names a sound type for messages; only the three RingtoneManager types used here are
     * accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Also records the text in statusText, so it is saved across recreation and the receivers can
     * compare against it.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the player's. The player's list is
     * shuffled only if its order differs from this one after this one was shuffled, so when both
     * hold the same order they stay in step instead of being shuffled twice. The mode is written
     * with commit to the shared AudioActivity preferences, where getShuffleMode reads it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist current = null;
        if (this.audioService != null) {
            current = this.audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !current.hasSameOrder(this.playlist) : true)) {
                current.shuffle();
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
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the player and on this playlist, updates the icon and commits the mode name
     * under REPEAT_MODE, which getRepeatMode reads back; a null or empty text skips the toast, as
     * the options menu paths do.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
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
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Shuffle on keeps the current drawable and only switches to the active color; any other mode
     * sets the plain shuffle drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * ONE_TRACK has its own repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by color, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as capable; phone type 0,
     * TelephonyManager.PHONE_TYPE_NONE, means no radio, so on a device without telephony the
     * ringtone item is not offered and setAsSound refuses ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null) {
            return true;
        }
        if (tm.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Needs playlistView to exist, since its adapter supplies the item; without an adapter or a
     * bound service nothing plays. The play intent carries the row index. titleView is nulled so
     * refreshSeekBar rewrites the title from the service, and when not yet bound the same intent
     * is used to bind, with serviceStarted set so onStart will not bind again.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (!(item == null || this.audioService == null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (this.serviceBound) {
                refreshSeekBar();
            } else {
                this.serviceStarted = true;
                bindService(intent, this.playerConnection, 1);
            }
        }
    }

    /**
     * The playlist builder is set on the manager through a static setter before the service
     * starts, because the manager reads it from there rather than from the intent. The intent
     * names the four resource arrays and asks for a save after expanding, so the PLAYLIST_EXPANDED
     * handler need not save. The spinner runs until the receiver gets PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292532_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio292532/playlist_775021_703316_292532";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio292532_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292532_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292532_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292532_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292532_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask() {
        // Nothing can be synced before both the playlist and the cache service exist; the
        // cancelled task's onPostExecute checks isCancelled, so it will not redraw over the new
        // one.
        if (this.playlist == null || this.cacheService == null) {
            return;
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * The adapter is made on the first call and later only handed the new playlist. The scroll
     * position saved by saveViewState is restored, a pending auto-play is handled, and cache
     * states are synced for the new rows.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio292532));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                boolean ownPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so auto-play happens when the player is stopped, or
                // when it is paused on a different playlist; a player paused on this playlist is
                // left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !ownPlaylist) {
                    playTrackAt(0);
                }
                this.pendingAutoPlay = false;
            }
            // The new playlist's rows get their cache states
            startCacheSyncTask();
        }
    }

    // Hands the new playlist to the service, keeping the track that is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the player's list no longer matches this screen's old one but is the same
                // as the new one, the playing track's position is carried over. The player's own
                // index is used if it still points at the playing item; otherwise the new list is
                // searched by item and then by URI, so a player on item X at index 3 selects
                // whatever index X has in the new list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state; the early return above leaves a player
                // that holds an unrelated playlist untouched.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Needs currentTimeView; the text is forced visible because the blinker may have stopped in
     * its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Used when playback stops: the bar goes back to 0 and the time text to 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as -1 for a row no longer in the list, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each item's id is the row index and its group id is the action, which onContextItemSelected
     * switches on. Nothing is added for an invalid index, the ringtone item also needs a phone
     * radio, and the track info item (group 6) is only offered when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        AudioItem item = null;
        if (this.playlist != null && this.playlist.isValidIndex(id)) {
            item = this.playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneCapable()) {
                menu.add(REQUEST_RINGTONE_PERM, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(REQUEST_NOTIFY_SOUND_PERM, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(REQUEST_ALARM_SOUND_PERM, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected;
        // The item id is the row position and the group id picks the action; an id of -1 is not a
        // row action and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int displayType = item.getGroupId();
            switch (displayType) {
                // Setting a sound runs in steps: the write-settings grant first, then storage
                // permission, then setAsSound. For example on Android 6 without the grant:
                // settings screen, onActivityResult, ensureStoragePermission, possibly the
                // permission dialog, onRequestPermissionsResult, setAsSound.
                case REQUEST_RINGTONE_PERM:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_RINGTONE_PERM, position);
                            break;
                        }
                        ensureWriteSettingsPermission(REQUEST_RINGTONE_PERM, position);
                    }
                    break;
                case REQUEST_NOTIFY_SOUND_PERM:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_NOTIFY_SOUND_PERM, position);
                            break;
                        }
                        ensureWriteSettingsPermission(REQUEST_NOTIFY_SOUND_PERM, position);
                    }
                    break;
                case REQUEST_ALARM_SOUND_PERM:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_ALARM_SOUND_PERM, position);
                            break;
                        }
                        ensureWriteSettingsPermission(REQUEST_ALARM_SOUND_PERM, position);
                    }
                    break;
                // Shares the row's description as plain text, falling back to naming the app when
                // the description is empty; a missing playlist or item shows an error toast
                // instead.
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = describeNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog(3) starts the
                // matching fetch task.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download the row, 11 also asking for auto-play. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent with the URI and
                // auto-play flag starts the service. Live streams and non-downloadable items are
                // skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the selection does nothing.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected row.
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
                // Groups 16 and 17 pause or stop, but only when the row is the current track of
                // the playlist the player is playing; any other row is ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        int rowIsCurrent;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            rowIsCurrent = 1;
                        } else {
                            rowIsCurrent = 0;
                        }
                        if (rowIsCurrent != 0) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        int rowIsCurrent;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            rowIsCurrent = 1;
                        } else {
                            rowIsCurrent = 0;
                        }
                        if (rowIsCurrent != 0) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                // Restart: on the current track the player seeks to 0 and the cached progress is
                // reset; on any other row only the cached progress is reset, which needs the cache
                // service. The rows redraw only when one of these happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group reports the item as handled, even when a missing playlist or
            // service meant nothing was done.
            selected = true;
        } else {
            selected = super.onContextItemSelected(item);
        }
        return selected;
    }

    /**
     * Builds the controls, wires the buttons and list, restores saved dialog and refresh state,
     * then gets the playlist in one of three ways: load the saved file through the manager, build
     * it from resources, or wait for a load or expansion already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio292532_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The recycler is assumed to be in the layout; setHasFixedSize lets it skip relayout when
        // only rows change.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // An appNameResId of -1 means none has been chosen yet, so the app default is used.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);
            this.gettingTrackInfo = savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            // Track info is being restored when a fetch was pending or the dialog was open; either
            // keeps the saved playlist from being reloaded with a 24-hour age.
            restoringTrackInfo = this.gettingTrackInfo != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        this.pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and any
        // other is built from the resource arrays at once. When the manager is busy, this screen
        // waits for its broadcast: a fresh start works out whether the playlist is expandable, and
        // a running expansion resumes the spinner.
        if (!Audio292532_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio292532_track_types, R.array.Audio292532_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio292532/playlist_775021_703316_292532";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio292532_track_files, R.array.Audio292532_track_titles, R.array.Audio292532_track_descriptions, R.array.Audio292532_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio292532_track_types, R.array.Audio292532_track_files);
            }
            if (Audio292532_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress dialog
     * shown while info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio292532.this.showingTrackInfo = false;
                        // The next track's info gets a fresh dialog.
                        Audio292532.this.removeDialog(2);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio292532.this.showingTrackInfo = false;
                        Audio292532.this.removeDialog(2);
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and forgets the item, so
                // a recreation will not fetch it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio292532.this.trackInfoTask != null) {
                            Audio292532.this.trackInfoTask.cancel(true);
                            Audio292532.this.trackInfoTask = null;
                            Audio292532.this.gettingTrackInfo = null;
                            Audio292532.this.removeDialog(3);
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

    /**
     * Runs every time a managed dialog is shown. For id 2 the title is always shown, falling back
     * to track_has_no_title, and each of the artist, album, year, shoutcast and description
     * sections is hidden when its text is empty. For id 3 the fetch for gettingTrackInfo starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView view;
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(this.trackInfoTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll runs after the dialog is laid out;
                                    // before layout the content has no height, and ScrollView
                                    // clamps the offset to 0.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetch by item kind: a live stream gets MetadataFetchTask unless its URI
            // equals lastBadHtml, an asset gets AssetInfoTask on a descriptor opened from the
            // app's assets, and any other item gets StreamMetadataTask on its URI. Each task is
            // stored in trackInfoTask so it can be cancelled.
            final AudioItem requestedItem = this.gettingTrackInfo;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    if (isNewBadHtml(requestedItem.uri)) {
                        this.gettingTrackInfo = requestedItem;
                        MetadataFetchTask.Listener callback = new AudioTrackResultListener(this, requestedItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{requestedItem.uri});
                    } else {
                        showTrackInfo(requestedItem, StreamInfo.empty());
                    }
                } else {
                    this.gettingTrackInfo = requestedItem;
                    TrackInfoCallback callback = new AudioTrackInfoCallback(this, requestedItem);
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String uri = requestedItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // URI "a.mp3" give "music/a.mp3", while a null or empty folder leaves
                            // "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the request is dropped and the dialog
                            // shows the item's own title and description.
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new AudioRefreshRunnable(this, requestedItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                        this.trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{requestedItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new AudioToastRunnable(this));
            }
        }
    }

    /**
     * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar. The refresh item is kept
     * only when needRefreshAction is set; if a spinner was requested before the menu existed, it
     * starts now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reads the mode name from the shared preferences, defaulting to OFF. Because valueOf either
     * returns a constant or throws IllegalArgumentException, the fallbacks below apply only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes to the activity's own preferences from getPreferences, a different file from the
     * shared AudioActivity preferences that hold the modes. The first fully visible row is saved,
     * and -1 (no such row) becomes 0, so refreshPlaylistView always gets a valid position.
     */
    private void saveViewState() {
        if (this.layoutManager != null) {
            int lastIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1) {
                lastIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the radio items for the saved modes; any shuffle mode other than SEQUENTIAL checks
     * the on item, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        MenuItem shuffleChoice;
        MenuItem repeatChoice;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleChoice = null;
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        shuffleChoice = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        shuffleChoice = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatChoice = null;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatChoice = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatChoice = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatChoice = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatChoice = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions: refresh saves the scroll position and expands again, the repeat items apply
     * only with a playlist, share builds text, and stop sends the stop action. Unhandled items go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveViewState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                // Share prefers the player's now-playing text unless it is empty or the no_track
                // string, adding the URI for a remote item; without a player track it describes
                // this playlist's current item, and it finally falls back to naming the app.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    nowPlaying = describeNowPlaying(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the player is bound and holds the same playlist as this screen; many controls
     * act on the player only then.
     */
    private boolean isPlayingOwnPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The row position comes from pendingPermArg, stored when the request started; the pending
     * fields are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERM:
                // grantResults can be empty when the request was interrupted, so length is checked
                // before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFY_SOUND_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermRequest = -1;
        this.pendingPermArg = -1;
    }

    /**
     * On coming back from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED expands again and SAVED reloads the file with a 24-hour
     * maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio292532_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Android 6 (API 23) added the runtime grant for writing system settings; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With the menu item present the spinner layout replaces the refresh icon at once; otherwise
     * the request is remembered in refreshAnimating and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshAnimating = false;
            return;
        }
        this.refreshAnimating = true;
    }

    /**
     * Coming back from the write-settings screen: if the grant is now given and a request is
     * pending, the flow continues to the storage permission step; otherwise the request is
     * dropped. The superclass always gets the result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (!(this.pendingPermRequest == -1 || this.pendingPermArg == -1)) {
                    ensureStoragePermission(this.pendingPermRequest, this.pendingPermArg);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingPermArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the action view so the refresh icon returns; refreshAnimating is cleared even without
     * a menu item, so a spinner requested earlier is not started later.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshAnimating = false;
    }

    /**
     * Always looks the seek bar up again, since onStop clears it. The bar is enabled only when the
     * player is on this playlist; then its max becomes the track duration, positions and durations
     * of -1 show as 0:00, the title is rewritten only when titleView was reset, and the
     * once-a-second updater starts if the track plays.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            int position;
            if (this.audioService == null || !isPlayingOwnPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks the player only when it is on this playlist, but the time text
                // follows the drag either way; changes made by code are ignored here.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOwnPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent starts
     * the service, because the manager reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.action.SAVE", null, this, Audio292532_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Audio292532_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands back the service object itself, so the activity calls it directly
            // instead of only through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio292532.this.serviceBound = true;
            refreshSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the player holds the same playlist, this screen adopts the player's object so
            // both share indexes and states; if the player's list is empty or missing, it gets
            // this one; a different non-empty playlist in the player is left alone.
            if (playlist != null && audioService != null) {
                Playlist newOwnList = audioService.getPlaylist();
                if (newOwnList != null && newOwnList.size() != 0) {
                    if (playlist.isSameAs(newOwnList)) {
                        playlist = newOwnList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newOwnList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are updated from the saved modes last, after the playlist is settled.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            Audio292532.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Loads the saved cache list into the service first, then syncs the rows with it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.queueLoad(FILENAME_CACHELIST);
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            cacheObserver = null;
        }
    };

    /**
     * The dialog's scroll offset is read from its live view only while it is showing; otherwise
     * the field keeps the last value and no scroll key is written, so onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, this.gettingTrackInfo);
        }
        outState.putString(INSTANCE_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, this.refreshAnimating);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int tintDark, int tintLight) {
        // The dark tint, when given, colors the controls bar; the light tint goes to
        // applyColorTheme, where -1 falls back to the toolbar theme.
        if (tintDark != -1) {
            this.toolbarColor = tintDark;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(tintLight);
    }

    @Override
    protected void onStart() {
        IntentFilter filter;
        super.onStart();
        // Binds the player with flag 1, Context.BIND_AUTO_CREATE, which creates the service if
        // needed. Each receiver is registered only when its field is null, and onStop unregisters
        // and nulls it, so every start registers exactly once.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent startIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // The player's broadcasts this screen follows: state, now-playing text, position,
            // track change and errors.
            filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (!(this.audioServiceReceiver == null)) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (!(this.ringtoneReceiver == null)) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (!(this.playlistReceiver == null)) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        // The cache service keeps each track's cache state, which the rows show
        if (!this.cacheServiceBound) {
            // Set before binding, as for the player; onStop clears it.
            this.cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.cacheReceiver, cacheFilter);
        }
        // Runs before the player connects too, in which case it only disables the seek bar.
        refreshSeekBar();
    }

    /**
     * Turns the playlist manager's broadcasts into screen updates. A loaded or expanded playlist
     * replaces the current one, takes the saved modes, is matched with the player, shown, and
     * handed to the player if the player was on the old one. A load failure triggers an expansion,
     * an expansion error stops the spinner, and saves are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the old playlist, before it is replaced: it is
                // false when the player is missing or holds a different non-null playlist, and its
                // being true guarantees audioService is non-null below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio292532_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back at once; after an expansion the manager
                    // saves it itself, as the expand intent asked.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    if (audioService != null && isPlayingOwnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio292532_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.Audio292532.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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
            if (!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered for the cache service's status change, download and delete broadcasts; all three
     * lead to the same redraw.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it
            if (playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every player broadcast unless the player is on this playlist. A state change updates
     * the buttons, blinking and seek bar, then redraws the rows and resyncs cache states;
     * position, now-playing text and error broadcasts update the seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOwnPlaylist()) {
                int currentTrack;
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or is not a PlaybackState name is ignored.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (RuntimeException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the pause button and resets the bar, since a new track
                        // is starting; Stopped resets and clears the title unless it already reads
                        // no_track; Playing restarts the progress loop through refreshSeekBar;
                        // Paused starts blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheSyncTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Despite its name, this holds the SEEK_POSITION extra, 0 when absent,
                        // which sets both the bar and the time text.
                        currentTrack = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTrack);
                        setCurrentTimeText(TimeFormatter.format(currentTrack));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked when the player is
                    // stopped and the title shows something other than no_track; for example a
                    // stopped player sending "Song" while the title reads "Song" leaves the title
                    // empty.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action) && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    String errorMessage2 = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (errorMessage2 != null) {
                        setTrackTitle(errorMessage2);
                    }
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync, unbinds and clears the bound flags so onStart binds again, and unregisters all
     * receivers. The cached title and seek bar views are dropped so they are looked up again, and
     * the spinner stops for good.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio292532_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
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
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }
}
