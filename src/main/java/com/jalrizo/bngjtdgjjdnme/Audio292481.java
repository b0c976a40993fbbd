/*
 * Runs a music screen that lists tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a seek bar and play, pause, previous, next, shuffle and repeat controls. The
 * track list is either built straight from resource arrays in onCreate or loaded and expanded by
 * the Audio292481_PlaylistManager service, whose broadcasts install it and hand it to the player.
 * onStart binds the audio and cache services and registers four receivers, and onStop undoes those
 * bindings and registrations. The activity's playlist and the service's are compared with isSameAs
 * to decide whether player state applies to this screen. Per-track context menus set sounds after
 * permission prompts, share, show track info and manage cached downloads.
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

public class Audio292481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The one cache sync pass allowed at a time. startCacheSyncTask cancels the previous task
     * before storing a new one. onStop cancels it and clears the field, so no pass outlives the
     * bound cache service.
     */
    private Audio292481.PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Cleared together with cacheService when the cache service disconnects.
     */
    private CacheBinding cacheBinding;
    /**
     * Set to true before bindService is called in onStart, not when the connection arrives, so a
     * second onStart does not bind again. onStop unbinds and resets it. A disconnect leaves it
     * true, so onStop still unbinds.
     */
    private boolean cacheServiceBound;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private Audio292481.AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    private Audio292481.PlaylistManagerReceiver playlistReceiver;
    /**
     * The screen's own playlist. It may be a separate object from the service's playlist, and
     * isServiceOnOurPlaylist compares the two with isSameAs. When they match on connect, the
     * activity adopts the service's object so both share the current index and state.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These views are looked up lazily on first use and then cached. onStop drops seekBar and
     * titleView, and playTrackAt drops titleView so that updateSeekBar reloads the now-playing
     * text.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private Audio292481.AudioServiceReceiver audioServiceReceiver;
    private Audio292481.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast;
    /**
     * Tint for active controls and texts: play, pause, the arrows, both times, the title, and
     * indicators that are switched on. Set by applyToolbarColors.
     */
    private int accentColor;
    /**
     * Tint for indicators that are switched off. applyToolbarColors derives it from accentColor
     * through ThemeUtils.getInactiveColor.
     */
    private int iconTint;
    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceStarting is true from a
     * bind request until onStop, so onStart does not issue a second bind while the first is
     * pending. playTrackAt binds again only when serviceBound is false.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Set from the binder in onServiceConnected and left in place on disconnect. It is cleared in
     * onDestroy, so code that reads it checks for null.
     */
    private AudioService audioService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Blinks the current-time text. The player receiver starts it when the player prepares, plays
     * or stops, and it stops when the player pauses or the activity is destroyed.
     */
    private BlinkTimer progressBlinker;

    /**
     * Switches for the four per-track context-menu entries. They are checked when the menu is
     * built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;

    /**
     * When true, the share entry is shown as a toolbar action with its own icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction;
    private static boolean sShowHints = true;
    /**
     * True after the system asks to retain a non-configuration instance; reset in every onPause.
     */
    private boolean configRetained;
    /**
     * The refresh entry kept from the options menu. It is null when the menu is not built yet or
     * has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it. Saved and restored with the instance state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry. It is set to true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is expanded by the playlist manager service instead of being built
     * directly from resource arrays. It decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests that the first track start once both a playlist and the service are present.
     * onServiceConnected or refreshList consumes it, and onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string when the player stops.
     */
    private String statusText;
    /**
     * Phase of the blink. True means the next tick shows the current time; false means the next
     * tick hides it.
     */
    private boolean blinkOn;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread.
     */
    private final Handler handler;
    /**
     * Self-rescheduling progress poll that runs once a second; its body is set in the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Texts shown in the track info dialog (id 2). showTrackInfo fills them and onPrepareDialog
     * copies them into the views. They travel through the saved instance state, so a recreated
     * dialog shows the same content.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    /**
     * The background lookup that onPrepareDialog starts for dialog 3. It is cancelled when that
     * progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals it skips the metadata fetch.
     * Being volatile, a write from any thread is visible to the main thread. Saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info was requested. It is stored before showDialog(3) so onPrepareDialog knows
     * what to look up. It is also saved in the instance state, so a recreated activity resumes the
     * lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Vertical scroll of the description in the info dialog. onSaveInstanceState captures it, and
     * a posted scrollTo restores it.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * String resource of the app name, used for the fallback share text. It is resolved once in
     * onCreate, and -1 means not yet resolved.
     */
    int appNameResId;
    /**
     * One helper shared by every instance of this activity, used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Last toolbar colour other than -1 passed to onToolbarSwatchReady, used as the background of
     * the control bar.
     */
    private int toolbarColor;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * Sets the -1 sentinels for the pending sound request, the app name and the rotation. It also
     * creates the service connections, blink timer and progress poll that the lifecycle methods
     * use.
     */
    public Audio292481() {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.iconTint = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.showShareAction = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.appNameResId = -1;
        this.lastRotation = -1;
        // Connection for AudioService. On connect it reconciles the service's playlist with the
        // activity's before touching the UI state that depends on it.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef yields the running AudioService
                // instance.
                Audio292481.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio292481.this.serviceBound = true;
                // updateSeekBar needs audioService, so it runs only after the field is set.
                Audio292481.this.updateSeekBar();
                // A player that is already paused should show a steady current time, so the
                // blinker is stopped.
                if (Audio292481.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio292481.this.progressBlinker != null) {
                    Audio292481.this.progressBlinker.stop();
                }
                // Three cases. If the service has no tracks, it takes the activity's list with
                // autoplay off. If the service already plays the same list, the activity adopts
                // the service's object and the adapter shows it. If the service plays another
                // list, that list is left alone.
                if (Audio292481.this.playlist != null && Audio292481.this.audioService != null) {
                    final Playlist playlist = Audio292481.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio292481.this.audioService.setPlaylist(Audio292481.this.playlist);
                        Audio292481.this.audioService.startIndex = 0;
                        Audio292481.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio292481.this.playlist.isSameAs(playlist)) {
                        // Adopting the service's object keeps the current index and player state
                        // the service holds, instead of the freshly loaded copy.
                        Audio292481.this.playlist = playlist;
                        Audio292481.this.audioService.startIndex = 0;
                        Audio292481.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio292481.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A start requested before the service connected is carried out now, with the
                    // first track.
                    if (Audio292481.this.pendingRefresh) {
                        Audio292481.this.playTrackAt(0);
                        Audio292481.this.pendingRefresh = false;
                    }
                }
                // The indicators follow the stored preferences, which getShuffleMode and
                // getRepeatMode read first.
                Audio292481.this.updateShuffleIndicator(Audio292481.this.getShuffleMode());
                Audio292481.this.updateRepeatIndicator(Audio292481.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio292481.this.serviceBound = false;
            }
        };
        // Each tick flips the current-time view. With blinkOn false, the view is hidden and
        // blinkOn becomes true, so the next tick shows the view again.
        this.progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio292481.this.currentTimeView != null) {
                    if (Audio292481.this.blinkOn) {
                        Audio292481.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio292481.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio292481.this.blinkOn = !Audio292481.this.blinkOn;
                }
            }
        });
        // Polls the player once a second while it plays. Each run sets the seek bar and the time
        // text, then posts itself again through the seek bar only if isPlaying is still true, so
        // pausing or stopping ends the loop. A position of -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio292481.this.audioService != null && Audio292481.this.seekBar != null) {
                    final int position = Audio292481.this.audioService.getPosition();
                    if (position != -1) {
                        Audio292481.this.seekBar.setProgress(position);
                        Audio292481.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio292481.this.seekBar.setProgress(position);
                        Audio292481.this.setCurrentTimeText("0:00");
                    }
                    if (Audio292481.this.audioService.isPlaying()) {
                        Audio292481.this.seekBar.postDelayed(Audio292481.this.progressUpdater, 1000L);
                    }
                }
            }
        };
        // Connection for AudioCacheService. On connect it asks the service to load the stored
        // cache file and runs a sync pass, so the rows show cache states.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio292481.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio292481.this.cacheServiceBound = true;
                Audio292481.this.cacheService.queueLoad("Audio292481_cache.dat");
                Audio292481.this.startCacheSyncTask();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // cacheServiceBound stays true, so onStop still unbinds.
                Audio292481.this.cacheService = null;
                Audio292481.this.cacheBinding = null;
            }
        };
    }

    /**
     * Builds the share line for a track: the title, then artist, album and year in parentheses
     * separated by commas, then the uri for remote tracks. Example: title Song, artist Band and
     * year 1999 give Song (Band, 1999), and a remote track adds a space and its uri. Without a
     * title the uri alone is used; with neither, an empty string is used. The result is formatted
     * through the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            title = audioItem.title;
            // The parentheses are added only when at least one of the three parts is present, so a
            // bare title stays bare.
            if (hasArtist || hasAlbum || hasYear) {
                final String prefix = title + " (";
                if (hasArtist) {
                    title = prefix + artist;
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                }
                else if (hasAlbum) {
                    title = prefix + album;
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                }
                else if (hasYear) {
                    title = prefix + year;
                }
                title += ")";
            }
            if (audioItem.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            title = audioItem.uri;
        }
        else {
            title = "";
        }
        return this.getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * pendingRequestCode selects the sound kind: 1 ringtone, 2 notification, 3 alarm.
     * pendingTrackIndex carries the playlist row index from the context menu and is passed to
     * setRingtone as the index. Both stay set while a permission request is in flight and are
     * reset to -1 afterwards.
     */
    private void ensureStorageThenSetRingtone(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // Any result other than PERMISSION_GRANTED means storage write access still has to be
        // asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the request is made only after the user
            // confirms the dialog. Any other button, or a cancel, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio292481.this.pendingRequestCode = -1;
                                Audio292481.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio292481.this.pendingRequestCode = -1;
                                Audio292481.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending sound
                                // kind, so onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio292481.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio292481.this.pendingRequestCode);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio292481.this.pendingRequestCode = -1;
                        Audio292481.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The result arrives in onRequestPermissionsResult, which reads
                // pendingTrackIndex, so the fields must not be cleared here.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Permission is already held, so the request code picks the sound type directly; codes
            // other than 1 to 3 do nothing. The pending fields are cleared because no callback
            // will follow.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. onCreate passes 86400000 (one day), or 0 while track info is showing or
     * pending. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        final Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.action.LOAD", null, this, Audio292481_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292481_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Ends the track info lookup: the task is done. (AudioItemResultCallback and
     * AudioItemReloadTask call it as the dialog's progress ends.)
     */
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    void clearPendingItem() {
        this.pendingTrackInfoItem = null;
    }

    /**
     * Delivers a finished lookup to the UI. It clears the task and the pending item at once. Then,
     * on the handler's thread, it removes progress dialog 3, fills the info texts and shows info
     * dialog 2. A null or empty StreamInfo gives the plain title and no stream section.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio292481.this.removeDialog(3);
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Audio292481.this.trackInfoTitle = audioItem.title;
                        Audio292481.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String separator = System.getProperty("line.separator");
                        // Example: title Radio and song title Tune give Radio, a blank line, then
                        // Tune.
                        if (streamInfo.getSongTitle().length() > 0) {
                            Audio292481.this.trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
                        }
                        else {
                            Audio292481.this.trackInfoTitle = audioItem.title;
                        }
                        String status;
                        // A nonzero online field counts as online.
                        if (streamInfo.online != 0) {
                            status = Audio292481.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            status = Audio292481.this.getString(R.string.metadata_status_offline);
                        }
                        // The stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        Audio292481.this.trackInfoShoutcast = status + separator + Audio292481.this.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners }) + separator + Audio292481.this.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners }) + separator + Audio292481.this.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners }) + separator + Audio292481.this.getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
                    }
                    // Results shown by this method carry no artist, album or year, so these are
                    // blanked and onPrepareDialog hides their sections.
                    Audio292481.this.trackInfoArtist = "";
                    Audio292481.this.trackInfoAlbum = "";
                    Audio292481.this.trackInfoYear = "";
                    Audio292481.this.trackInfoDescription = audioItem.description;
                    // A new info dialog starts scrolled to the top.
                    Audio292481.this.trackInfoScrollY = 0;
                    Audio292481.this.showingTrackInfo = true;
                    Audio292481.this.showDialog(2);
                    Audio292481.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the indicator,
     * stores the mode, and shows the message when one is given. When switching to SHUFFLE, the
     * activity's list is shuffled first. The service's list is shuffled separately only if
     * hasSameOrder says it does not already match.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!playlist.hasSameOrder(this.playlist)) {
                        playlist.shuffle();
                    }
                }
                else {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Stored by name under PLAYLIST_MODE. getShuffleMode reads it back with valueOf, so the
        // stored text has to stay a ShuffleMode constant name. commit writes synchronously, before
        // the toast appears.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE tints the current image with the accent colour. SEQUENTIAL and any other value reset
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the activity's list. It then redraws
     * the indicator and stores the name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the accent colour; OFF
     * and other values get the plain repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch goes to the
     * cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only while playing this same list, and exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isServiceOnOurPlaylist();
        // The buttons come from the control layout inflated in onCreate, so they are looked up on
        // demand and may be absent.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when a cache service is given, the url is non-empty, and a file exists at the path the
     * service reports for that url.
     */
    private boolean cachedFileExists(final AudioCacheService cacheService, final String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml. With lastBadHtml null, any non-null
     * value counts as new.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Explains why system settings must be writable. On OK it opens the system screen for this
     * package with request code 50; onActivityResult then re-checks canWriteSettings and continues
     * with the stored pending fields. Any other choice clears them.
     */
    private void requestWriteSettingsThenSetRingtone(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio292481.this.pendingRequestCode = -1;
                        Audio292481.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio292481.this.pendingRequestCode = -1;
                        Audio292481.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                        Audio292481.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio292481.this.pendingRequestCode = -1;
                Audio292481.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the current track when the service plays the same list.
    private void attachPlaylistToService(final Playlist playlist) {
        // Nothing happens without a service or a list. When the service has no list, it simply
        // receives this one.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service list matches the activity's current list, index copying is
                // skipped. Otherwise, a service list that is not the same as the given one is left
                // untouched by returning early.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The current track is read from the service list by index. If that index is
                    // -1, or its item is not the service's current item, the current item is
                    // searched for in the new list, first as an item and then by uri. Example: the
                    // service plays item x and the new list holds x at 5, so 5 becomes the new
                    // list's current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list carries the player's state, so the UI reads the same state the
                // service reports.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            // startIndex is set to 0 each time this class hands a playlist to the service.
            this.audioService.startIndex = 0;
        }
    }

    private void setTotalTimeText(final String text) {
        // Looked up once; the text stays unset when the controls layout has no total-time view.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets accentColor from the swatch, or from the toolbar theme's text colour when given -1. It
     * then derives iconTint and tints the controls. If -1 is passed and the theme attribute
     * resolves to 0, accentColor keeps its previous value.
     */
    private void applyToolbarColors(final int accentColor) {
        if (accentColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        // iconTint starts as the accent colour and is replaced by an inactive variant when the
        // toolbar theme is found.
        this.iconTint = this.accentColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; their update methods switch them to the
        // accent colour when a mode is on.
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and a ringtone is not requested on a device without a
     * phone. Each failure shows a toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file to store, so it cannot become a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Makes the given row current and starts it. The list is handed to the service with autoplay
     * off, then a play intent carries the row index. Nothing plays if the adapter has no item at
     * that index or no service is connected.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (((playlistAdapter != null) ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar load the now-playing text again.
            this.titleView = null;
            // If not yet bound, the activity binds with the same intent so it can read player
            // state. If already bound, the seek bar is refreshed at once.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    private void setTrackTitle(final String statusText) {
        // The text is recorded first, so it is saved even when the title view is missing.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Lower-cases the activity type, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label, and any other value throws
     * IllegalArgumentException. The callers here pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(final int type) {
        String name = null;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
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
        }
        return name;
    }

    /**
     * Starts a fresh expansion. It builds a playlist with the stored shuffle and repeat modes and
     * publishes it through the manager's static current playlist. It then sends the resource array
     * ids of files, titles, descriptions and types, the file name and a save flag. The refresh
     * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio292481_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio292481/playlist_775021_703316_292481";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        final Playlist product = playlistExpander.build();
        // The playlist is placed in the manager's static slot before startService, so it is there
        // when the EXPAND request is handled.
        Audio292481_PlaylistManager.setCurrentPlaylist(product);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292481_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292481_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292481_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292481_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292481_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Puts this.playlist on screen. It creates the adapter on first use or swaps the list into the
     * existing one, restores the saved scroll row, and acts on pendingRefresh. Example: with
     * pendingRefresh set and the service paused on another list, the first row starts. When paused
     * on this same list, nothing starts, but the flag is still cleared.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio292481));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // saveListPosition writes listIndex into the activity's own preferences.
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
        // The new playlist's rows get their cache states
        this.startCacheSyncTask();
    }

    /**
     * Runs the PlaylistCacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask() {
        // The task reads both the list and the cache service from the activity, so both are
        // required.
        if (this.playlist == null || this.cacheService == null) {
            return;
        }
        if (this.cacheSyncTask != null) {
            // The old pass checks isCancelled between rows and skips its UI update once cancelled.
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new Audio292481.PlaylistCacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Reads the stored REPEAT_MODE first, defaulting to OFF, so the stored value wins over the
     * playlist and the service. valueOf throws IllegalArgumentException if the stored text is not
     * a RepeatMode name. The playlist, service and OFF fallbacks apply only when preferences are
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playToNext = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            playToNext = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (playToNext == null) {
            if (this.playlist != null) {
                playToNext = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                playToNext = this.audioService.getRepeatMode();
            }
            else {
                playToNext = Playlist.RepeatMode.OFF;
            }
        }
        return playToNext;
    }

    /**
     * Same order as getRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, or 0 when no row is
     * fully visible (-1). It also stores the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        if (this.playlist.playerState != null) {
                            edit.putString("playerState", this.playlist.playerState.name());
                        }
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, the activity has a list, and isSameAs says the
     * service plays that list. Several player-driven updates on this screen are gated on it.
     */
    private boolean isServiceOnOurPlaylist() {
        boolean onOurPlaylist;
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            onOurPlaylist = true;
        }
        else {
            onOurPlaylist = false;
        }
        return onOurPlaylist;
    }

    /**
     * Settings.System.canWrite exists from API 23 (Marshmallow). Before that, writing settings
     * needs no runtime grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having a phone. Otherwise, any phone type other than 0
     * (PHONE_TYPE_NONE) does.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows a progress spinner as the refresh item's action view. If there is no menu yet, it sets
     * progressPending so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Clears the spinner and the pending flag, so a menu built later does not show the spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Re-reads the seek bar view each time and syncs it to the player. The bar is enabled only
     * while the service plays this list. Then the max is the duration, the progress and both time
     * texts come from the service (-1 shows 0:00), the progress poll starts if playing, and the
     * drag listener is installed.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServiceOnOurPlaylist()) {
                this.seekBar.setEnabled(true);
                // Without a loaded track the bar stays at zero and the time texts are left as they
                // are.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        // The title is filled only when no title view is cached; playTrackAt and
                        // onStop arrange this by clearing it.
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // Each call made while playing posts another poll, and the poll reposts itself
                    // until playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags act, since setProgress from code reports fromUser false.
                        // Dragging while the service plays another list changes the shown time but
                        // does not seek.
                        if (fromUser && Audio292481.this.audioService != null) {
                            if (Audio292481.this.isServiceOnOurPlaylist()) {
                                Audio292481.this.audioService.seekTo(progress);
                            }
                            Audio292481.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current list through the manager's static slot, then asks the manager to write
     * it to the playlist file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.action.SAVE", null, this, Audio292481_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292481_playlist.json");
        Audio292481_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored; RecyclerView.NO_POSITION is -1.
        if (position >= 0) {
            this.playTrackAt(position);
            Audio292481.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the row position,
     * which onContextItemSelected reads back. Track info is offered only when the row has an item,
     * and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio292481_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return Audio292481.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsThenSetRingtone. The result code is ignored and canWriteSettings is
        // checked instead. When writing is allowed, the stored request continues to the storage
        // permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStorageThenSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Dispatches the control bar. Play hands the list to the service and plays its current
        // index, or 0 without a list. Previous and next go to the service when it plays this list;
        // otherwise they only move the list's current row and redraw, without playing.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio292481.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isServiceOnOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServiceOnOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the stored mode as the
                // current one.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // toast.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Decodes row menu entries: the group id picks the action and the item id is the row
        // index. Item id -1 and unknown groups go to the superclass. A known group reports handled
        // even when its switch is off.
        boolean handled;
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            handled = super.onContextItemSelected(menuItem);
        }
        else {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Groups 1 to 3 set the ringtone, notification and alarm sounds. Write-settings
                // access is obtained first when missing, then storage permission; each step
                // carries the group number as the sound kind.
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageThenSetRingtone(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsThenSetRingtone(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageThenSetRingtone(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsThenSetRingtone(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStorageThenSetRingtone(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsThenSetRingtone(3, itemId);
                        }
                    }
                    break;
                }
                // Share sends plain text built by describeTrack, falling back to the app name when
                // that text is empty.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = this.describeTrack(item);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appNameResId) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Track info: the item is stored and progress dialog 3 is shown, and
                // onPrepareDialog starts the matching lookup.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the row.
                case 14: {
                    this.playTrackAt(itemId);
                    Audio292481.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    Audio292481.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the list the
                // service plays.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Restart. For the current track the player seeks to 0 and the cached progress is
                // reset. For another row only the cached progress is reset, which needs a bound
                // cache service. Rows redraw when something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Download with autoplay (group 11) or without (group 12), for downloadable tracks
                // that are not live streams. It uses the bound cache service when present;
                // otherwise it starts the service with a DOWNLOAD intent.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                this.startService(cacheIntent);
                            }
                            Audio292481.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, through the bound service or through a DELETE intent.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancels a download, which needs the bound cache service.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Inflates the control bar, wires its buttons to onClick and restores saved state, then
        // obtains the playlist. Unless the manager is already busy, an expandable list is loaded,
        // and a fixed list is built from resource arrays and shown at once. When the manager is
        // busy, its later broadcast delivers the list.
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio292481_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the layout gives the inflated controls, which
            // onToolbarSwatchReady looks up.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub yields no view, the stub is hidden.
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
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Rows are fixed-size, so content changes do not resize the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // Track info counts as in progress if the dialog was showing or a lookup was pending.
            gettingTrackInfo = this.showingTrackInfo;
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Creation itself never starts the first track automatically.
        this.pendingRefresh = false;
        if (!Audio292481_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio292481_track_types, R.array.Audio292481_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // maxAge is one day (86400000 ms) normally, and 0 while track info is showing or
                // pending.
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylistWithMaxAge(maxAge);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio292481/playlist_775021_703316_292481";
                final Playlist.PlaylistExpander filledExpander = playlistExpander.withResources(this, R.array.Audio292481_track_files, R.array.Audio292481_track_titles, R.array.Audio292481_track_descriptions, R.array.Audio292481_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = this.getShuffleMode();
                filledExpander.repeatMode = this.getRepeatMode();
                filledExpander.className = this.getClass().getName();
                this.playlist = filledExpander.build();
                this.refreshList();
            }
        }
        else {
            // Without saved state the expandable flag is recomputed; with saved state it was
            // restored above.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio292481_track_types, R.array.Audio292481_track_files);
            }
            if (Audio292481_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyToolbarColors use the toolbar theme's colours until
        // onToolbarSwatchReady supplies a swatch.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the track info view, whose content onPrepareDialog fills. Dialog 3 is an
        // indeterminate progress dialog shown during the lookup. Other ids go to the superclass.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                Audio292481.this.showingTrackInfo = false;
                                // The next track's info gets a fresh dialog.
                                Audio292481.this.removeDialog(2);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Audio292481.this.showingTrackInfo = false;
                                Audio292481.this.removeDialog(2);
                            }
                        }).create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and forgets the item.
                // With no task running, nothing is reset.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio292481.this.trackInfoTask != null) {
                            Audio292481.this.trackInfoTask.cancel(true);
                            Audio292481.this.trackInfoTask = null;
                            Audio292481.this.pendingTrackInfoItem = null;
                            Audio292481.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog)dialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the options menu and shows share as an action or removes it. The refresh item
        // is kept only when needRefreshAction is set, and a spinner requested before the menu
        // existed is shown now.
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup, drops the service reference and stops the blinker. Unbinding
        // and receiver removal already happened in onStop.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Shuffle choices leave handled false, so the superclass also sees them. Repeat choices
        // act only when a playlist exists.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            // Share text comes from the player's now-playing text, which is ignored when it equals
            // the no-track string, with the uri appended for a remote item. Otherwise it comes
            // from describeTrack of the list's current row, and finally from the app name.
            case R.id.share: {
                handled = true;
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = nowPlaying;
                if (nowPlaying.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appNameResId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Refresh saves the scroll position first, since expanding replaces the list and
            // refreshList scrolls back to that row.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio292481.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are stored each time the activity leaves the
        // foreground.
        this.saveListPosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Prepares the two dialogs each time they show. For dialog 2, each section (heading,
        // divider and text) is visible only when its text is non-empty. For dialog 3, the lookup
        // for pendingTrackInfoItem starts here.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the no-title string.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                    else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so that it runs after the dialog has laid out the
                        // description text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio292481.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Three lookups. Live streams fetch stream metadata unless the uri equals lastBadHtml,
            // in which case the info shows with empty stream data. Assets are read from the asset
            // folder, and other tracks read stream metadata from their uri. The callback objects
            // receive the results.
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final AudioItemListener audioItemListener = new AudioItemListener(this, pendingTrackInfoItem);
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(audioItemListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final AudioItemResultCallback audioItemResultCallback = new AudioItemResultCallback(this, pendingTrackInfoItem);
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(audioItemResultCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String url = pendingTrackInfoItem.uri;
                            // Assets sit under the playlist folder when one is set: folder tracks
                            // and uri a.mp3 give tracks/a.mp3.
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String assetPath = url;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + url;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened ends the lookup and posts
                            // AudioItemReloadTask for the item.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new AudioItemReloadTask(this, pendingTrackInfoItem));
                            }
                        }
                    }
                    else {
                        final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(audioItemResultCallback);
                        this.trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes before the
        // menu shows.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatChoice;
                switch (this.getRepeatMode()) {
                    default: {
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case OFF: {
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the sound kind from ensureStorageThenSetRingtone: 1 ringtone, 2
        // notification, 3 alarm. An empty grantResults array, which an interrupted request gives,
        // or a denial sets nothing. The pending fields are cleared for every code, including codes
        // passed to the superclass.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. The manager's status decides whether to expand again
        // (EXPANDED) or reload the saved file with a one-day limit (SAVED).
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio292481_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is keeping state across a configuration change.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // The keys written here must match those read in onCreate, including LastBad7Html and
        // StartProgressWhenActionReady. The info dialog's scroll offset is taken from the live
        // view only while the dialog is showing.
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player with its START action, registers receivers for player, ringtone,
        // playlist manager and cache broadcasts, and binds the cache service, each only when not
        // already done. It then syncs the seek bar.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            // serviceStarting is set before binding, so a repeated onStart during the pending bind
            // does not bind twice.
            this.serviceStarting = true;
            final Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio292481.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio292481.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio292481.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Binds the cache service, which keeps each track's cache state; set before binding, as
        // for the player, and cleared by onStop after unbinding.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Audio292481.AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless a save is in progress, cancels the cache sync, unbinds
        // both services and unregisters the receivers. Cached views are dropped and the spinner
        // hidden, so onStart works from fresh lookups.
        super.onStop();
        if (this.playlistExpandable && !Audio292481_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            // Both flags go false, which lets onStart bind again.
            this.serviceStarting = (this.serviceBound = false);
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cache receiver goes and the cache service is unbound.
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchColor) {
        // A toolbar colour of -1 leaves the control bar background alone. The swatch colour goes
        // to applyToolbarColors, where -1 means use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as the content layout. onCreate expects it to hold the music_controls
        // stub and the recycler view.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles each row's cache entry with the files and the player. It
     * reads the playlist, cache service and player from the activity stored in activity before
     * execute. It returns whether any entry changed, so onPostExecute can redraw the rows.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio292481 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean changed = false;
            Boolean result;
            final Playlist playlist = this.activity.playlist;
            final AudioCacheService cache = this.activity.cacheService;
            final AudioService audioService = this.activity.audioService;
            // Without a list or a cache service nothing changes, and false is returned.
            if (playlist == null || cache == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = cache;
                }
                result = changed;
            }
            else {
                // deleteUnused comes from NetworkUtils.isCacheEnabled. When it is false, no file
                // check happens and finished entries are marked unfinished.
                final boolean deleteUnused = NetworkUtils.isCacheEnabled();
                final boolean preloadEnabled = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    final boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the player is on another list, AudioItem.empty() is compared against
                    // each row by areSame instead of a real current item.
                    if (matches) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked before each row, so cancel(true) ends the pass
                        // at a row boundary.
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            final String url = track.uri;
                            final boolean isCurrentItem = AudioItem.areSame(track, currentItem);
                            if (cache.contains(url)) {
                                final CacheItem item = cache.getItem(url);
                                // A finished entry whose file is not found is marked unfinished.
                                if (item.finished) {
                                    boolean fileExists = false;
                                    if (deleteUnused) {
                                        fileExists = this.activity.cachedFileExists(cache, url);
                                    }
                                    if (!fileExists) {
                                        cache.setFinished(url, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState state = item.state;
                                // With downloads allowed, queued entries for downloadable tracks
                                // that are not live streams are started.
                                if (preloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cache.download(track.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrentItem)) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED when paused. A stopped player leaves the
                            // entry as it is.
                            if (matches && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the file check runs.
                    for (int size = playlist.size(), j = 0; j < size; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem track = playlist.getItem(j);
                        if (track != null) {
                            final String url = track.uri;
                            if (cache.contains(url) && cache.getItem(url).finished) {
                                boolean fileExists = false;
                                if (deleteUnused) {
                                    fileExists = this.activity.cachedFileExists(cache, url);
                                }
                                if (!fileExists) {
                                    cache.setFinished(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                result = new Boolean(changed);
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // Rows redraw only when the pass changed something and was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache status, downloaded and deleted broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A track's cache state changed: the rows show it
            if (Audio292481.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Audio292481.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the control bar from player broadcasts, and ignores all of them while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio292481.this.isServiceOnOurPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or names no PlaybackState is ignored.
                    final AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    }
                    catch (final RuntimeException e) {
                        return;
                    }
                    // Preparing shows the new title, the pause button and a blinking 0:00. Playing
                    // refreshes the seek bar, which starts the progress poll, and Paused stops the
                    // blink. Stopped resets progress to 0:00, blinks it, and blanks the title
                    // unless it already shows the no-track text.
                    switch (playbackState) {
                        case Preparing: {
                            if (Audio292481.this.audioService != null) {
                                Audio292481.this.setTrackTitle(Audio292481.this.audioService.getNowPlayingText());
                            }
                            Audio292481.this.updatePlayPauseButtons(true);
                            if (Audio292481.this.progressBlinker != null && Audio292481.this.currentTimeView != null) {
                                Audio292481.this.progressBlinker.start();
                                Audio292481.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio292481.this.seekBar != null) {
                                Audio292481.this.seekBar.setProgress(0);
                            }
                            Audio292481.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            Audio292481.this.updateSeekBar();
                            Audio292481.this.updatePlayPauseButtons(true);
                            if (Audio292481.this.progressBlinker != null && Audio292481.this.currentTimeView != null) {
                                Audio292481.this.progressBlinker.start();
                                Audio292481.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            Audio292481.this.updatePlayPauseButtons(false);
                            if (Audio292481.this.progressBlinker != null) {
                                Audio292481.this.progressBlinker.stop();
                            }
                            break;
                        }
                        case Stopped: {
                            if (Audio292481.this.seekBar == null) {
                                Audio292481.this.seekBar = (SeekBar)Audio292481.this.findViewById(R.id.seekbar);
                            }
                            if (Audio292481.this.seekBar != null) {
                                Audio292481.this.seekBar.setProgress(0);
                            }
                            Audio292481.this.setCurrentTimeText("0:00");
                            Audio292481.this.updatePlayPauseButtons(false);
                            if (Audio292481.this.progressBlinker != null && Audio292481.this.currentTimeView != null) {
                                Audio292481.this.progressBlinker.start();
                                Audio292481.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio292481.this.statusText != null && !Audio292481.this.statusText.equals(Audio292481.this.getString(R.string.no_track))) {
                                Audio292481.this.setTrackTitle("");
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Each parsed state change redraws the rows and runs a cache sync pass.
                    final RecyclerView.Adapter adapter = Audio292481.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    Audio292481.this.startCacheSyncTask();
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position changes move the bar and the current time directly.
                    if (Audio292481.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        Audio292481.this.seekBar.setProgress(position);
                        Audio292481.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string. While the player is stopped, a real
                    // title is shown as blank, unless the screen already shows the no-track text.
                    String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio292481.this.getString(R.string.no_track);
                    }
                    else if (Audio292481.this.audioService != null && Audio292481.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio292481.this.statusText != null && !Audio292481.this.statusText.equals(Audio292481.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio292481.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action) && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a track-change broadcast changes
                    // nothing here.
                    final String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio292481.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded list replaces the activity's list,
     * takes the stored repeat and shuffle modes, is handed to the service and is shown. A list
     * that could not be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = false;
                // Decided before the list is replaced: the service gets the new list if it has
                // none or plays the same list as the old one.
                if (Audio292481.this.audioService != null && (Audio292481.this.audioService.getPlaylist() == null || Audio292481.this.audioService.getPlaylist().isSameAs(Audio292481.this.playlist))) {
                    attachToService = true;
                }
                final Playlist.RepeatMode repeatMode = Audio292481.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio292481.this.getShuffleMode();
                final Playlist loaded = Audio292481_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio292481.this.playlist = loaded;
                    Audio292481.this.playlist.repeatMode = repeatMode;
                    Audio292481.this.playlist.shuffleMode = shuffleMode;
                    Audio292481.this.attachPlaylistToService(Audio292481.this.playlist);
                    Audio292481.this.refreshList();
                    Audio292481.this.updateShuffleIndicator(Audio292481.this.getShuffleMode());
                    Audio292481.this.updateRepeatIndicator(Audio292481.this.getRepeatMode());
                    // The loaded list is written back through the manager.
                    Audio292481.this.savePlaylist();
                    if (attachToService) {
                        Audio292481.this.audioService.setPlaylist(Audio292481.this.playlist);
                        Audio292481.this.audioService.startIndex = 0;
                    }
                    Audio292481.this.updateSeekBar();
                    // A paused player on this list gets a steady time display.
                    if (Audio292481.this.audioService != null && Audio292481.this.isServiceOnOurPlaylist() && Audio292481.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio292481.this.progressBlinker != null) {
                        Audio292481.this.progressBlinker.stop();
                    }
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio292481.this.expandPlaylist();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = false;
                if (Audio292481.this.audioService != null && (Audio292481.this.audioService.getPlaylist() == null || Audio292481.this.audioService.getPlaylist().isSameAs(Audio292481.this.playlist))) {
                    attachToService = true;
                }
                final Playlist.RepeatMode repeatMode = Audio292481.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio292481.this.getShuffleMode();
                final Playlist expanded = Audio292481_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio292481.this.playlist = expanded;
                    Audio292481.this.playlist.repeatMode = repeatMode;
                    Audio292481.this.playlist.shuffleMode = shuffleMode;
                    Audio292481.this.attachPlaylistToService(Audio292481.this.playlist);
                    Audio292481.this.refreshList();
                    Audio292481.this.updateShuffleIndicator(Audio292481.this.getShuffleMode());
                    Audio292481.this.updateRepeatIndicator(Audio292481.this.getRepeatMode());
                    if (attachToService) {
                        Audio292481.this.audioService.setPlaylist(Audio292481.this.playlist);
                        Audio292481.this.audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden whether or not a list arrived.
                Audio292481.this.hideRefreshAction();
            }
            else if (!"com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.jalrizo.bngjtdgjjdnme.Audio292481.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by hiding the
                    // spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio292481.this.hideRefreshAction();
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
}
