/*
 * Runs a music-player screen. It gets a playlist, either built at once from resource arrays or
 * loaded and expanded by Audio292468_PlaylistManager, which replies through broadcasts. The
 * playlist is shown in a RecyclerView, and play, pause, stop, next and previous go to AudioService
 * as intents, while position and state are read straight from the bound service instance. onStart
 * binds the player and cache services and registers four broadcast receivers, and onStop undoes
 * each step, so service references are checked for null before use. Shuffle and repeat modes are
 * stored in shared preferences and pushed to both the activity's playlist and the service's
 * playlist. Long-press menus set a track as ringtone, notification or alarm sound through a chain
 * of permission checks, share it, show its info in a dialog, or drive the cache service.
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
import android.text.format.DateUtils;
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
 * Serves as click listener for its own control buttons and as item-click and context-menu listener
 * for the PlaylistAdapter that refreshList creates, which is why it passes itself three times to
 * the adapter's constructor.
 */
public class Audio292468 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the showDialog and onCreateDialog mechanism. Showing DIALOG_GETTING_TRACK_INFO
     * starts a lookup in onPrepareDialog, and the lookup's result opens DIALOG_TRACK_INFO through
     * showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the permission request codes 1 to 3 so the two callbacks cannot confuse them.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups; the first three also serve as permission request codes.
    private static final int ACTION_GROUP_ID_RINGTONE = 1;
    private static final int ACTION_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int ACTION_GROUP_ID_ALARM_SOUND = 3;
    private static final int ACTION_GROUP_ID_SHARE = 4;
    private static final int ACTION_GROUP_ID_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected like the others: the group id picks the
     * action and the menu item id carries the row position.
     */
    private static final int ACTION_GROUP_ID_FORCE_DOWNLOAD = 11;
    private static final int ACTION_GROUP_ID_DOWNLOAD = 12;
    private static final int ACTION_GROUP_ID_CANCEL = 13;
    private static final int ACTION_GROUP_ID_PLAY = 14;
    private static final int ACTION_GROUP_ID_QUEUE = 15;
    private static final int ACTION_GROUP_ID_PAUSE = 16;
    private static final int ACTION_GROUP_ID_STOP = 17;
    private static final int ACTION_GROUP_ID_RESET = 18;
    private static final int ACTION_GROUP_ID_DELETE = 19;

    /**
     * Preferences file for PLAYLIST_MODE and REPEAT_MODE. The list scroll index, player state and
     * current track go instead to getPreferences, a file private to this activity.
     */
    private static final String PREFS_AUDIO = "com.jalrizo.bngjtdgjjdnme.AudioActivity";

    /**
     * Shared by every instance of this screen; isParentReachable asks it, with the key "material",
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper reachability = new AndromoActivity.ActivityHelper();
    private String statusText;
    private int toolbarColor;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * dialog, and onPrepareDialog restores it by posting scrollTo once the description is set.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo texts feed the info dialog. onPrepareDialog hides each section whose text
     * is null or empty, and all six survive recreation through the saved Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is saved as a Parcelable, so a recreated activity can
     * restart the lookup when onPrepareDialog runs for the progress dialog.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's uri by isNewHtml: a live stream whose uri equals it skips the
     * metadata fetch. Being volatile, a write from any thread is seen by the UI thread.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides whether onCreate loads, onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu then starts the spinner once it has found refreshItem.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu entry; when it is false, onCreateOptionsMenu removes the entry and
     * refreshItem stays null.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding pendingLoader;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Bound player service, set in audioConnection.onServiceConnected and cleared in onDestroy.
     * onStop unbinds but leaves this reference set.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set true as soon as bindService is called, not on connection, so onStart does not bind
     * twice; onStop clears it after unbinding.
     */
    private boolean cacheBound;
    /**
     * The cache-state pass now running; startCacheTask cancels it before starting a new one, and
     * onStop cancels it.
     */
    private CacheStateTask cacheTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate looks it up once, and
     * the share actions use it.
     */
    int appNameResId = -1;
    private static boolean defaultEnabled = true;
    protected LinearLayoutManager layoutManager;
    private boolean resumePending;
    private MenuItem refreshItem;
    /**
     * -1 in either field means no request is pending. The two carry the chosen group id and row
     * across the rationale dialog, the settings screen and the permission callback, and each exit
     * path sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    private Toast toast = null;
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * serviceStarting marks a bind already requested, so that onStart and playTrack do not bind
     * again before the connection arrives; serviceBound turns true on connection. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Visibility that the next blinker tick applies to the current-time view.
     */
    private boolean blinkOn = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created while the activity is constructed on the main thread, so it is tied to the main
     * looper and the runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips currentTimeView between visible and invisible, so repeated ticks make the
     * time blink; BlinkTimer decides when the runs happen.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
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
    /**
     * Polls the service position once a second while it plays. It reposts itself only while
     * isPlaying is true, so a new Playing state has to start it again, which updateSeekBar does.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position. The progress is still set to -1, which
                    // SeekBar clamps to its minimum of 0, and the time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and a remote item then gets a space and its uri. With no title the
     * uri alone is used; with neither, or a null item, the empty string is used.
     */
    private String describeTrack(AudioItem item) {
        String desc;

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;

                desc = title;

                // Parentheses appear only if at least one of artist, album and year is non-empty,
                // and commas go only between the parts present. Example: album "B" alone gives
                // "Song (B)".
                if (useArtist || useAlbum || useYear) {
                    desc += " (";

                    if (useArtist) {
                        desc += artist;

                        if (useAlbum) {
                            desc += ", " + album;
                        }

                        if (useYear) {
                            desc += ", " + year;
                        }
                    } else if (useAlbum) {
                        desc += album;

                        if (useYear) {
                            desc += ", " + year;
                        }
                    } else if (useYear) {
                        desc += year;
                    }

                    desc += ")";
                }

                // desc already holds a non-empty title here, so the length check always adds the
                // space before the uri.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                } else {
                    desc = "";
                }
            }
        } else {
            desc = "";
        }

        // The description is the format argument of R.string.listening_to, so the result always
        // carries that string's own text, even when the description is empty.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Last step before setAsSound. It records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE (first through a rationale dialog when the system suggests one) or,
     * if already granted, sets the sound at once and clears the pending values. The group id is
     * also the permission request code, so onRequestPermissionsResult knows which sound type was
     * asked for.
     */
    private void ensureStorageThenSet(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before; the explanation is shown first, and the
            // system prompt comes only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds the type given to the
                                        // outer method, so it is the same request code as the
                                        // direct request below.
                                        ActivityCompat.requestPermissions(Audio292468.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    // Any button other than OK, including the negative button that
                                    // shares this listener, drops the pending request.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Only groups 1 to 3 map to a RingtoneManager type. Any other value sets nothing, but
            // the pending values are still cleared.
            switch (type) {
                case ACTION_GROUP_ID_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_GROUP_ID_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_GROUP_ID_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAge goes into the
     * MAX_AGE_MILLISECS extra. The reply comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.action.LOAD",
                null, this, Audio292468_PlaylistManager.class);
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292468_playlist.json");
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Ends the track info lookup: the task is done. (The stream info listener, track info callback
     * and fallback call it.)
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
     * Forgets the item whose info was asked for, so a recreation does not ask again.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * Receives a lookup result, possibly off the UI thread. It clears the lookup state at once,
     * then posts the rest to the main handler: that part removes the progress dialog, fills the
     * dialog texts and shows DIALOG_TRACK_INFO, whose onPrepareDialog copies them into the views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Listener stats are built only for a real result. The null case and
                    // StreamInfo.empty(), compared by reference, fall back to the bare title.
                    if (info != null && info != StreamInfo.empty()) {
                        // Platform line separator, used to split the title and each statistics
                        // line within one TextView.
                        String separator = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // One line each: online or offline status (any non-zero online value
                        // counts as online), current and unique listeners, peak listeners, max
                        // listeners and bitrate, each formatted by its own string resource.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(
                                R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + separator + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + separator + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied on this path, so onPrepareDialog hides
                    // those three sections; only the title, trackInfoShoutcast and the item
                    // description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reports whether the device has a phone radio; a missing TelephonyManager counts as yes. A
     * false result hides the ringtone menu entry and refuses ringtones in setAsSound.
     */
    private boolean hasTelephony() {
        boolean yes;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            yes = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            yes = true;
        }

        return yes;
    }

    /**
     * Before Android 6.0 (API 23) the write-settings access is granted at install, so only M and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Saves the pending request and, on OK, opens the system screen for this package's
     * write-settings access. onActivityResult with REQUEST_WRITE_SETTINGS re-checks access and
     * continues at ensureStorageThenSet if it was granted.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Replaces the refresh icon with a progress view. Before onCreateOptionsMenu sets refreshItem,
     * it only sets startProgressWhenReady, so the menu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and also cancels any deferred start, so a menu created afterwards
     * does not show a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed over through
     * the manager's static slot just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.action.SAVE",
                null, this, Audio292468_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292468_playlist.json");
        Audio292468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SHUFFLE keeps the current drawable and takes the accent tint; SEQUENTIAL and any other mode
     * reset the drawable and take the inactive icon tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's playlist, tints the
     * icon, stores the mode name and toasts the message if there is one. Shuffling the activity's
     * playlist happens first, so the service's playlist can be compared with the new order below.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist service;

        if (audioService != null) {
            service = audioService.getPlaylist();
        } else {
            service = null;
        }

        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no activity playlist or
                // the two orders differ. A service playlist that is the same object, or already in
                // the same order, is left as it is.
                if (playlist == null || !service.hasSameOrder(playlist)) {
                    service.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode right after, as in
                // onPrepareOptionsMenu, already reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads PLAYLIST_MODE and falls back to SEQUENTIAL when the key is absent. valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // mode is null only when prefs is null. Then the activity's playlist, the service and
        // finally SEQUENTIAL are tried, in that order.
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

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the accent
     * tint, while OFF and any other mode use the inactive tint and the plain repeat drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist when present, retints the icon,
     * stores the mode name and toasts any message. It works with no playlist and no service too,
     * so the button always changes the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE and falls back to OFF when the key is absent. The fallback chain below
     * runs only when prefs is null, trying the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Both buttons share the ok listener, whose switch on which treats every button but
     * BUTTON_POSITIVE as a refusal. The cancel listener covers the back key and touches outside
     * the dialog.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener ok,
                                      DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok).setOnCancelListener(cancel).create().show();
    }

    /**
     * Pause shows only while playing and while the service plays this screen's playlist. If
     * another list is playing, play stays visible here. The buttons are found lazily because this
     * can run before onCreate has cached them.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * A null uri never counts as new; any other string counts as new unless it equals lastHtml
     * exactly.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * One Toast is reused, so each message replaces the text of the shown one instead of queuing
     * another toast behind it.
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
     * enabledColor -1 means no color was given: the accent then comes from the toolbar theme's
     * text color when that theme attribute resolves, and otherwise keeps its earlier value. Play,
     * pause, prev, next, the title and both times get the accent; shuffle and repeat get
     * iconColor, until updateShuffleIcon and updateRepeatIcon retint them by mode.
     */
    private void applyColors(int enabledColor) {
        if (enabledColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = enabledColor;
        }

        // iconColor starts equal to the accent and is replaced by the theme's inactive shade of it
        // only when the toolbar theme resolves.
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index in the
     * activity's own preferences. refreshList scrolls back to listIndex after the playlist is
     * reloaded.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example an empty list; 0 is stored instead so
            // refreshList scrolls to the top.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        if (playlist.playerState != null) {
                            String playerState = playlist.playerState.name();

                            editor.putString("playerState", playerState);
                        }

                        int track = playlist.getCurrentIndex();

                        editor.putInt("currentTrack", track);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has a phone radio; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other type throws, so
     * callers pass only the ringtone, notification and alarm types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can save it and onCreate can restore it.
     * The view is looked up lazily because onStop and playTrack set trackTitleView to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Found lazily, so the call works before any cached view exists.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the background. A playlist built from the
     * expander, with the saved modes but without the arrays, goes into the manager's static slot,
     * and the intent carries the resource ids of files, titles, descriptions and types plus the
     * file to save to afterwards. The reply, PLAYLIST_EXPANDED or ERROR, stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio292468_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio292468/playlist_775021_703316_292468";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = this.getClass().getName();

        // This local playlist shadows the field, which keeps the old list until the
        // PLAYLIST_EXPANDED broadcast replaces it.
        Playlist playlist = expander.build();

        Audio292468_PlaylistManager.setCurrentPlaylist(playlist);

        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292468_track_files);
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292468_track_titles);
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292468_track_descriptions);
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292468_track_types);
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292468_playlist.json");
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise only swaps its playlist, so the
     * RecyclerView keeps one adapter. It then scrolls to the saved listIndex and recomputes cache
     * states for the rows.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio292468));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // The new playlist's rows get their cache states.
            startCacheTask();

            // With resumePending set, track 0 plays when the service is stopped, or paused on a
            // different list; the flag is cleared either way so this happens at most once.
            if (resumePending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * True when the service holds the same list as this screen, as judged by Playlist.isSameAs.
     * Most updates driven by the service, including every broadcast in AudioServiceReceiver,
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects the row, then, if the adapter yields an item and the service reference is set, gives
     * the service this playlist and starts it with TRACK_INDEX. With no service reference nothing
     * plays, although the playlist's current index has already changed. recyclerView must already
     * be set, as onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Dropping the cached title view makes updateSeekBar fetch the now-playing text
                // from the service again.
                trackTitleView = null;

                // Before the connection exists, binding here makes onServiceConnected update the
                // seek bar; once bound, the bar is updated at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks up the seek bar every time. It is enabled only when the service plays this screen's
     * list: max is the duration, progress and both times come from the service (-1 shows 0:00),
     * polling starts if the service plays, and user drags seek. Units are whatever getPosition and
     * getDuration return, passed to TimeFormatter unchanged.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar is enabled but parked at 0, and the times and
                // title are left as they are.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek. The setProgress calls from the updater and the receivers
                // arrive with fromUser false, so they do not seek back into the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Hands a freshly loaded playlist to the service, carrying over the service's current track and state.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Both callers set playlist to newPlaylist first, so matches and isSameAs below both
        // compare the service's list with the new one. When matches holds, only the player state
        // is copied. Otherwise a service list that is not the same list ends the method and leaves
        // the service alone; a same list carries over the current track.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service list's index is 3 but the service now plays another
                    // item, so the playing item is searched in the new list, first as an item and
                    // then by uri. A miss leaves -1, which isValidIndex rejects, so the new list
                    // keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's state, so the adapter shows the right row
                // as playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On connection: stores the service, updates the seek bar, stops the blinker if the service is
     * paused, and reconciles the playlists. An empty service list receives this screen's playlist;
     * a service list that is the same list replaces the activity's own, so both work on one
     * object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through ServiceBinder.serviceRef.get(), so this cast needs
            // the service to run in this process and return that binder type.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.stop();
                }
            }

            // Playlist reconciliation and the resume need both a playlist and the service; without
            // a playlist yet, the PLAYLIST_LOADED or PLAYLIST_EXPANDED handler attaches it later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's object keeps the current index and state in step
                        // without copying, and the adapter is switched to it below.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it queues the cache index file to load and recomputes the cache states of the
     * rows; on disconnection it drops the service and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Queued before startCacheTask, so the loading request is already on the service when
            // the pass begins reading entries.
            cacheService.queueLoad("Audio292468_cache.dat");
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            pendingLoader = null;
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292468_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by every instance, with the key "material".
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Left empty and without a call to super, so nothing runs when the user leaves through the
     * Home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a valid row. Each entry stores the row position as its item
     * id and the action as its group id, which onContextItemSelected reads back. Track info
     * appears only for a non-null item, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(ACTION_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        menu.add(ACTION_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(ACTION_GROUP_ID_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(ACTION_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(ACTION_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Inflates the controls stub, wires the click listeners, restores the track-info and menu
     * state, then gets the playlist. If the manager is idle, an expandable list is loaded from the
     * saved file and any other list is built at once from the resource arrays; if it is busy, its
     * broadcasts will deliver the list, and only the refresh entry and spinner are restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292468_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so layout can skip measuring it
        // again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance; the share actions pass it to AppInfo.getAppName.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean hasSavedState = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was pending or the info dialog was open. The load below then
            // passes a max age of 0 instead of a day.
            hasSavedState = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        resumePending = false;

        // While a load or expansion is already running, starting another would repeat it, so the
        // screen waits for that run's broadcast instead.
        if (!Audio292468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292468_track_types, R.array.Audio292468_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start has no saved state and passes DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms; a recreation with the info dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !hasSavedState ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio292468/playlist_775021_703316_292468";

                expander = expander.withResources(this,
                        R.array.Audio292468_track_files,
                        R.array.Audio292468_track_titles,
                        R.array.Audio292468_track_descriptions,
                        R.array.Audio292468_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = this.getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // With saved state these two flags came from the Bundle, so only a fresh create
            // recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292468_track_types, R.array.Audio292468_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio292468_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdHelper loads a content ad into the contentAdLayout container.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // The rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady later applies colors
        // again with the swatch's dark color.
        applyColors(-1);
    }

    /**
     * Play sends the current index after handing over the playlist. Prev and next go to the
     * service only while it plays this list, and otherwise only move the local selection and
     * redraw the rows. Shuffle toggles between two modes and repeat steps through three.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With another list playing, prev and next move only this screen's selection and
                // leave the player untouched.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any saved mode other than SEQUENTIAL counts as on, so the click turns it off.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (mode) {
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
     * Runs each time the menu opens, so the checked submenu entries follow changes made with the
     * on-screen buttons. A repeat mode outside the three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int resourceId;

                switch (mode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(resourceId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps or removes the share and refresh entries. refreshItem is captured so
     * startRefreshSpinner can reach it, and a spinner asked for before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = null;

        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // When the refresh action is not needed, refreshItem is cleared as well, so
        // startRefreshSpinner only defers and stopRefreshSpinner does nothing.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * The item id carries the row and the group id the action. Sound actions need write-settings
     * access first and storage permission second; share builds its text from describeTrack; track
     * info opens the progress dialog, whose onPrepareDialog starts the lookup. The remaining
     * groups drive playback or the cache service, falling back to a started-service intent when
     * the cache service is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        int position = item.getItemId();

        // Items with id -1 carry no row and go straight to the base class.
        if (position != -1) {
            int actionGroup = item.getGroupId();

            switch (actionGroup) {
                case ACTION_GROUP_ID_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(ACTION_GROUP_ID_RINGTONE, position);
                        } else {
                            requestWriteSettings(ACTION_GROUP_ID_RINGTONE, position);
                        }
                    }
                    break;
                case ACTION_GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(ACTION_GROUP_ID_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(ACTION_GROUP_ID_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case ACTION_GROUP_ID_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(ACTION_GROUP_ID_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(ACTION_GROUP_ID_ALARM_SOUND, position);
                        }
                    }
                    break;
                case ACTION_GROUP_ID_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        // Share needs a playlist and an item at the row; otherwise a toast is
                        // shown and no chooser opens.
                        if (playlist != null) {
                            AudioItem requestedItem = playlist.getItem(position);

                            if (requestedItem != null) {
                                String share = describeTrack(requestedItem);

                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case ACTION_GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem requestedItem = playlist.getItem(position);
                        if (requestedItem != null) {
                            requestedItem.type.isLiveStream();

                            // showDialog creates the progress dialog or reuses it, then runs
                            // onPrepareDialog, which starts the lookup for pendingItem.
                            pendingItem = requestedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case ACTION_GROUP_ID_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ACTION_GROUP_ID_QUEUE:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ACTION_GROUP_ID_PAUSE:
                    // Only the row now playing from this screen's list can be paused or stopped
                    // from its menu; for any other row the action does nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case ACTION_GROUP_ID_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case ACTION_GROUP_ID_RESET:
                    if (audioService != null && playlist != null) {
                        boolean show = false;

                        // When the row is playing now, the service is rewound to 0; in both cases
                        // the cache service's stored progress for the row's uri is set to 0 when
                        // that service is bound. Rows are redrawn only if one of these changes was
                        // made.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            show = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            show = true;
                        }

                        if (show) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ACTION_GROUP_ID_DELETE:
                    if (playlist != null) {
                        AudioItem requestedItem = playlist.getItem(position);

                        if (requestedItem != null) {
                            // A bound cache service deletes the file directly; otherwise an intent
                            // with the DELETE action starts the cache service for the row's uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(requestedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", requestedItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case ACTION_GROUP_ID_FORCE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem requestedItem = playlist.getItem(position);

                        if (requestedItem != null) {
                            // Only downloadable, non-live items are fetched. Force download passes
                            // true as the third argument, and AUTOPLAY true in the fallback
                            // intent, while plain download passes false for both.
                            if (requestedItem.isDownloadable() && !requestedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(requestedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", requestedItem.uri);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);

                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case ACTION_GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem requestedItem = playlist.getItem(position);

                        if (requestedItem != null) {
                            if (requestedItem.isDownloadable() && !requestedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(requestedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", requestedItem.uri);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case ACTION_GROUP_ID_CANCEL:
                    // Cancelling needs the bound service; there is no intent fallback as for
                    // download and delete.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem requestedItem = playlist.getItem(position);

                            if (requestedItem != null) {
                                cacheService.cancelDownload(requestedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer directly, without setting
                    // result.
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Cases that leave result false also reach the base class after the switch.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Saving the scroll position and track first lets refreshList return to the same
                // row once the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String share = "";

                // Uses what the service plays: its now-playing text unless that is the no-track
                // string, plus the uri for a remote item. Without a loaded track the activity's
                // current item is described instead, and empty text falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();

                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, name);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    if (playingItem != null) {
                        if (playingItem.isRemote()) {
                            if (share.length() > 0) {
                                share += " ";
                            }
                            share += playingItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        share = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (share.length() == 0) {
                    share = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);

                startActivity(intent);

                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only with a playlist; without one the base
                // class also sees the click.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back. The scroll offset is read from the live dialog and stored
     * only while the info dialog shows; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // trackInfoView comes from onCreateDialog and is still set while the info dialog shows.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Coming back from the background with an expandable list, the manager's saved status decides:
     * EXPANDED expands again and SAVED reloads with a day's max age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio292468_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the player with a START intent unless it is bound or binding, registers the player,
     * ringtone, playlist and cache receivers only if not yet registered, binds the cache service,
     * and updates the seek bar from the service reference, which onStop keeps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            // An intent filter matches only broadcasts whose categories all appear in it, so these
            // accept broadcasts with no category or with DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache service keeps each track's cache state. cacheBound is set before binding, as
        // serviceStarting is for the player; onStop clears it after unbinding.
        if (!cacheBound) {
            // Binding through bindService with BIND_AUTO_CREATE creates the cache service if it is
            // not running.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Before the connection arrives, this uses the reference kept from an earlier bind.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and current track are saved on every pause, so refreshList can scroll
        // back to them after a reload.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters all four receivers and drops cached views;
     * onStart redoes each step. Unbinding and unregistering only when flagged avoid the
     * IllegalArgumentException thrown for a connection or receiver that is not registered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio292468_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // These views are found again lazily on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled so its result does not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The settings screen's result code is ignored; access is checked again with canWriteSettings.
     * If granted with a request pending, the flow continues at the storage step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        ensureStorageThenSet(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the group ids from ensureStorageThenSet. A grant sets the sound for
     * pendingTrackIndex, an empty result array counts as a denial, and the pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACTION_GROUP_ID_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_GROUP_ID_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_GROUP_ID_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Paints the controls bar with the swatch's primary color when one is given (-1 means none),
     * then tints the controls from the dark color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout bottomSection = (LinearLayout) findViewById(R.id.music_controls);

            if (bottomSection != null) {
                bottomSection.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(primaryDarkColor);
    }

    /**
     * Each id's dialog is created once, until removeDialog drops it. The info dialog keeps its
     * inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not show
                // the dialog again.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                        // The next track's info gets a fresh dialog.
                        removeDialog(DIALOG_TRACK_INFO);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                        removeDialog(DIALOG_TRACK_INFO);
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and forgets its item, so
                // no result dialog follows.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs before every show. For the info dialog it fills the title, or a no-title text, and
     * shows artist, album, year, trackInfoShoutcast and description, each with its heading and
     * divider, only when non-empty. For the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (view != null) {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View head = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider and text share one visibility, so an empty
                    // value removes the whole section from the layout.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    head = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, once the new
                            // description's height is known; an earlier scrollTo would be clamped
                            // against the old content.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata unless the uri equals lastHtml, in which case
            // showTrackInfo gets StreamInfo.empty(). Assets are read by AssetInfoTask through a
            // descriptor opened relative to the playlist folder; anything else goes to
            // StreamMetadataTask with the uri. Each result arrives through a listener or callback
            // built with this activity and the item.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio292468_StreamInfoListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoCallback callbacks = new Audio292468_TrackInfoCallback(this, item);
                    String assetUri = item.uri;

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        infoTask = task;

                        try {
                            String baseDir = playlist != null ? playlist.folder : null;

                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as it is.
                            if (baseDir != null && !"".equals(baseDir)) {
                                assetUri = baseDir + "/" + assetUri;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(assetUri);

                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio292468_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask meta = new StreamMetadataTask(callbacks);

                        infoTask = meta;
                        meta.execute(new String[]{assetUri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so an error toast is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio292468_TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays another list. State changes drive the play
     * and pause buttons, the seek bar and the blinking time, then redraw the rows and recompute
     * cache states; position and text changes update the bar and title; errors replace the title
     * with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingPlaylist needs audioService set, so broadcasts received before the first
            // connection are dropped too.
            if (isPlayingPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name. A missing extra or
                    // unknown name is ignored.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(playbackState);
                    } catch (RuntimeException e) {
                        return;
                    }

                    // Playing, Stopped and Preparing start the blinker and show the time when the
                    // time view exists; Paused stops it. Any other constant changes no control but
                    // still redraws the rows below.
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);

                            if (progressBlinker != null) {
                                progressBlinker.stop();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again here because onStop sets it to null.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayButtons(false);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // A stopped player clears the title unless it already shows the
                            // no-track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state.
                    startCacheTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");

                    // Non-empty text is shown, unless the service is stopped and the title holds
                    // something other than the no-track text, in which case the title is cleared.
                    // Empty or missing text shows the no-track string.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch; TRACK_CHANGED is registered but
                    // changes nothing here.
                    String error = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist with the saved modes, reconcile it
     * with the service and redraw; LOADED also saves it again and stops the blinker for a paused
     * player, while EXPANDED stops the refresh spinner. NOT_LOADED starts an expansion, and ERROR
     * with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // holds the old one, so the new list is also pushed to the service below.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playOrder = getSavedShuffleMode();
                Playlist newPlaylist = Audio292468_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // Called after playlist is set to the new list, so the service's current track
                    // and state carry over into it.
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, which ends in a
                // PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playOrder = getSavedShuffleMode();
                Playlist newPlaylist = Audio292468_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if (!"com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.Audio292468.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Registered in onStart for the status-change, downloaded and deleted broadcasts from
     * AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it.
            if (recyclerView != null) {
                // Every row is redrawn, since the broadcast is not used to find the row that
                // changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the CacheStateTask over the playlist, replacing one that is still running.
     */
    private void startCacheTask() {
        // Without a playlist or a bound cache service there is nothing to compare, so no pass
        // starts.
        if (playlist == null || cacheService == null) {
            return;
        }
        if (cacheTask != null) {
            // cancel(true) also interrupts the worker thread; the loop checks isCancelled before
            // each row and stops early.
            cacheTask.cancel(true);
        }
        // An AsyncTask can run only once, so each pass needs a new task object.
        cacheTask = new CacheStateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles each row's cache entry in the background. Finished entries whose file is gone are
     * reset; queued entries are downloaded when prefetch is allowed; rows marked PLAYING or
     * STREAMING that are not the service's current track become STOPPED; the current track is set
     * STREAMING, PLAYING or PAUSED from the service. It returns whether any entry changed, and
     * rows are redrawn only then.
     */
    final class CacheStateTask extends AsyncTask {
        Audio292468 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean currentItemFound = false;
            // The fields are read once into locals, so the loop works on one set of references
            // even if the activity replaces them while it runs.
            final Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            final AudioService audioService = activity.audioService;

            if (playlist != null) {
                if (cacheService != null) {
                    // deleteStale decides whether finished entries are checked against files on
                    // disk; prefetch decides whether queued entries start downloading.
                    boolean deleteStale = NetworkUtils.isCacheEnabled();
                    boolean prefetch = NetworkUtils.isDownloadAllowed();

                    if (audioService != null) {
                        boolean rightPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // With another list playing, currentItem is AudioItem.empty(), and
                        // rightPlaylist false already keeps every row out of the current-track
                        // branches.
                        AudioItem currentItem = rightPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                        int count = playlist.size();

                        for (int i = 0; i < count; ++i) {
                            if (isCancelled()) {
                                break;
                            } else {
                                AudioItem item = playlist.getItem(i);

                                if (item != null) {
                                    String uri = item.uri;
                                    // Example: the service plays row 5 and row 2 is still marked
                                    // PLAYING. Row 2 matches no current item and becomes STOPPED
                                    // below, while row 5 becomes PLAYING or STREAMING.
                                    boolean isCurrentTrack = AudioItem.areSame(item, currentItem);

                                    if (cacheService.contains(uri)) {
                                        boolean existing;
                                        final CacheItem cacheItem = cacheService.getItem(uri);

                                        // A finished entry keeps its state only when stale deletion
                                        // is on and its file still exists on disk. Otherwise it is
                                        // marked unfinished. For example, with stale deletion off,
                                        // every finished entry is reset.
                                        if (cacheItem.finished) {
                                            existing = false;

                                            if (deleteStale) {
                                                if (cacheService != null) {
                                                    if (uri != null && uri.length() > 0) {
                                                        File f = new File(cacheService.getPath(uri));

                                                        if (f.exists()) {
                                                            existing = true;
                                                        }
                                                    }
                                                }
                                            }

                                            if (!existing) {
                                                cacheService.setFinished(uri, false);
                                                currentItemFound = true;
                                            }
                                        }
                                        final CacheItem.CacheState state = cacheItem.state;

                                        // With prefetch on, a QUEUED row that is downloadable and
                                        // not live starts downloading; in both modes a PLAYING or
                                        // STREAMING row that is not the current track is set to
                                        // STOPPED.
                                        if (prefetch) {
                                            if (state == CacheItem.CacheState.QUEUED) {
                                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                                    cacheService.download(item.uri, false, false);
                                                }
                                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!rightPlaylist || !isCurrentTrack)) {
                                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                                currentItemFound = true;
                                            }
                                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!rightPlaylist || !isCurrentTrack)) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            currentItemFound = true;
                                        }
                                    }

                                    // Only the current track takes the player's state. A player
                                    // that is neither playing nor paused leaves the row's entry as
                                    // it was.
                                    if (rightPlaylist && isCurrentTrack) {
                                        if (audioService.isPlaying()) {
                                            if (audioService.isStreaming()) {
                                                cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            } else {
                                                cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            }
                                            currentItemFound = true;
                                        } else if (audioService.isPaused()) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                            currentItemFound = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the player only the finished-file check runs, and no row is
                        // marked as playing or stopped.
                        int count = playlist.size();

                        for (int i = 0; i < count; ++i) {
                            if (isCancelled()) {
                                break;
                            } else {
                                AudioItem item = playlist.getItem(i);

                                if (item != null) {
                                    String uri = item.uri;

                                    if (cacheService.contains(uri)) {
                                        boolean existing;
                                        final CacheItem cacheItem = cacheService.getItem(uri);

                                        if (cacheItem.finished) {
                                            existing = false;

                                            if (deleteStale) {
                                                if (cacheService != null) {
                                                    if (uri != null && uri.length() > 0) {
                                                        File f = new File(cacheService.getPath(uri));

                                                        if (f.exists()) {
                                                            existing = true;
                                                        }
                                                    }
                                                }
                                            }

                                            if (!existing) {
                                                cacheService.setFinished(uri, false);
                                                currentItemFound = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (activity.playlist != null) {
                        AudioCacheService service = cacheService;
                    }
                }
            }

            // The boolean is boxed because this raw AsyncTask returns Object, and onPostExecute
            // casts it back.
            return new Boolean(currentItemFound);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; all rows are redrawn only when an entry changed and the pass
            // was not cancelled.
            final Boolean currentItemFound = (Boolean) result;

            if (!isCancelled()) {
                if (currentItemFound && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Nothing to undo on cancel: changes already sent to the cache service stay, and the rows
         * are not redrawn.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
