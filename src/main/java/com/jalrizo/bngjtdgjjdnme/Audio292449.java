/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives playback through a
 * bound AudioService and follows download state through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or requested from Audio292449_PlaylistManager, whose
 * LOADED, NOT_LOADED and EXPANDED broadcasts deliver it back through PlaylistManagerReceiver and a
 * static handoff slot. onStart binds both services and registers four receivers, and onStop
 * unbinds and unregisters them again. Shuffle and repeat modes persist in a shared preferences
 * file and are copied onto both the displayed playlist and the service's one. Setting a sound
 * passes a write-settings check, then a storage permission check, then goes to SetRingtoneService,
 * while track info goes through a progress dialog whose preparation starts a background lookup.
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
 * Acts as its own listener for the player buttons, playlist row clicks and row context menus, so
 * every control's action comes back into this activity's fields. Context menu entries carry the
 * playlist position as their item id and the action as their group id, which is how
 * onContextItemSelected tells them apart.
 */
public class Audio292449 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // context menu alarm sound item group
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;

    // context menu "download and play" item group
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;

    // context menu "download" item group
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_NO_AUTOPLAY = 12;

    // context menu "delete download" item group
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    // context menu notification item group
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;

    // context menu play item group
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;

    // context menu play item group
    private static final int CONTEXT_MENU_GROUP_PLAY_AUDIOSTANDALONE = 15;

    // context menu "reset position" item group
    private static final int CONTEXT_MENU_GROUP_RESET = 18;

    // context menu "ringtone" item group
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;

    // context menu share item group
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    // context menu stop item group
    private static final int CONTEXT_MENU_GROUP_STOP = 17;

    // context menu "stop download" item group
    private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;

    // context menu track info item group
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    // context menu pause item group
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;

    // dialog constants
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; this id
     * and DIALOG_TRACK_INFO must differ or those switches would build and fill the wrong dialog.
     */
    private static final int PROGRESS_DIALOG_ID = 3;

    // permission request codes
    private static final int PERMISSION_ALARM = 3;

    /**
     * Request codes 1 to 3 go both to requestPermissions and into pendingRequestCode, and come
     * back through onRequestPermissionsResult; none of them may be -1, which marks that no request
     * is pending.
     */
    private static final int PERMISSION_NOTIFICATION = 2;

    private static final int PERMISSION_RINGTONE = 1;

    /**
     * Used as the startActivityForResult code for the system write-settings screen and matched in
     * onActivityResult; it is kept apart from the codes 1 to 3 that travel through
     * pendingRequestCode.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    // activity helper
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean autoLoadPlaylist = true;
    /** The current color for the toolbar */
    private int toolbarColor;

    /**
     * Holds -1 until onCreate fills it from AppInfo.getAppNameResId; both share paths pass it to
     * AppInfo.getAppName when no track text is available.
     */
    int appIconRes = -1;

    // text currently shown as the track title
    private String statusText;

    // convenience object for the audio service
    private AudioService audioService;

    // reference to AudioServiceReceiver
    private AudioServiceReceiver audioServiceReceiver;

    // whether the audio cache service is bound
    private boolean cacheBound;

    // reference to AudioCacheService
    private AudioCacheService audioCacheService;

    // reference to SetRingtoneReceiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // reference to PlaylistManagerReceiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Registered in onStart and unregistered in onStop; on any status, downloaded or deleted
     * broadcast from the cache service it redraws every row.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    // AsyncTask thread which checks cached files
    private CacheStatusTask cacheStatusTask;

    // View used to display track information
    private View trackInfoView;

    // scroll position of the track description
    int trackInfoScrollY;

    // track info about metadata
    String trackInfoTitle;

    /**
     * fillTrackInfo sets artist, album and year to empty strings on every fill, so after a fresh
     * lookup onPrepareDialog hides those three sections; they are still saved and restored with
     * the instance state.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    // track info status
    AudioItem pendingItem;

    /**
     * Holds whichever lookup is running, a MetadataFetchTask, AssetInfoTask or StreamMetadataTask;
     * it is cancelled when the progress dialog is cancelled or the activity is destroyed, and
     * cleared when showTrackInfo runs or an asset cannot be opened.
     */
    TrackInfoTask metadataWorker;

    /**
     * hasNewStatusHtml treats a URI equal to this value as not new, and onPrepareDialog then shows
     * empty metadata instead of fetching; it is carried across recreation under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;

    // whether the playlist is expandable
    private boolean playlistExpandable;

    // set to true when we will be auto-playing the top item
    private boolean pendingAutoPlay;

    // whether configuration is changing and we're going to re-display
    // this same activity
    private boolean retainingInstance;

    // the recycler showing the playlist
    protected RecyclerView recyclerView;

    // manages the layout of the recycler
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem; // reference to the refresh item menu

    /**
     * True means an animation was asked for before the refresh menu item existed:
     * startRefreshAnimation sets it true when refreshMenuItem is null and false once the action
     * view is applied, and onCreateOptionsMenu checks it to start the animation late. It is saved
     * as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating; // whether the refresh icon is animating or not

    /**
     * Set when the playlist is expandable; onCreateOptionsMenu removes the refresh item while it
     * is false. It is saved and restored with the instance state.
     */
    private boolean needRefreshAction; // true if need to add refresh action to the action bar

    /**
     * Set in showTrackInfo and cleared by the dialog's OK and cancel handlers; onPrepareDialog
     * fills the dialog only while it is true, and onCreate uses it to load the playlist with a
     * zero cache age when the dialog is being restored.
     */
    boolean showingTrackInfo; // whether the track info dialog is showing

    /** The playlist hosted by this activity. */
    private Playlist playlist;

    private CacheBinding playlistCache;

    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, so code reading it
     * must handle null between onStop and the next lookup.
     */
    private SeekBar seekBar;

    // TextView that displays the current time of the current media
    private TextView currentTimeView;

    // TextView that displays the total time of the current media
    private TextView totalTimeView;

    // TextView that displays the title of the current media
    private TextView titleView;

    // Play and pause buttons in the player
    private ImageButton playButton;

    /**
     * The play and pause buttons are looked up lazily in onCreate and updatePlayPauseButtons and
     * then kept for the life of the activity.
     */
    private ImageButton pauseButton;

    /**
     * With pendingItemPosition this carries a sound request across the rationale dialog, the
     * settings screen and the permission callback; -1 in either means nothing is pending, and the
     * dialog, result and callback handlers reset both to -1 when the flow ends.
     */
    private int pendingRequestCode = -1; // stores the current permission action

    // the playlist position of the item the user is trying to set as a sound
    private int pendingItemPosition = -1;

    // type of player
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused so a new message replaces the text of the toast already showing instead of queuing
     * another one.
     */
    private Toast toast = null; // convenience object for toasts sent to user

    private int defaultTint = 0xdfffffff; // the color used to tint normal icons

    private int accentTint = 0xdfffffff; // the color used to tint accented icons

    // true if the service is bound
    private boolean serviceBound = false;

    /**
     * Keeps onStart from binding a second time while the first bind is still connecting; it is set
     * before bindService and cleared in onStop once the service has been bound.
     */
    private boolean serviceStarting = false; // true if the service is starting

    // true if the user can set ringtones
    private boolean ringtoneEnabled = true;

    // true if the user can set notification sounds
    private boolean notificationEnabled = true;

    // true if the user can set alarm sounds
    private boolean alarmEnabled = true;

    // true if user can share
    private boolean shareEnabled = true;

    // whether to show the share action
    private boolean showShareAction = true;

    // current blink state of the time display
    private boolean blinkOn = false;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; showTrackInfo and onPrepareDialog use it to run dialog work after the current
     * call has returned.
     */
    private final Handler handler = new Handler();

    // the display rotation at creation time
    private int displayRotation = -1;

    /**
     * Runs when a bindService call from onStart or playTrack connects. It stores the service,
     * refreshes the seek bar and blink state, reconciles the two playlists and applies the saved
     * shuffle and repeat modes to the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService; a binder of any other type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // indicate that the service is now bound
            serviceBound = true;
            //retry the seekbar (it may have been waiting for the service)
            updateSeekBar();
            if (audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                // blink the time while paused
                startBlinking();
            }
            // If the playlist has not arrived yet from the manager, this step is skipped and
            // PlaylistManagerReceiver later reconciles the two through syncServicePlaylist.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object so both sides share one current index and player state; a
                    // different, non-empty service playlist is left untouched, so its playback
                    // keeps going.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // adopt the playlist the service has
                        playlist = servicePlaylist;
                        // startIndex and autoplay are reset whenever the activity hands a playlist
                        // to the service or adopts the service's one, here as in playTrack and the
                        // pause, stop and reset menu actions.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist, just set ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // if autoplay is set, start playing the first track
                if (pendingAutoPlay) {
                    // The flag is cleared after one use so a later reconnect does not start the
                    // first track again.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; the audioService reference is kept until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to load its state from the named file, then starts the status
            // pass, which needs both a playlist and this service and returns early without either.
            audioCacheService.queueLoad("Audio292449_cache.dat");

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With the service gone, the download and delete actions fall back to intents, and
            // startCacheStatusTask returns early until the next connection.
            audioCacheService = null;
            playlistCache = null;
        }
    };

    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkOn, so while the timer runs the current time alternates between
            // visible and invisible; stopBlinking ends the cycle with the view visible.
            if (currentTimeView != null) {
                if (blinkOn) {
                    // keep time turned on
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // blink by making the time not visible
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A value of -1 from getPosition means there is no position; the bar is given
                    // that value and the time reads 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself one second later only while the service is
                        // playing, so pausing or stopping ends the loop; updateSeekBar posts the
                        // first run.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, whichever of artist, album and year exist
     * are added in that order inside parentheses, so title Song, artist Band and year 1999 give
     * Song (Band, 1999), and a remote item then gets a space and its URI. With no title only the
     * URI is used. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                // title is present, get additional track info
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
                boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
                boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    // we have at least one additional item
                    description = itemTitle + " (";
                    if (hasArtist) {
                        // artist is the first priority, so always add it if we have it
                        description += itemArtist;
                        // if we also have an album, add it too
                        if (hasAlbum) {
                            description += ", " + itemAlbum;
                        }
                        // if we also have a year, add it too
                        if (hasYear) {
                            description += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        // we have no artist, but we do have an album
                        description += itemAlbum;
                        // add year if we have it
                        if (hasYear) {
                            description += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        // we have only the title and a year
                        description += itemYear;
                    }
                    description += ")";
                } else {
                    // we have a title but no additional info for that title
                    description = itemTitle;
                }
                // add URL if item has link
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // no title present, use the URI if there is one
                String itemUri = item.uri;
                if ((itemUri != null) && (itemUri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        // create full listening description
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Records the request first, because the rationale dialog and onRequestPermissionsResult read
     * the pending fields later rather than these arguments. With storage permission already
     * granted it sets the sound at once; otherwise it asks for it, showing the rationale dialog
     * first when the system says to, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermissionAndSet(int requestCode, int position) {
        // for Android 6 and above we may need permission
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // no permission, should it be requested again?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission
                                                                            .WRITE_EXTERNAL_STORAGE)) {
                // show alert with option to set permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // request permission
                                    ActivityCompat.requestPermissions(Audio292449.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // clear pending request
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of the dialog abandons the request exactly as the
                                // cancel button does.
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission is granted, OK to proceed
            switch (requestCode) {
            // Maps each request code to its RingtoneManager type; an unknown code sets nothing but
            // the pending fields are still cleared below.
            case PERMISSION_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // clear pending request
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and on NOT_LOADED the receiver expands
     * the playlist instead. The max age travels as an extra: onCreate passes 0 while track info is
     * shown or pending and 86400000, which is 24 hours, otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // tell the playlist manager to load the saved playlist
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.action.LOAD",
                null,
                this,
                Audio292449_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292449_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The metadata test is by reference, so only null or the shared StreamInfo.empty() instance
     * counts as no metadata. With metadata, a non-empty song title goes under the item title after
     * a blank line: item Radio and song Tune give Radio, two line separators, then Tune. The
     * listener lines fill the shoutcast section; without metadata that section is empty and so
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        // fill track info fields with information from metadata
        if ((metadata != null) && (metadata != StreamInfo.empty())) {
            final String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle =
                        item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // An online value of 0 reads as offline and any other value as online. The block has five
            // lines (status, current and unique listeners, peak, max, bitrate) joined with the
            // platform line separator.
            trackInfoShoutcast = (metadata.online != 0 ?
                             getString(R.string.metadata_status_online) :
                             getString(R.string.metadata_status_offline)) +
                             newline +
                             getString(R.string.metadata_current_listeners,
                             metadata.currentListeners, metadata.uniqueListeners) +
                             newline +
                             getString(R.string.metadata_peak_listeners,
                             metadata.peakListeners) +
                             newline +
                             getString(R.string.metadata_max_listeners,
                             metadata.maxListeners) +
                             newline +
                             getString(R.string.metadata_bitrate,
                             metadata.bitrate);
        } else {
            // no metadata, use the title only
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared and the description is taken from the item on every
        // call, so values from an earlier track never carry over.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the track info lookup: the worker is done. (The track info callback and fallback call it
     * as the progress dialog goes.)
     */
    static void clearTrackInfoTask(Audio292449 owner) {
        owner.metadataWorker = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    static void resetTrackInfoScroll(Audio292449 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Forgets the item whose info was asked for, so a recreation does not ask again.
     */
    static void clearPendingItem(Audio292449 owner) {
        owner.pendingItem = null;
    }

    /**
     * Clears the worker and pending item at once, then posts the dialog switch: the progress
     * dialog is removed, the fields filled, the scroll reset to the top and the info dialog shown.
     * Clearing pendingItem first keeps a recreation from restarting the finished lookup.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        metadataWorker = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the displayed playlist and, separately, to the service's playlist,
     * saves it and shows an optional toast. Turning shuffle on reshuffles the displayed list; the
     * service's list is reshuffled only when hasSameOrder reports that its order differs from the
     * displayed one, or when there is no displayed playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
            String userMessage) {
        // set the mode for the currently shown playlist, then reshuffle if
        // changing to shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // if a different playlist is playing, also set its shuffle mode
        // and reshuffle if necessary
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // check if we must reshuffle service playlist
                boolean reshuffleServicePlaylist = true;
                if (playlist != null) {
                    reshuffleServicePlaylist = !servicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffleServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update indicator
        updateShuffleIndicator(mode);

        // save current mode to preferences
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change to storage before returning.
                editor.commit();
            }
        }

        // if caller specified a user message, show it
        if ((userMessage != null) && (userMessage.length() > 0)) {
            showToast(userMessage);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent tint and SHUFFLE keeps the current icon in
     * the default tint, so the tint alone marks shuffle as on; any other value is drawn as
     * sequential.
     */
    private void updateShuffleIndicator(
            Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                // set to sequential for all other values
                indicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_shuffle_black_24dp));
                indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the default tint; any other value is drawn as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio292449.this,
                      R.attr.colorPrimary));
                repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                // set to repeat mode off for all other values
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the displayed playlist, redraws the indicator, stores
     * the enum name under REPEAT_MODE and shows the toast when a message is given; onClick passes
     * a message, the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
            String userMessage) {
        // set the mode for service and for active playlist (if any)
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update indicator
        updateRepeatIndicator(mode);

        // save current mode to preferences
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // if caller specified a user message, show it
        if ((userMessage != null) && (userMessage.length() > 0)) {
            showToast(userMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back or an outside touch, which neither button reports.
     */
    private void showPermissionDialog(String message,
            final android.content.DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog
                .Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows pause only when the caller reports playing and this screen's playlist is the
     * service's, so while the service plays another playlist the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean thisPlaylistIsPlaying) {
        boolean turnOn = thisPlaylistIsPlaying && isPlayingPlaylist();
        // toggle buttons (pause shows instead of play and vice versa)
        if (playButton == null) {
            // lazy initialization--only grab widget when we need it
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // only show play when this playlist is not playing
            if (turnOn) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            // lazy initialization--only grab widget when we need it
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // only show pause when this playlist is playing
            if (turnOn) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from CacheStatusTask; the file is looked for at the path getPath gives for the URI,
     * and a missing cache service or a null or empty URI yields false.
     */
    private boolean isCachedFilePresent(AudioCacheService cache, String uri) {
        // The checks short-circuit, so getCachedFilePath is never asked without a cache service
        // or about a null or empty URI.
        return (cache != null) && (uri != null) && (uri.length() > 0)
                && new File(cache.getPath(uri)).exists();
    }

    /**
     * Null counts as not new; any other string is new unless it equals lastBadHtml, which matches
     * no string while lastBadHtml is null.
     */
    private boolean hasNewStatusHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    private String getTimeText(int timeValue) {
        return TimeFormatter.format(timeValue);
    }

    /**
     * Stores the pending request, then explains the need and opens the system write-settings
     * screen for this package; onActivityResult retries the request if writing became allowed and
     * drops it otherwise.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // request permission to write settings on newer Android
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // show settings screen
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                            startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // clear pending request
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }

                });
    }

    /**
     * Moves the service onto a newly loaded playlist while keeping its current track. With no
     * service playlist the new one is simply handed over. If the service's playlist matches the
     * old displayed one, its index is not remapped; otherwise, if it is not the same as the new
     * one, the method returns and the service keeps its playlist. Else an index is chosen and set
     * when valid, the new playlist takes the service's player state, and it is handed to the
     * service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // map the service's current playlist onto the newly loaded one
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int indexToSet = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 3 but its current item is a different
                    // track; the item is then looked up in the new list, and a URI match is used
                    // when the item itself is not found.
                    if ((indexToSet == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(indexToSet),
                                audioService.getCurrentItem())) {
                        // try to find the current item in the new playlist
                        AudioItem itemToFind = audioService.getCurrentItem();
                        if (itemToFind != null) {
                            indexToSet = newPlaylist.indexOf(itemToFind);
                            if (indexToSet == -1) {
                                indexToSet = newPlaylist.indexOfUri(itemToFind.uri);
                            }
                        } else {
                            indexToSet = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(indexToSet)) {
                        newPlaylist.setCurrentIndex(indexToSet);
                    }
                }
                // always adopt the state of the service player
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String userMessage) {
        if ((userMessage != null) && (userMessage.length() > 0)) {
            if (toast == null) {
                // create basic toast if none created yet
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(userMessage);
                toast.show();
            }
        }
    }

    /**
     * Sets the two tints and applies them. -1 means no swatch, so the default tint comes from the
     * toolbar theme's text color, or stays as it was if the theme attribute does not resolve; any
     * other value is used as given. The accent tint is the theme's inactive variant of the
     * default, or equal to it without a theme.
     */
    private void applyThemeColors(int swatchColor) {
        // set default tint
        if (swatchColor == -1) {
            // determine default icon color, which depends on theme
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            // set the default tint to the swatch color
            defaultTint = swatchColor;
        }

        // set accent color, which is a variant of default color
        accentTint = defaultTint;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), defaultTint);
        }

        // set the tint color for toolbar icons
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultTint);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // The indicators start in the accent tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to the default tint for active modes.
            shuffleIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultTint);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the
     * position is valid, that the item is not a live stream and that a ringtone is only set on a
     * phone; each failure shows a long toast. When all pass it sends the item, the playlist folder
     * and the type to SetRingtoneService, and SetRingtoneReceiver listens for its RINGTONE_SET and
     * ERROR broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // only allow setting ringtone if we actually have external storage
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                // get information about item to set as ring tone
                AudioItem selectedItem;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    // cannot set live streams as ringtones
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // start service to set new ringtone in the background
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // playlist is null; cannot get item and cannot set ringtone
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage not present or accessible
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalText) {
        if (totalTimeView == null) {
            // lazy initialization--only grab widget when we need it
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    /**
     * Marks the position current, then reads the item from the adapter rather than the playlist,
     * so it needs the adapter built by refreshPlaylistView. With an item and a service it hands
     * the playlist to the service and starts its play action with the index. If the service is not
     * bound yet the same intent binds it; otherwise the seek bar is refreshed now. recyclerView is
     * not null-checked here.
     */
    private void playTrack(int selectedItem) {
        // set the current item in the active playlist
        if (playlist != null) {
            playlist.setCurrentIndex(selectedItem);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(selectedItem) : null; // the item selected in the recycler
        // if the item is valid and the AudioService exists
        if ((item != null) && (audioService != null)) {
            // need to update the playlist even if it's already set,
            // because its current track position may have changed
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // start service to change tracks
            Intent playIntent =
                    new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
                    selectedItem);
            startService(playIntent);
            // reset since we have to load new media
            titleView = null;

            // if the service was not already bound, bind it now
            if (!serviceBound) {
                // indicate the service is starting
                serviceStarting = true;
                // serviceStarting keeps onStart from binding again before onServiceConnected
                // fires.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                //retry the seekbar (it may have been waiting for the service)
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String currentText) {

        if (currentTimeView == null) {
            // lazy initialization--only grab widget when we need it
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }
    }

    // name of the analytics event for this content type
    private static String getEventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    // return the user-friendly name of the given ringtone type
    private String getTypeName(int typeConstant) {
        String result = "";
        switch (typeConstant) {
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
            throw new IllegalArgumentException("Invalid type: " + typeConstant);
        }
        return result;
    }

    /**
     * statusText is saved with the instance state and restored through this method in onCreate,
     * and the Stopped and NOW_PLAYING_TEXT handlers compare it with the no_track string.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        // set the new status text in the activity
        if (titleView == null) {
            // lazy initialization--only grab widget when we need it
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from its sources in the background. The expander is built here and
     * placed in the manager's static slot before the service is started with the resource arrays
     * and file name, and the manager is told to save after expanding. The refresh icon animates
     * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        // start service to expand the playlist in background
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio292449_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292449/playlist_775021_703316_292449";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Carries the saved modes so the expanded list keeps them.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio292449_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292449_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292449_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292449_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292449_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292449_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // animate the refresh icon until the playlist is expanded
        startRefreshAnimation();
    }

    /**
     * Builds the adapter on first use and swaps the playlist into it afterwards. It then scrolls
     * to the listIndex saved by savePlaybackState, plays the first track when autoplay is pending,
     * and starts a cache status pass for the new rows. Nothing happens before onCreate has set
     * recyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // update the playlist view
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio292449));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // scroll to the saved list position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int savedListIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedListIndex);
                }
            }

            // if autoplay is set, and there is a playlist and the player exists
            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: with the service paused on this same playlist, autoplay leaves it
                // paused; paused on another playlist, or stopped, the first track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }

            // the new playlist's rows get their cache states
            startCacheStatusTask();
        }
    }

    /**
     * Preferences come first, with OFF when nothing is stored; the playlist, the service and OFF
     * are consulted only when the preferences object itself is null. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeText = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }
        if (mode == null) {
            // get from the active playlist, if any
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // get from the service
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeText = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }
        if (mode == null) {
            // get from the active playlist, if any
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // get from the service
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the first fully visible row, falling back to 0 when none is fully visible, plus the
     * player state and current index; refreshPlaylistView scrolls back to the saved listIndex.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        // save list position and player state
        if (layoutManager != null) {
            int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentItem == RecyclerView.NO_POSITION) {
                currentItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // save current list position
                    editor.putInt("listIndex", currentItem);

                    if (playlist != null) {
                        // save player state (when the list has one)
                        if (playlist.playerState != null) {
                            editor.putString("playerState",
                                    playlist.playerState.name());
                        }

                        // save the current item
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present, a playlist is shown and isSameAs pairs it with the
     * service's playlist; most controls and the service receiver key off this.
     */
    private boolean isPlayingPlaylist() {
        // whether the currently-shown playlist is the one the service has
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M writing settings needs no user grant, so the method reports true there.
     */
    private boolean canWriteSettings() {
        // check if we have permission to write system settings
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // only do this check for Android M or later
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE is treated as no phone,
     * which hides and blocks the ringtone option.
     */
    private boolean isCellPhone() {
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps in the refresh_progress layout as the item's action view; if the menu has not been
     * created yet, the flag asks onCreateOptionsMenu to do it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // (indicate we are waiting until the refresh item is ready)
            refreshAnimating = true;
        }
    }

    /**
     * Removing the action view restores the plain refresh icon, and clearing the flag keeps a
     * later menu build from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    // stop blinking the current time and leave it visible
    private void stopBlinking() {
        if ((blinkHandler != null) && (currentTimeView != null)) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // blink the current time (used while paused)
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Looks the bar up afresh, then enables it only when this screen's playlist is the service's.
     * With a track loaded it sets the range to the duration, fills the title if unset, shows
     * current and total times, 0:00 for -1, and starts the one-second updater while playing. A
     * fresh change listener then sends user drags to the service. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // enable seekBar when audioService exists and we are playing
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // set the maximum value of seekBar based on the media size
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // if track title is not set, show current player status
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int nowPositionMillis = audioService.getPosition();
                    if (nowPositionMillis != -1) {
                        seekBar.setProgress(nowPositionMillis);
                        setCurrentTimeText(getTimeText(nowPositionMillis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int nowDurationMillis = audioService.getDuration();
                    if (nowDurationMillis != -1) {
                        setTotalTimeText(getTimeText(nowDurationMillis));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // while playing, keep updating the seekbar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // after setting value, add listener to update media when it has changed
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                                    // Only drags by the user are acted on; setProgress calls from
                                    // the updater and receivers also reach here with fromUser
                                    // false and are ignored.
                                    if (fromUser && (audioService != null)) {
                                        if (isPlayingPlaylist()) {
                                            // A drag seeks only when this playlist is the playing
                                            // one; otherwise just the time text follows the thumb.
                                            audioService.seekTo(position);
                                        }
                                        setCurrentTimeText(getTimeText(position));
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar bar) {
                                    // nothing required on this callback
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar bar) {
                                    // nothing required on this callback
                                }
                });

                // The buttons follow the service's playing flag each time the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // always disable when service doesn't exist or we are not playing
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Places the playlist in the manager's static slot, then asks the manager service to write it
     * to the JSON file; the PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        // save the playlist to the cache
        Intent intent =
                new Intent("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio292449_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292449_playlist.json");
        Audio292449_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the row position as its item id, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item and the
     * ringtone entry only on a phone; notification, alarm and share follow their enabled flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // title and other options are based on what is selected
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            // add ringtone and share options
            if (ringtoneEnabled && isCellPhone()) {
                // do not display ringtone option on non-phones
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292449_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // no custom window colors are handled
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here: if writing is now allowed and a request
        // is pending, the storage permission step follows; if not, the request is dropped. Every
        // result still reaches the superclass.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            // retry the pending action now that settings may be writable
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingItemPosition);
                }
            } else {
                // permission not granted, clear pending request
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int optionClicked = v.getId();
            // Play hands the displayed playlist to the service and starts its play action at the
            // playlist's current index, or 0 without a playlist. Nothing happens until the service
            // is bound.
            if (optionClicked == R.id.play) {
                if (audioService != null) {
                    // need to update the playlist even if it's already set,
                    // because its current track position may have changed
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (optionClicked == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            } else if (optionClicked == R.id.stop) {
                if (audioService != null) {
                    // stop the audioService
                    startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            } else if (optionClicked == R.id.prev) {
                // if it is the playing playlist, ask the service to go to previous track
                if (isPlayingPlaylist()) {
                    // isPlayingPlaylist has already checked that audioService is not null.
                    startService(new Intent(audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                } else if (playlist != null) {
                    // not the playing playlist, just move the selection
                    playlist.previous();
                    // Only the local selection moved, so the rows are redrawn to show the new
                    // current item.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (optionClicked == R.id.next) {
                // if it is the playing playlist, ask the service to go to next track
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                                    this,
                                    audioService.getClass()));
                } else if (playlist != null) {
                    // not the playing playlist, just move the selection
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (optionClicked == R.id.indicator_shuffle) {
                // when user clicks on shuffle, toggle to other mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (optionClicked == R.id.indicator_repeat) {
                // when user clicks on repeat, go to next mode
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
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

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id picks the
     * action. Each handled group returns true even when its checks stop it from acting, so only
     * unknown groups and an id of -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false; // whether option was handled
        // make sure action is valid, otherwise let the superclass handle it
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // set selected as ringtone
                if (ringtoneEnabled) {
                    // Setting a sound takes two grants: write settings first, through
                    // requestWriteSettingsPermission and onActivityResult, then storage, through
                    // checkStoragePermissionAndSet.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                    }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                // set selected as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                    }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                // set selected as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, position);
                    }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                // share
                if (shareEnabled) {
                    Intent shareIntent = null; // share intent
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String description = describeTrack(selectedItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio292449.this,
                                                appIconRes));
                            }
                            // create a share intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // remember the item whose info is being fetched
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped. With the cache
                    // service bound the download is requested directly; otherwise an intent with
                    // the URI and AUTOPLAY true starts the service.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // start download and autoplay when it completes
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            // start service running if not already running
                            Intent cacheIntent =
                                    new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
                                    true);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                result = true;
                break;
            // Same as the previous case, with autoplay false in both the direct call and the
            // intent.
            case CONTEXT_MENU_GROUP_DOWNLOAD_NO_AUTOPLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // start download but do not autoplay when it completes
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            // start service running if not already running
                            Intent cacheIntent =
                                    new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
                // Cancelling needs the bound cache service; this action has no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case CONTEXT_MENU_GROUP_PLAY_AUDIOSTANDALONE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; other rows are ignored.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // stop the currently-playing track
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_RESET:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed;
                    // For the playing row the player seeks to 0 and the stored position is
                    // cleared; for any other row only the stored position is cleared, which needs
                    // the cache service. Rows are redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // reset the position of the currently playing track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position),
                                    0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // reset the stored position of the track itself
                        audioCacheService.setProgress(playlist.getUri(position),
                                0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes straight to the bound cache service or, without one,
                        // through a DELETE intent that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                result = true;
                break;
            }
        }

        return (result) ? result : super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292449_activity_title);

        // inflate the controls custom view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout
                    .music_controls);
            // View.NO_ID keeps the id declared in the inflated layout instead of replacing it with
            // an id set on the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // failed hard -- remove layout
                stub.setVisibility(View.GONE);
            }
        }

        // click listener for play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // click listener for pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // click listener for shuffle indicator
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // click listener for repeat indicator
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // create recycler view for adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // ensure that changes in content do not change layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes =
                    AppInfo.getAppNameResId(this);
        }

        boolean needToShowTrackInfo;
        // A saved bundle means recreation, so track info, status text and refresh state come back
        // from the keys onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            // restore fields
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // restore state that was pending a callback
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running when the activity went away; the
            // info must show again, and the playlist load below then uses a zero cache age.
            if (pendingItem != null) {
                // track info was in progress
                needToShowTrackInfo = true;
            } else {
                needToShowTrackInfo = showingTrackInfo;
            }

            // restore last track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the status text shown as the track title
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needToShowTrackInfo = false;
        }

        pendingAutoPlay = false;
        // While the manager is busy, the running load or expand answers through the receiver, so
        // no new request is sent. Otherwise an expandable playlist is loaded through the manager,
        // and a fixed one is built here from the resource arrays and shown at once.
        if (!Audio292449_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292449_track_types,
                    R.array.Audio292449_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean useCache = (!showingTrackInfo && !needToShowTrackInfo);
                // Example: on a normal start useCache is true and the load allows an age of
                // 86400000 milliseconds, 24 hours; while track info is showing or pending the age
                // is 0.
                loadPlaylist(useCache ? 86400000L : 0L);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292449/playlist_775021_703316_292449";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio292449_track_files,
                        R.array.Audio292449_track_titles,
                        R.array.Audio292449_track_descriptions,
                        R.array.Audio292449_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // playlist is currently being loaded or expanded
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio292449_track_types, R.array.Audio292449_track_files);
            }
            if (Audio292449_PlaylistManager.isExpanding(this)) {
                // indicate we are expanding
                startRefreshAnimation();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(3);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // initialize the controls with the theme colors
        applyThemeColors(-1);
    }

    /**
     * Builds dialogs on demand for showDialog. The info dialog's view is inflated fresh each time
     * and kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and both closing
     * paths remove the dialog so the next show builds it anew. The progress dialog is
     * indeterminate and its cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(Audio292449.this).inflate(R
                                   .layout.audio_track_info,
                              null);
            // content to display for the track info screen
            dialog = new AlertDialog.Builder(Audio292449.this)
                                 .setTitle(R.string.track_info_dialog_title)
                                 .setView(trackInfoView)
                                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    showingTrackInfo = false;
                    // the next track's info gets a fresh dialog
                    removeDialog(DIALOG_TRACK_INFO);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                    removeDialog(DIALOG_TRACK_INFO);
                }
            }).create();
            break;
        case PROGRESS_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(Audio292449.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel the running track info task
                    if (metadataWorker != null) {
                        // cancel(true) may interrupt the worker's thread; the pending item is
                        // dropped too so nothing restarts the lookup.
                        metadataWorker.cancel(true);
                        metadataWorker = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps the share action always visible when enabled, and keeps or
     * removes the refresh item by needRefreshAction, starting a deferred refresh animation now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // share
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable
                            .ic_share_black_24dp);
                }
            }
        } else {
            // share mode not enabled, remove it
            menu.removeItem(R.id.share);
        }

        // refresh
            if (!needRefreshAction) {
                // no refresh action needed; remove it
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            } else {
                // remember refresh menu when it is created
                refreshMenuItem = menu.findItem(R.id.refresh);
                // if refreshing was requested before the menu existed, start it now
                if (refreshAnimating) {
                    startRefreshAnimation();
                }
            }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataWorker != null) {
            // cancel the worker
            metadataWorker.cancel(true);
            metadataWorker = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Items that leave result false, including both shuffle entries and the repeat entries
        // without a playlist, are also passed to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // turn shuffle mode off when user selects this
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // turn shuffle mode on when user selects this
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // turn repeat off when user selects this
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // turn repeat single on when user selects this
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // turn repeat all on when user selects this
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // stop playing
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                result = true;
                break;
            // Share text prefers the service's now-playing text unless it is the no_track
            // placeholder, adding a remote item's URI; without a loaded track it describes the
            // selected row, and with neither it names the app.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    // use player status if possible
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying
                            .equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    // use current item selected by user
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // no track defined, just use the app name
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(Audio292449.this,
                                    appIconRes));
                }
                // create a share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.refresh:
                // save state and refresh the playlist
                savePlaybackState();

                // savePlaybackState ran first so refreshPlaylistView can scroll back to the same
                // row once the expanded list arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }
        return (result) ? result : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save the list index and player state
        savePlaybackState();

        // Reset here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, and for the progress
     * dialog starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section below has a heading, a divider line and a text view, shown together
            // when its field has text and all hidden when it is null or empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                // title
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id
                                                     .shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id
                        .description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the description has been laid out, so scrolling
                            // to the saved position takes effect after a recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
            // case empty metadata is shown straight away. Other items start a description lookup:
            // assets through AssetInfoTask, anything else through StreamMetadataTask.
            final AudioItem queuedItem = pendingItem;
            if (queuedItem != null) {
                if (queuedItem.type.isLiveStream()) {
                    if (hasNewStatusHtml(queuedItem.uri)) {
                        pendingItem = queuedItem;
                        // show the metadata when the task completes
                        MetadataFetchTask.Listener listener = new Audio292449_StreamInfoListener(this, queuedItem);

                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        metadataWorker = fetchTask;

                        // start the worker running
                        fetchTask.execute(new String[]{queuedItem.uri});
                    } else {
                        // show dialog with default metadata
                        showTrackInfo(queuedItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = queuedItem;

                    // start task to get description
                    TrackInfoCallback callback = new Audio292449_TrackInfoCallback(this, queuedItem);

                    if (queuedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataWorker = assetTask;
                        try {
                            // assets may live in the playlist's folder
                            String fileName = queuedItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder music and URI a.mp3 open music/a.mp3; with a null or
                            // empty folder the URI alone is opened.
                            String filePath = (folder != null) && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the lookup is abandoned and a
                            // fallback is posted for the same item.
                            e.printStackTrace();
                            metadataWorker = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio292449_TrackInfoFallback(this, queuedItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataWorker = streamTask;

                        // start worker thread
                        streamTask.execute(new String[]{queuedItem.uri});
                    }
                }
            } else {
                // With no item to fetch for, the progress dialog is removed, with a toast. The
                // removal is posted so it runs after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Audio292449_TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes read from preferences,
     * each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the shuffle menu item according to the active mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                boolean isShuffleOff = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                int checkedItemId = (isShuffleOff) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleSubMenu.findItem(checkedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // set the repeat menu item according to the active mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (mode) {
                case OFF:
                    checkedItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedItemId = R.id.repeat_mode_all;
                    break;
                default:
                    checkedItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem selectedItem = repeatSubMenu.findItem(checkedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant finishes the stored request using pendingItemPosition; a denial does nothing.
     * Whatever the code, the pending fields are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // handle result of requestPermission
        switch (requestCode) {
        case PERMISSION_RINGTONE: {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // permission was granted, complete the original action
                setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case PERMISSION_NOTIFICATION: {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // permission was granted, complete the original action
                setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case PERMISSION_ALARM: {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // permission was granted, complete the original action
                setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            // other permission than handled here
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        // clear pending request
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return. A playlist last expanded is
        // expanded again; a saved one is reloaded, allowing a cached copy up to 24 hours old.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio292449_PlaylistManager
                    .getStatus(Audio292449.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist with a 24-hour refresh time
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads, including the LastBad7Html spelling; the pending item
     * is written only while a lookup is running, so its absence means none was.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save current media status
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // if the track info is showing, record the scroll position of the description
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save last track info so that it can be restored to the dialog
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save refresh animation and action state
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service once, registers the player, ringtone,
     * playlist and cache receivers when not already registered, binds the cache service and
     * refreshes the seek bar; onStop undoes each binding and registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // read player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // start the default audio service
        if (!serviceBound && !serviceStarting) {
            // bind the service to communicate with it
            serviceStarting = true;
            Intent musicIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            musicIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(musicIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // create and register audio service receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop nulls the field
            // after unregistering, so repeated starts never register twice.
            IntentFilter musicFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            musicFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            musicFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            musicFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            musicFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            musicFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, musicFilter);
            }
        }

        // create and register ringtone setting service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // create and register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // bind the cache service, which keeps each track's cache state
        if (!cacheBound) {
            // Set before binding, as for the player; onStop clears it after unbinding.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // register the cache service receiver
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, cacheFilter);
        }

        // Without a bound service this disables the bar; onServiceConnected calls it again once
        // the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // save the playlist if it is not already being saved
        if (playlistExpandable && !Audio292449_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel the cache status task if it is running
        if (cacheStatusTask != null) {
            // A cancelled task's loop stops at its next check, and AsyncTask then calls
            // onCancelled instead of onPostExecute, so no redraw follows.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // unbind audio service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // unregister audio service receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // unregister set ringtone receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // unregister the cache receiver and unbind the cache service
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // stop blinking; onServiceConnected starts it again while paused
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        // Forcing the time visible keeps it from staying hidden when the timer stopped on an
        // invisible tick.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // drop cached widget references
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * An actionBarColor of -1 means no toolbar color and leaves the controls' background alone;
     * the icon color goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int iconColor) {
        // set the background color of the media controls
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout audioControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // receiver that updates the visual status when the audio service state changes
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless this screen's playlist is the one the service plays,
            // so another playlist's playback never changes these controls.
            if (!isPlayingPlaylist()) {
                // not playing this playlist, not interested in changes
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact enum constant name that the service sends; any other
                // value is ignored.
                AudioService.PlaybackState state;
                try {
                    // A null name also fails here, with NullPointerException, and is ignored the
                    // same way.
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (RuntimeException e) {
                    return;
                }
                switch (state) {
                // Preparing shows the service's now-playing text, the pause button and a reset
                // time.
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
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                case Stopped:
                    // try to get the seek bar again in case activity has just been created
                    if (seekBar == null) {
                        // lazy initialization--only grab widget when we need it
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    // reset seek bar to 0
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is cleared on stop unless it already shows the no_track text.
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }

                // redraw the list to reflect the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // the current track's row follows the player's state
                startCacheStatusTask();
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts set the bar and time text directly from the SEEK_POSITION
                // extra, using 0 when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                    // set progress based on where the media is playing from
                    seekBar.setProgress(position);
                    setCurrentTimeText(getTimeText(position));
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // show what's now playing
                String nowPlayingText = intent.getStringExtra(
                        "com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While the service is stopped, other text
                // is blanked unless the title currently shows no_track, in which case the new text
                // replaces it.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() ==
                        AudioService.PlaybackState.Stopped)) {
                        // if we are stopped, we set the text to blank
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing required
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                // show error
                String userMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                // Service errors appear in the title line.
                if (userMessage != null) {
                    setTrackTitle(userMessage);
                }
            }
        }
    }

    // receiver that handles broadcasts sent by the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a track's cache state changed: the rows show it
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the CacheStatusTask over the playlist, replacing one that is still running.
     */
    private void startCacheStatusTask() {
        // Returns early until both the playlist and the cache service exist; the cache connection
        // and refreshPlaylistView both call this, so whichever arrives last starts the pass.
        if ((playlist == null) || (audioCacheService == null)) {
            return;
        }
        if (cacheStatusTask != null) {
            // Cancelling the older run means only the newest pass gets to redraw the rows.
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        // The activity is set before execute because doInBackground reads its playlist and
        // services through it.
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }

    // receiver which listens for notifications from set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing required
            } else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {
                // nothing required
            }
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded playlist replaces the displayed one,
     * keeping the saved modes, and is synced to the service; a missing saved playlist triggers an
     * expand; an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            boolean updateServicePlaylist;
            if ("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // update the service if it has no playlist or has this one
                updateServicePlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                // keep the repeat and shuffle modes in use
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // playlist was loaded, refresh our screen
                loadedPlaylist = Audio292449_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back through the manager; the expand branch
                    // relies on SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    // audioService cannot be null here, since updateServicePlaylist required it.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // blink the time if this playlist is paused
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // update the service if it has no playlist or has this one
                updateServicePlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                // keep the repeat and shuffle modes in use
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio292449_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing required
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292449.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING gets any handling.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    // background task that reconciles the cache state of the playlist's items
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by startCacheStatusTask before execute; doInBackground reads the activity's playlist
         * and both services from it once at the start.
         */
        Audio292449 activity;

        /**
         * Walks the items until cancelled and returns whether any cache state changed. A finished
         * flag is cleared when cache reading is off or the file is gone. With the player present,
         * queued items are downloaded when downloads are allowed, playing or streaming marks on
         * rows that are not current are reset to STOPPED, and the current row takes the player's
         * streaming, playing or paused state.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated;
            Playlist items = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService player = activity.audioService;
            if ((items != null) && (cache != null)) {
                // Both network settings are read once per pass, so a change takes effect on the
                // next pass.
                boolean canReadCache = NetworkUtils.isCacheEnabled();
                boolean canDownload = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    boolean playlistManipulation =
                            items.isSameAs(player.getPlaylist());
                    // When the service plays another playlist, current is the empty item and the
                    // current-row branch below is skipped through playlistManipulation.
                    AudioItem current = (playlistManipulation) ? player.getCurrentItem()
                            : AudioItem.empty();
                    int size = items.size();
                    updated = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = items.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = AudioItem.areSame(item, current);

                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // Example: a finished item with reading allowed but no file at its
                                // path is marked unfinished; with reading disabled it is marked
                                // unfinished even if the file exists.
                                if (cacheItem.finished && !(canReadCache && activity.isCachedFilePresent(cache, uri))) {
                                    // file is gone, clear flag
                                    cache.setFinished(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Only downloadable items that are not live streams are sent to
                                // download, without autoplay.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri,
                                                false,
                                                false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                           (state == CacheItem.CacheState.STREAMING))
                                           && (!playlistManipulation || !isCurrentItem)) {
                                    cache.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // A current item that is neither playing nor paused keeps whatever
                            // state the checks above left it in.
                            if (playlistManipulation && isCurrentItem) {
                                // reflect the service state on the current item
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        cache.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (player.isPaused()) {
                                    cache.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // no service: only clear flags of missing files
                    int size = items.size();
                    updated = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = items.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)
                                    && cache.getItem(uri).finished
                                    && !(canReadCache && activity.isCachedFilePresent(cache, uri))) {
                                cache.setFinished(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // refresh the list if any cache state changed
            Boolean wasUpdated = (Boolean) result;
            // A cancelled run, or one that changed nothing, leaves the rows alone.
            if (!isCancelled() && wasUpdated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
